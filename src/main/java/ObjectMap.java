/**
 * Maps int keys to non-null objects in a chained hash table and stamps each entry with a tick when
 * it is stored or read, so callers can later drop entries untouched for more than five ticks. put
 * and getAndTouch pick a bucket from the key's non-negative bits modulo the table length. put
 * grows the table once the entry count reaches three quarters of its capacity.
 */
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
    // With the default size 11 this gives 8, so adding the ninth new key triggers a rehash.
    this.threshold = size * 75 / 100;
  }

  public ObjectMap() {
    this(11);
  }

  public final synchronized Object getAndTouch(int key, int tick) {
    ListNode[] tab;
    int hash;
    ListNode e;
    if((e = (tab = this.table)[((hash = key) & 0x7FFFFFFF) % tab.length]) != null) {
      // The key itself serves as the hash, so a node matches only when both stored fields equal
      // the key.
      for(int k = key; e.hash != hash || e.key != k;) {
        if((e = e.next) == null) {
          return null;
        }
      }
      e.timestamp = tick;
      return e.value;
    }

    return null;
  }

  private void rehash() {
    final int newCapacity;
    final ListNode[] oldTable = this.table;
    final int length = oldTable.length;
    // Capacity becomes 2n+1, for example 11 to 23 with threshold 17. Nodes are relinked in place
    // at the front of their new chains, so the order within a chain may reverse.
    final ListNode[] tab = this.table = new ListNode[(newCapacity = length * 2 + 1)];
    this.threshold = newCapacity * 75 / 100;
    for(int i = length; i-- > 0;) {
      for(ListNode e = oldTable[i]; e != null;) {
        final ListNode moved = e;
        e = e.next;

        final int index = (moved.hash & Integer.MAX_VALUE) % newCapacity;

        moved.next = tab[index];
        tab[index] = moved;
      }
    }
  }

  public final synchronized Object put(int key, Object val) {
    if(val != null) {
      ListNode[] tab;
      int i;
      ListNode e = (tab = this.table)[i = (key & 0x7FFFFFFF) % tab.length];
      int hash = key;
      while(true) {
        if(e != null) {
          if(e.hash == hash && e.key == key)
            break;
          e = e.next;
          continue;
        }

        // This check runs only for a key not yet present, after the whole chain was walked. The
        // retry recomputes the bucket against the larger table because tab and i still refer to
        // the old one.
        if(this.count >= this.threshold) {
          this.rehash();
          return this.put(key, val);
        }

        e = new ListNode();
        e.hash = hash;
        e.key = key;
        e.timestamp = GameCanvas.tickCount;
        e.value = val;
        e.next = tab[i];
        tab[i] = e;
        ++this.count;
        return null;
      }

      final Object oldValue = e.value;
      e.value = val;
      e.timestamp = GameCanvas.tickCount;
      return oldValue;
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
        if(e.hash == key && e.key == key) {
          break;
        }
        pre = e;
        e = e.next;
        continue;
      }

      return null;
    }
    // A null predecessor means the match was the chain head, so the bucket slot itself is
    // repointed.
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

    ListNode oldest = null;
    int updates = 0;
    while(i-- > 0) {
      for(ListNode node = this.table[i]; node != null; node = node.next) {
        if(oldest == null || node.timestamp < oldest.timestamp) {
          oldest = node;
          ++updates;
        }
      }
    }
    // updates is nonzero exactly when the map held any entry, which keeps oldest from being null
    // here.
    if(updates > 0 && oldest.timestamp < clock - 5) {
      this.removekey(oldest.key);
      return true;
    }

    return false;
  }

  public final synchronized void evictExpired(int clock) {
    int length = this.table.length;
    while(length-- > 0) {
      for(ListNode node = this.table[length]; node != null; node = node.next) {
        if(node.timestamp < clock - 5) {
          // removekey leaves the removed node's next link intact, so the loop keeps walking the
          // rest of the chain after an unlink.
          this.removekey(node.key);
        }
      }
    }
  }

}
