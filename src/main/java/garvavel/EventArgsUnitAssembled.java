/*
 * Carries the session user id for a DataUnit's assembled event; it extends EventArgs directly
 * rather than EventArgsSession.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 表内数据已组装完成，补充其他需要后续使用的值
 */
public class EventArgsUnitAssembled extends EventArgs {
	private long sessionUserId = -100;
	public long getSessionUserId() {
		return sessionUserId;
	}
	
	public EventArgsUnitAssembled(Object sender, long userId) {
		super(sender);
		sessionUserId = userId;
	}
}
