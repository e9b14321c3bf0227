/*
 * Read-only holder of one ResultRow and the sender, used by ResultUnit row events.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据表行结构变化事件参数
 */
public class EventArgsResultRow extends EventArgs {
	private ResultRow _row;
	public ResultRow getRow() {
		return _row;
	}

	public EventArgsResultRow(Object sender, ResultRow row) {
		super(sender);
		_row = row;
	}
}
