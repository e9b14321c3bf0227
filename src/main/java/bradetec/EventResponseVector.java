/*
 * Extends Vector with a removal that also trims the backing array, keeping it small after
 * listeners are removed.
 */
package bradetec;

import java.util.Arrays;
import java.util.Vector;

class EventResponseVector<E> extends Vector<E> {
	EventResponseVector(int initialCapacity) {
		super(initialCapacity);
	}

	public synchronized void shrinkSize() {
		// Keeps room for half as many again plus one: with 4 elements the array is cut to 7 slots
		// only when longer than 7, and an empty vector keeps 1 slot.
		int needsize = elementCount * 3 / 2 + 1;
		if (elementData.length <= needsize)
			return;
		elementData = Arrays.copyOf(elementData, needsize);
	}

	public synchronized boolean removeAndShrink(E element) {
		boolean rtn = removeElement(element);
		shrinkSize();
		return rtn;
	}

}
