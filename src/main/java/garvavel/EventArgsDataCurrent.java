/*
 * Read-only pair of the previous and the new current DataRow, set once in the constructor along
 * with the sender.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据行当前改变事件参数
 */
public class EventArgsDataCurrent extends EventArgs {
	private DataRow _old;
	public DataRow getOldRow() {
		return _old;
	}
	
	private DataRow _new;
	public DataRow getNewRow() {
		return _new;
	}
	public EventArgsDataCurrent(Object sender, DataRow oldRow, DataRow newRow) {
		super(sender);
		_old = oldRow;
		_new = newRow;
	}
}
