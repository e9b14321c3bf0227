/*
 * Describes a named relation within a data model: a subject and an owner, each with a caption and
 * a column-name list, plus a relation type and a linked flag; init sets the core fields in one
 * call.
 */
package garvavel;

public interface UnitRelation {

	DataModel getModel();
	int getIndex();

	String getName();
	void setName(String name);

	String getSubject();
	void setSubject(String value);

	String getOwner();
	void setOwner(String value);

	String getSubCaption();
	void setSubCaption(String value);
	String getOwnCaption();
	void setOwnCaption(String value);

	RelationType getType();
	void setType(RelationType value);
	boolean isLinked();
	void setLinked(boolean value);

	String[] getSubCols();
	void setSubCols(String[] value);
	int indexOfSubCol(String name);
	String[] getOwnCols();
	void setOwnCols(String[] value);
	int indexOfOwnCol(String name);

	UnitRelation clone();
	void init(String name, String subject, String[] subCols,
			String owner, String[] ownCols, RelationType type);

}
