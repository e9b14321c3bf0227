/*
 * Read-only holder of one ResultUnit and its sender, passed by DataModel's unit add and remove
 * events.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据表结构变化事件参数
 */
public class EventArgsResultUnit extends EventArgs {
	private ResultUnit _unit;
	public ResultUnit getUnit() {
		return _unit;
	}

	public EventArgsResultUnit(Object sender, ResultUnit unit) {
		super(sender);
		_unit = unit;
	}
}
