package util;

import java.util.Vector;

/**
 * Sorts SortItems in place by ascending key with a quicksort, showing its progress
 * through pause(..) when run in the demo frame.
 */
public class FastQSortAlgorithm4 extends SortAlgorithm {

    public void sort(Vector<SortItem> a) throws Exception {
	arr = a;
	quickSort(a, 0, a.size() - 1);
	pause(-1, -1);
    }

    /**
     * Hoare partitioning around the middle key, so runs of equal keys split evenly;
     * recursion goes into the smaller part only.
     */
    private void quickSort(Vector<SortItem> a, int lo, int hi) throws Exception {
	while (lo < hi) {
	    if (stopRequested) return;
	    float pivot = a.get((lo + hi) >>> 1).key;
	    int i = lo;
	    int j = hi;
	    while (i <= j) {
		while (a.get(i).key < pivot) i++;
		while (a.get(j).key > pivot) j--;
		if (i <= j) {
		    SortItem t = a.get(i);
		    a.set(i, a.get(j));
		    a.set(j, t);
		    pause(i, j);
		    i++;
		    j--;
		}
	    }
	    if (j - lo < hi - i) {
		quickSort(a, lo, j);
		lo = i;
	    } else {
		quickSort(a, i, hi);
		hi = j;
	    }
	}
    }
}
