/*
 * ResultRow and ResultCol counterpart of EventArgsDataValue. The row, column and old value are
 * fixed, while setNewValue lets a handler of ResultUnit's Esetting replace the proposed value.
 */
package garvavel;

import bradetec.EventArgs;

/**
 * 数据表变化事件参数
 */
public class EventArgsResultValue extends EventArgs {
	private ResultRow _row;
	public ResultRow getRow() {
		return _row;
	}
	private ResultCol _col;
	public ResultCol getCol() {
		return _col;
	}
	private Object _old;
	public Object getOldValue() {
		return _old;
	}
	private Object _new;
	public Object getNewValue() {
		return _new;
	}
	public void setNewValue(Object value) {
		_new = value;
	}

	public EventArgsResultValue(Object sender, ResultRow row, ResultCol col,
			Object oldValue, Object newValue) {
		super(sender);
		_row = row;
		_col = col;
		_old = oldValue;
		_new = newValue;
	}
}
