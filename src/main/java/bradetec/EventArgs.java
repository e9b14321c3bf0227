package bradetec;

import java.util.EventObject;

/**
 * root class for event arguments
 *
 */
public class EventArgs extends EventObject {
	/**
	 * sender must not be null; EventObject rejects it. getSource() returns it.
	 */
	public EventArgs(Object sender) {
		super(sender);
	}
}
