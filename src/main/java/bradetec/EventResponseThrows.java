package bradetec;

import java.util.EventListener;

/**
 * a response making use of delegateThrows (can throws exception)
 *
 * @param <E> parameter of the EventArgs
 */
public interface EventResponseThrows<E extends EventArgs> extends EventListener {
	/**
	 * Exceptions thrown here reach the caller of EventDelegateThrows.handleEvent.
	 */
	public void response(E arg) throws Exception;
}
