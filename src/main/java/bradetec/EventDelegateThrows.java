/*
 * Same listener list as EventDelegate but for EventResponseThrows. handleEvent passes on any
 * exception a listener throws, which ends the dispatch so later listeners are not called. Every
 * method locks the delegate, and removal deletes only the first equal entry.
 */
package bradetec;

/**
 * delegate event control, can throw exception
 *
 * @param <E> parameter of the EventArgs
 */
public class EventDelegateThrows<E extends EventArgs> {
	private EventResponseVector<EventResponseThrows<E>> eventlist = new EventResponseVector<>(2);

	public synchronized void addEventResponse(EventResponseThrows<E> evRsp) {
		eventlist.addElement(evRsp);
	}

	public synchronized boolean removeEventResponse(EventResponseThrows<E> evRsp) {
		return eventlist.removeAndShrink(evRsp);
	}

	public synchronized void handleEvent(E arg) throws Exception {
		for (EventResponseThrows<E> evRsp : eventlist) {
			evRsp.response(arg);
		}
	}

	@Override
	public synchronized EventDelegateThrows<E> clone() {
		// The new delegate gets its own list holding the same listeners, so each can be changed
		// without affecting the other.
		EventDelegateThrows<E> newone = new EventDelegateThrows<>();
		for (EventResponseThrows<E> evRsp : eventlist) {
			newone.addEventResponse(evRsp);
		}
		return newone;
	}

}
