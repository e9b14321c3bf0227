/*
 * A database-backed row that adds a RowState, an int id, check and change flags and an error
 * message. It also gives original values by column, accept and reject of edits, a delete mark, and
 * update through a given Conn.
 */
package garvavel;

import dorrenex.Conn;

public interface DataRow extends ResultRow {
	/**
	 * 该行所属数据表
	 */
	public DataUnit getDataUnit();

	public RowState getState();
	public void setState(RowState state);

	public int getId();
	
	/**
	 * 指定刷新logChkId时对新增Row赋新Id，run_no的方式似乎更省空间，但是还有与java配合的难度，且有界问题
	 */
	public void setId(int id);

	/**
	 * 检查标记
	 */
	public boolean isChecked();
	public void setChecked(boolean chk);

	/**
	 * 变动标记，之所以要增加一个标记，是因为无法保证new= old时=true，这与checked不同，一旦=false其它状态在入口处必维护
	 */
	public boolean isChanged();

	/**
	 * 错误信息记录，仅有id记录不方便，业务错误还需要在前端提示
	 */
	public String getErrMsg();

	/**
	 * 指定Current状态信息
	 */
	public void setCurrent();

	/**
	 * 读取某列的原始值
	 */
	public Object getOriginal(int col);
	/**
	 * As in ResultRow, a column is given either by index or by name.
	 */
	public Object getOriginal(String col);

	/**
	 * 保持该行修改状态
	 */
	public void accept();

	/**
	 * 丢弃该行修改信息
	 */
	public void reject();

	/**
	 * 更新该行数据到数据库，使用传入的连接
	 */
	public ModelSaveReturn update(Conn conn, ModelSaveReturn returns) throws Exception;

	/**
	 * 标记删除该行数据
	 */
	public void delete();

	/**
	 * 输入单个数值
	 */
	public void input(int col, Object value);
	public void input(String col, Object value);
}
