/*
 * Minimal column: its owning unit, its position, a renamable name and a ResultMeta.
 */
package garvavel;

public interface ResultCol {
	/**
	 * 该列所属数据表
	 */
	public ResultUnit getUnit();

	public int getIndex();

	public String getName();
	public void setName(String name);

	public ResultMeta getMeta();
}
