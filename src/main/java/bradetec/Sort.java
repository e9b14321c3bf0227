/*
 * Sorts arrays or lists in place, ascending, by quicksort with median-of-three pivots, using
 * insertion sort on ranges of CUTOFF elements or fewer. There are three parallel method sets:
 * arrays by natural ordering, arrays by a Comparator, and Lists by a Comparator. Each public
 * quicksort passes the whole index range to its recursive quickSort. For each range, median orders
 * the ends and the middle and parks the pivot at right - 1; quickSort then partitions and recurses
 * on both sides.
 */
package bradetec;

import java.util.Comparator;
import java.util.List;

public class Sort{
    /**
     * 区间长度小于该值时改用插入排序。
     */
    public static final int CUTOFF = 11;
    public static <T extends Comparable<? super T>> void quicksort(T[] arr){
        // An empty array gives right = -1, which fails the size test, so insertionSort runs its
        // loop zero times.
        quickSort(arr, 0, arr.length - 1);
    }
    public static <T extends Comparable<? super T>> void quickSort(T[] arr, int left, int right){
        // Partitioning needs at least CUTOFF + 1 elements: left = 0, right = 11 is partitioned,
        // while right = 10 goes to insertion sort.
        if(left + CUTOFF <= right){
            T pivot = median(arr, left, right);
            // The scans pre-increment and pre-decrement, so they start at left + 1 and right - 2.
            // arr[left] <= pivot stops j and the pivot at right - 1 stops i, so neither scan needs
            // a bounds check.
            int i = left, j = right - 1;
            for(;;){
                while(arr[++i].compareTo(pivot) < 0) ;
                while(arr[--j].compareTo(pivot) > 0) ;
                // Both scans stop on elements equal to the pivot, so runs of equal keys are
                // swapped and split between the two sides instead of piling onto one.
                if(i < j)
                    swapRef(arr, i, j);
                else
                    break;
            }
            // i is the first index not less than the pivot, so moving the pivot there fixes its
            // final place, and it is left out of both recursive calls.
            swapRef(arr, i, right - 1);

            quickSort(arr, left, i - 1);
            quickSort(arr, i + 1, right);
        }
        else{
            insertionSort(arr, left, right);
        }
    }
    /**
     * 三数取中：排好 left、center、right 三处元素，并把枢轴放到 right - 1 处。
     */
    private static <T extends Comparable<? super T>> T median(T[] arr, int left, int right){
        int center = (left + right) / 2;
        // Three conditional swaps leave arr[left] <= arr[center] <= arr[right]; e.g. 5, 1, 3
        // becomes 1, 5, 3 after the first swap and 1, 3, 5 after the third.
        if(arr[left].compareTo(arr[center]) > 0)
            swapRef(arr, left, center);
        if(arr[left].compareTo(arr[right]) > 0)
            swapRef(arr, left, right);
        if(arr[center].compareTo(arr[right]) > 0)
            swapRef(arr, center, right);
        // right now holds the largest of the three, so it is already on the correct side and is
        // never scanned.
        swapRef(arr, center, right - 1);
        return arr[right - 1];
    }
    private static <T> void swapRef(T[] arr, int idx1, int idx2){
        T tmp = arr[idx1];
        arr[idx1] = arr[idx2];
        arr[idx2] = tmp;
    }
    /**
     * Each element shifts left past larger ones; the strict < keeps equal elements in order, and i
     * > start keeps the scan inside the range.
     */
    private static <T extends Comparable<? super T>> void insertionSort(T[] arr, int start, int end){
        for(int j = start + 1; j <= end; j++){
            T tmp = arr[j];
            int i = j;
            for(; i > start && tmp.compareTo(arr[i - 1]) < 0; i--)
                arr[i] = arr[i - 1];
            arr[i] = tmp;
        }
    }
    /**
     * Same algorithm, with the ordering taken from cmp instead of compareTo.
     */
    public static <T> void quicksort(T[] arr, Comparator<? super T> cmp){
        quickSort(arr, 0, arr.length - 1, cmp);
    }
    public static <T> void quickSort(T[] arr, int left, int right, Comparator<? super T> cmp){
        if(left + CUTOFF <= right){
            T pivot = median(arr, left, right, cmp);
            int i = left, j = right - 1;
            for(;;){
                while(cmp.compare(arr[++i], pivot) < 0) ;
                while(cmp.compare(arr[--j], pivot) > 0) ;
                if(i < j)
                    swapRef(arr, i, j);
                else
                    break;
            }
            swapRef(arr, i, right - 1);

            quickSort(arr, left, i - 1, cmp);
            quickSort(arr, i + 1, right, cmp);
        }
        else{
            insertionSort(arr, left, right, cmp);
        }
    }
    private static <T> T median(T[] arr, int left, int right,
                                Comparator<? super T> cmp){
        int center = (left + right) / 2;
        if(cmp.compare(arr[left], arr[center]) > 0)
            swapRef(arr, left, center);
        if(cmp.compare(arr[left], arr[right]) > 0)
            swapRef(arr, left, right);
        if(cmp.compare(arr[center], arr[right]) > 0)
            swapRef(arr, center, right);
        swapRef(arr, center, right - 1);
        return arr[right - 1];
    }
    private static <T> void insertionSort(T[] arr, int start, int end,
                                          Comparator<? super T> cmp){
        for(int j = start + 1; j <= end; j++){
            T tmp = arr[j];
            int i = j;
            for(; i > start && cmp.compare(tmp, arr[i - 1]) < 0; i--)
                arr[i] = arr[i - 1];
            arr[i] = tmp;
        }
    }
    /**
     * Same algorithm through get and set, so the cost of each access depends on the List
     * implementation.
     */
    public static <T> void quicksort(List<T> arr, Comparator<? super T> cmp){
        quickSort(arr, 0, arr.size() - 1, cmp);
    }
    public static <T> void quickSort(List<T> arr, int left, int right, Comparator<? super T> cmp){
        if(left + CUTOFF <= right){
            T pivot = median(arr, left, right, cmp);
            int i = left, j = right - 1;
            for(;;){
                while(cmp.compare(arr.get(++i), pivot) < 0) ;
                while(cmp.compare(arr.get(--j), pivot) > 0) ;
                if(i < j)
                    swapRef(arr, i, j);
                else
                    break;
            }
            swapRef(arr, i, right - 1);

            quickSort(arr, left, i - 1, cmp);
            quickSort(arr, i + 1, right, cmp);
        }
        else{
            insertionSort(arr, left, right, cmp);
        }
    }
    private static <T> T median(List<T> arr, int left, int right,
                                Comparator<? super T> cmp){
        int center = (left + right) / 2;
        if(cmp.compare(arr.get(left), arr.get(center)) > 0)
            swapRef(arr, left, center);
        if(cmp.compare(arr.get(left), arr.get(right)) > 0)
            swapRef(arr, left, right);
        if(cmp.compare(arr.get(center), arr.get(right)) > 0)
            swapRef(arr, center, right);
        swapRef(arr, center, right - 1);
        return arr.get(right - 1);
    }
    private static <T> void swapRef(List<T> arr, int idx1, int idx2){
        T tmp = arr.get(idx1);
        arr.set(idx1, arr.get(idx2));
        arr.set(idx2, tmp);
    }
    private static <T> void insertionSort(List<T> arr, int start, int end,
                                          Comparator<? super T> cmp){
        for(int j = start + 1; j <= end; j++){
            T tmp = arr.get(j);
            int i = j;
            for(; i > start && cmp.compare(tmp, arr.get(i - 1)) < 0; i--)
                arr.set(i, arr.get(i - 1));
            arr.set(i, tmp);
        }
    }
}
