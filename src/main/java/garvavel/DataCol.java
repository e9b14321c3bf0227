/*
 * A column tied to a DataUnit that adds a caption and a DataMeta to ResultCol.
 */
package garvavel;

/**
 * 有限的列，内容有数据类型、长度等要求
 */
public interface DataCol extends ResultCol {
	/**
	 * 获取该列所属数据表
	 */
	public DataUnit getDataUnit();

	public String getCaption();
	public void	setCaption(String caption);
	public DataMeta getDataMeta();
}
