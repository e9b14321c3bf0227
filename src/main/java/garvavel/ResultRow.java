/*
 * A row within a ResultUnit with a position, relatives reached by relation, removal, and values
 * read or written by column index or name.
 */
package garvavel;

import java.util.List;

public interface ResultRow {
	/**
	 * 行所属的数据表
	 */
	public ResultUnit getUnit();

	public int getIndex();

	// 亲戚或兄弟信息
	public ResultRow parentRow();
	public List<ResultRow> siblingRows();
	public List<ResultRow> childRows(UnitRelation unitRel);

	// 修改或标记删除
	public void remove();

	// 获取或输入当前的数值
	public Object get(int col);
	public Object get(String col);

	public void set(int col, Object value);
	public void set(String col, Object value);
}
