/**
 * Keeps a growable list of ints in an array whose first size slots are live, with the mutating and
 * search methods synchronized on the list. add enlarges the array by a fixed 16 slots when it is
 * full, so the 17th add copies into a 32-slot array. remove finds the first matching slot, shifts
 * later slots left and returns that index, or -1 when the value is absent.
 */
public final class IntList {

  private int mGrowth;
  private int[] mList;
  public int size;

  public IntList() {
    this(16);
  }

  private IntList(int growth) {
    this.mGrowth = growth;
    this.mList = new int[growth];
  }

  public final synchronized void add(int n) {
    if(this.size >= this.mList.length) {
      final int[] narray = new int[this.size + this.mGrowth];
      System.arraycopy(this.mList, 0, narray, 0, this.size);
      this.mList = narray;
    }
    this.mList[this.size] = n;
    ++this.size;
  }

  private synchronized int removeAt(int i) {
    final int removed;
    removed = this.mList[i];
    for(; i < this.mList.length - 1; ++i) {
      this.mList[i] = this.mList[i + 1];
    }
    --this.size;
    return removed;
  }

  public final synchronized int remove(int value) {
    if((value = this.indexOf(value, 0)) < 0) {
      return -1;
    }
    this.removeAt(value);
    return value;
  }

  private synchronized int indexOf(int n, int i) {
    for(; i < this.size; ++i) {
      if(n == this.mList[i]) {
        return i;
      }
    }
    return -1;
  }

  public final boolean contains(int n) {
    return this.indexOf(n, 0) >= 0;
  }

}
