/*
 * Base args carrying only a session user id, fixed at construction; EventArgsUnitUpdate builds on
 * it.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 只需要前端session数据
 */
public class EventArgsSession extends EventArgs {
	long sessionUserId;
	public long getSessionUserId() {
		return sessionUserId;
	}
	
	public EventArgsSession(Object sender, long userId) {
		super(sender);
		sessionUserId = userId;
	}
}
