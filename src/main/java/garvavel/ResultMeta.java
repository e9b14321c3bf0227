/*
 * Base column metadata: a settable name and a Java Class used as the data type.
 */
package garvavel;

public interface ResultMeta {
	public String getName();
	public void setName(String name);

	public Class<?> getDataType();
	public void setDataType(Class<?> dataType);
}
