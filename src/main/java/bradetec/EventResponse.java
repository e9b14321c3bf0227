package bradetec;

import java.util.EventListener;

/**
 * a response making use of delegate that (can not throws exception)
 *
 * @param <E> parameter of the EventArgs
 */
public interface EventResponse<E extends EventArgs> extends EventListener {
	/**
	 * Must not throw checked exceptions; used with EventDelegate.
	 */
	public void response(E arg);
}
