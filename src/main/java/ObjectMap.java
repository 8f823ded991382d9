public final class ObjectMap {
  private transient ListNode[] table;
  public transient int count;
  private int threshold;

  private ObjectMap(int size) {
    if(size < 0)
      throw new IllegalArgumentException();
    if(size == 0)
      size = 1;
    this.table = new ListNode[size];
    this.threshold = size * 75 / 100;
  }

  public ObjectMap() {
    this(11);
  }

  public final synchronized Object getAndTouch(int key, int tick) {
    ListNode[] tab;
    int hk;
    ListNode e;
    if((e = (tab = this.table)[((hk = key) & 0x7FFFFFFF) % tab.length]) != null) {
      for(int k = key; e.priority != hk || e.expiry != k;) {
        if((e = e.next) == null) {
          return null;
        }
      }
      e.refCount = tick;
      return e.value;
    }

    return null;
  }

  private void rehash() {
    final int l;
    final ListNode[] h = this.table;
    final int length = h.length;
    final ListNode[] tab = this.table = new ListNode[(l = length * 2 + 1)];
    this.threshold = l * 75 / 100;
    for(int i = length; i-- > 0;) {
      for(ListNode e = h[i]; e != null;) {
        final ListNode l2 = e;
        e = e.next;

        final int i2 = (l2.priority & Integer.MAX_VALUE) % l;

        l2.next = tab[i2];
        tab[i2] = l2;
      }
    }
  }

  public final synchronized Object put(int key, Object val) {
    if(val != null) {
      ListNode[] tab;
      int i;
      ListNode e = (tab = this.table)[i = (key & 0x7FFFFFFF) % tab.length];
      int k = key;
      while(true) {
        if(e != null) {
          if(e.priority == k && e.expiry == key)
            break;
          e = e.next;
          continue;
        }

        if(this.count >= this.threshold) {
          this.rehash();
          return this.put(key, val);
        }

        e = new ListNode();
        e.priority = k;
        e.expiry = key;
        e.refCount = GameCanvas.tickCount;
        e.value = val;
        e.next = tab[i];
        tab[i] = e;
        ++this.count;
        return null;
      }

      final Object value = e.value;
      e.value = val;
      e.refCount = GameCanvas.tickCount;
      return value;
    }
    else {
      throw new NullPointerException();
    }
  }

  private synchronized Object removekey(int key) {
    ListNode[] tab;
    int index;
    ListNode e = (tab = this.table)[index = (key & 0x7FFFFFFF) % tab.length];
    ListNode pre = null;
    while(true) {
      if(e != null) {
        if(e.priority == key && e.expiry == key) {
          break;
        }
        pre = e;
        e = e.next;
        continue;
      }

      return null;
    }
    if(pre != null) {
      pre.next = e.next;
    } else {
      tab[index] = e.next;
    }
    --this.count;
    return e.value;
  }

  public final synchronized String toString() {
    return "not support";
  }

  // removes the least recently touched entry if it is older than 5 ticks
  public final synchronized boolean evictOldest(int clock) {
    int i = this.table.length;

    ListNode ol = null;
    int updates = 0;
    while(i-- > 0) {
      for(ListNode node = this.table[i]; node != null; node = node.next) {
        if(ol == null || node.refCount < ol.refCount) {
          ol = node;
          ++updates;
        }
      }
    }
    if(updates > 0 && ol.refCount < clock - 5) {
      this.removekey(ol.expiry);
      return true;
    }

    return false;
  }

  public final synchronized void evictExpired(int clock) {
    int length = this.table.length;
    while(length-- > 0) {
      for(ListNode node = this.table[length]; node != null; node = node.next) {
        if(node.refCount < clock - 5) {
          this.removekey(node.expiry);
        }
      }
    }
  }

}
