/*
 * Declares a growable indexed sequence whose add and set take Object and whose searches begin at a
 * given index.
 */
package bradetec;

public interface VarArray<T> {
    public int size();

    public void ensureSize(int needSize);

    public int add(Object value);

    public int remove(int index);

    public void trimToSize();

    public void clear();

    public int indexOf(T value, int leftStart);

    public int lastIndexOf(T value, int rightStart);

    public T get(int index);

    public T set(int index, Object value);

}
