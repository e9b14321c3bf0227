/*
 * Read-only holder of one DataRow plus the sender, used by DataUnit row events.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据行新增删除事件参数
 */
public class EventArgsDataRow extends EventArgs {
	private DataRow _row;
	public DataRow getRow() {
		return _row;
	}
	public EventArgsDataRow(Object sender, DataRow row) {
		super(sender);
		_row = row;
	}
}
