/*
 * Carries a row, a column, the old value and a proposed new value for a cell change. Only the new
 * value can be replaced afterwards, through setNewValue.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据行变化事件参数
 */
public class EventArgsDataValue extends EventArgs {
	private DataRow _row;
	public DataRow getRow() {
		return _row;
	}
	private DataCol _col;
	public DataCol getCol() {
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

	public EventArgsDataValue(Object sender, DataRow row, DataCol col, Object oldValue, Object newValue) {
		super(sender);
		_row = row;
		_col = col;
		_old = oldValue;
		_new = newValue;
	}
}
