/*
 * Outcome of one check pass on a unit: separate delete, update and insert row lists, stored as
 * given and returned by reference through the getters.
 */
package garvavel;

import bradetec.EventArgs;

import java.util.List;

/** 
 * 数据表一轮检测完成
 */
public class EventArgsUnitChked extends EventArgs {
	private List<DataRow> _delrows;
	private List<DataRow> _updrows;
	private List<DataRow> _insrows;

	public List<DataRow> getDelRows() {
		return _delrows;
	}
	public List<DataRow> getUpdRows() {
		return _updrows;
	}
	public List<DataRow> getInsRows() {
		return _insrows;
	}
	
	public EventArgsUnitChked(Object sender, List<DataRow> delrows, List<DataRow> updrows, List<DataRow> insrows) {
		super(sender);
		_delrows = delrows;
		_updrows = updrows;
		_insrows = insrows;
	}
}
