/*
 * Describes a named relation between a subject and an owner, each with a name, an optional caption
 * and an array of column names, plus a type that defaults to user and a linked flag. init sets
 * everything except the captions and the linked flag, and clone copies the description into a new
 * instance that is not attached to any model.
 */
package drabenor;

import garvavel.DataModel;
import garvavel.RelationType;
import garvavel.UnitRelation;

public class UnitRelationClf implements UnitRelation {

	DataModel model = null;
	int idx = -1;

	public DataModel getModel() {
		return model;
	}

	public int getIndex() { // 0-based
		return idx;
	}

	private String name = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String sbj = null;

	public String getSubject() {
		return sbj;
	}

	public void setSubject(String subject) {
		sbj = subject;
	}

	private String own = null;

	public String getOwner() {
		return own;
	}

	public void setOwner(String owner) {
		own = owner;
	}

	private String sbjcap = null;

	public String getSubCaption() {
		// A null or empty caption falls back to the subject name; getOwnCaption does the same with
		// the owner.
		return ((sbjcap == null || sbjcap.isEmpty()) ? sbj : sbjcap);
	}

	public void setSubCaption(String caption) {
		sbjcap = caption;
	}

	private String owncap = null;

	public String getOwnCaption() {
		return ((owncap == null || owncap.isEmpty()) ? own : owncap);
	}

	public void setOwnCaption(String caption) {
		owncap = caption;
	}

	private RelationType type = RelationType.user;

	public RelationType getType() {
		return type;
	}

	public void setType(RelationType type) {
		this.type = type;
	}

	private boolean linked = false;

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	private String[] sbjCols = null;

	public String[] getSubCols() {
		return sbjCols;
	}

	public void setSubCols(String[] subColNames) {
		sbjCols = subColNames;
	}

	/**
	 * Exact, case-sensitive match that returns the first position or -1; the array must have been
	 * set first.
	 */
	public int indexOfSubCol(String subColName) {
		for (int i = 0; i < sbjCols.length; i++) {
			if (sbjCols[i].equals(subColName))
				return i;
		}
		return -1;
	}

	private String[] ownCols = null;

	public String[] getOwnCols() {
		return ownCols;
	}

	public void setOwnCols(String[] ownColNames) {
		ownCols = ownColNames;
	}

	public int indexOfOwnCol(String ownColName) {
		for (int i = 0; i < ownCols.length; i++) {
			if (ownCols[i].equals(ownColName))
				return i;
		}
		return -1;
	}

	@Override
	public UnitRelation clone() {
		// The copy keeps model at null and idx at -1. Both column arrays must be non-null; each is
		// cloned into a new array that shares its strings.
		UnitRelationClf newrel = new UnitRelationClf();
		newrel.name = this.name;
		newrel.sbj = this.sbj;
		newrel.own = this.own;

		newrel.sbjcap = this.sbjcap;
		newrel.owncap = this.owncap;
		newrel.type = this.type;
		newrel.linked = this.linked;

		newrel.sbjCols = this.sbjCols.clone();
		newrel.ownCols = this.ownCols.clone();

		return newrel;
	}

	public void init(String name, String subject, String[] subCols, String owner, String[] ownCols, RelationType type) {
		this.setName(name);
		this.setSubject(subject);
		this.setSubCols(subCols);
		this.setOwner(owner);
		this.setOwnCols(ownCols);
		this.setType(type);
	}
}
