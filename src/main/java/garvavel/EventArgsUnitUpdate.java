/*
 * Adds three things to the session user id: the rows of one update round, whether that round
 * deletes, and the Conn it runs on. All of these are fixed by the constructor.
 */
package garvavel;

import dorrenex.Conn;

import java.util.List;

/** 
 * 数据表一轮处理前（作为参数提供，监测类linq用给定外部loader，事务类用外部conn）&后,可以拥有该unit中的可删除&可修改&可新增行
 */
public class EventArgsUnitUpdate extends EventArgsSession {
	private List<DataRow> _rows;
	private boolean _del;
	private Conn	_con;

	public List<DataRow> getRows() {
		return _rows;
	}
	public boolean isDeleting() {
		return _del;
	}
	public Conn getConn() {
		return _con;
	}
	
	public EventArgsUnitUpdate(Object sender, List<DataRow> rows, boolean isDeleting, Conn con, long userId) {
		super(sender, userId);
		_rows = rows;
		_del = isDeleting;
		_con = con;
	}
}
