/*
 * Keeps an ordered list of EventResponse listeners and calls each in turn with the same argument.
 * Every method locks the delegate, so adds and removes from other threads wait for a running
 * dispatch. An unchecked exception from one listener ends the loop and later listeners are
 * skipped.
 */
package bradetec;

/**
 * delegate event control, can not throw exception
 *
 * @param <E> parameter of the EventArgs
 */
public class EventDelegate<E extends EventArgs> {
	private EventResponseVector<EventResponse<E>> eventlist = new EventResponseVector<>(2);

	/**
	 * The same listener may be added twice and is then called twice per event.
	 */
	public synchronized void addEventResponse(EventResponse<E> evRsp) {
		eventlist.addElement(evRsp);
	}

	/**
	 * Removes only the first entry equal to evRsp, then trims spare capacity.
	 */
	public synchronized boolean removeEventResponse(EventResponse<E> evRsp) {
		return eventlist.removeAndShrink(evRsp);
	}

	public synchronized void handleEvent(E arg) {
		for (EventResponse<E> evRsp : eventlist) {
			evRsp.response(arg);
		}
	}

	@Override
	public synchronized EventDelegate<E> clone() {
		// The copy shares the listener objects but not the list, so later adds or removes on
		// either delegate leave the other unchanged.
		EventDelegate<E> newone = new EventDelegate<>();
		for (EventResponse<E> evRsp : eventlist) {
			newone.addEventResponse(evRsp);
		}
		return newone;
	}

}
