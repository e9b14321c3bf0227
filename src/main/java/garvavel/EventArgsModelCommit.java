/*
 * Holds three nested row lists, for deletes, updates and inserts, plus the Conn, all fixed at
 * construction. The getters return the lists exactly as passed in, so a handler sees, and can
 * alter, the caller's own lists.
 */
package garvavel;

import bradetec.EventArgs;

import dorrenex.Conn;

import java.util.List;

/** 
 * 保存事务参数
 */
public class EventArgsModelCommit extends EventArgs {
	private List<List<DataRow>> _delrows;
	private List<List<DataRow>> _updrows;
	private List<List<DataRow>> _insrows;
	private Conn _con;
	
	public List<List<DataRow>> getDelRows() {
		return _delrows;
	}
	public List<List<DataRow>> getUpdRows() {
		return _updrows;
	}
	public List<List<DataRow>> getInsRows() {
		return _insrows;
	}
	public Conn getConn() {
		return _con;
	}
	
	public EventArgsModelCommit(Object sender, List<List<DataRow>> delrows, List<List<DataRow>> updrows, List<List<DataRow>> insrows, Conn con) {
		super(sender);
		_delrows = delrows;
		_updrows = updrows;
		_insrows = insrows;
		_con = con;
	}
}
