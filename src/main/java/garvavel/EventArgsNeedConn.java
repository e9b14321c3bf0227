/*
 * Asks a handler for a connection: toSave is fixed by the constructor, while the Conn starts null
 * and stays null unless a handler calls setConn.
 */
package garvavel;

import bradetec.EventArgs;

import dorrenex.Conn;

/**
 * 需要新数据库连接1.更新等，2.初始和清除等不需要外部更新的数据库交互
 */
public class EventArgsNeedConn extends EventArgs {
	private boolean _toSave = false;
	/** 
	 * 区分是更新还是删除，校检时通常不需要
	 */
	public boolean isToSave() {
		return _toSave;
	}

	private Conn _con = null;
	public Conn getConn() {
		return _con;
	}
	/** 
	 * 外部设置时有值返回，统一做关闭，释放
	 */
	public void setConn(Conn con) {
		_con = con;
	}
	
	public EventArgsNeedConn(Object sender, boolean toSave) {
		super(sender);
		_toSave = toSave;
	}
}
