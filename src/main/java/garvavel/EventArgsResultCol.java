/*
 * Read-only holder of one ResultCol and the sender, for ResultUnit column events.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据表列结构变化事件参数
 */
public class EventArgsResultCol extends EventArgs {
	private ResultCol _col;
	public ResultCol getCol() {
		return _col;
	}

	public EventArgsResultCol(Object sender, ResultCol col) {
		super(sender);
		_col = col;
	}
}
