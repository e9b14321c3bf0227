/*
 * Stores elements in an array created reflectively for the element class and grows it when add
 * runs out of room. Removal fills the gap with the last element, so it does not keep order. set
 * passes values through Conv.convert with the stored class, while add only casts them.
 */
package bradetec;

import java.lang.reflect.Array;
import java.util.Arrays;

public class VarArrayClf<T> implements VarArray<T> {
	private int size=0;
	private T[] data=null;
	private Class<?> type = null;

	public VarArrayClf(Class<T> type, int capacity) {
		this.data = (T[]) Array.newInstance(type, capacity);
		this.type = type;
	}

	public VarArrayClf(Class<T> type) {
		this(type, 10);
	}

	private void checkIndex(int index) {
		if ((index < 0) || (index >= size))
			throw new ArrayIndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	public int size() {
		return this.size;
	}

	public void ensureSize(int needSize) {
		if (needSize <= data.length)
			return;

		// Growth example: length 10 becomes 16. A larger needSize is used directly, and length 0
		// becomes 1.
		int newsize = data.length * 3 / 2 + 1;
		if (newsize < needSize)
			newsize = needSize;
		data = Arrays.copyOf(data, newsize);
	}

	public int add(Object value) {
		int rtn = size;
		// size is incremented first so the capacity check covers the slot at rtn.
		ensureSize(++size);
		data[rtn] = (T) value;
		return rtn;
	}

	/**
	 * 用末尾元素填补被删除的位置，返回被移动元素原来的下标。
	 */
	public int remove(int index) {
		checkIndex(index);

		// Example: with size 5, remove(1) copies data[4] into slot 1 and returns 4, while
		// remove(4) only clears slot 4.
		size--;
		if (index == size) {
			data[index] = null;
			return index;
		}

		data[index] = data[size];
		data[size] = null;

		return size;
	}

	public void trimToSize() {
		if (size < data.length) {
			data = Arrays.copyOf(data, size);
		}
	}

	public void clear() {
		for (int i = 0; i < size; i++)
			data[i] = null;
		size = 0;
	}

	public int indexOf(T value, int leftStart) {
		if(leftStart<0)
			leftStart=0;
		for(int i=leftStart;i<size;i++)
			if(Funs.equals(data[i], value))
				return i;
		return -1;
	}

	public int lastIndexOf(T value, int rightStart) {
		// A rightStart past the end is clamped to the last element; a negative one returns -1.
		if(rightStart>=size)
			rightStart=size-1;
		for(int i=rightStart;i>=0;i--)
			if(Funs.equals(data[i], value))
				return i;
		return -1;
	}

	public T get(int index) {
		checkIndex(index);
		return data[index];
	}

	public T set(int index, Object value) {
		checkIndex(index);
		T old = data[index];
		data[index] = (T) Conv.convert(value, type);
		return old;
	}
}
