/*
 * A synchronized chained hash table mapping keys to non-null values, with each entry also stamped
 * with a tick. Every lookup clears the sign bit of the key's hashCode, takes it modulo the bucket
 * count and walks that chain, testing the stored hash before calling equals. put grows the array
 * through rehash once count reaches threshold and then retries. The enumerations read the bucket
 * array that is current when they are created.
 */
import java.util.Enumeration;

public final class Cache {
    private transient CacheEntry[] buckets;
    /**
     * Count at which inserting a new key triggers rehash: 75% of capacity rounded down, so 11
     * buckets give 8.
     */
    private int threshold;
    public transient int count;

    /**
     * Zero is raised to 1 so the modulo never divides by zero; the threshold is then 0, so the
     * first new key already rehashes to 3 buckets.
     */
    public Cache(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        if (capacity == 0) {
            capacity = 1;
        }
        buckets = new CacheEntry[capacity];
        threshold = capacity * 75 / 100;
    }

    public Cache() {
        this(11);
    }

    public final synchronized Enumeration keyEnumeration() {
        return new ObjectHashMapEnumerator(this, buckets, true);
    }

    public final synchronized Enumeration elements() {
        return new ObjectHashMapEnumerator(this, buckets, false);
    }

    public final synchronized boolean containsKey(Object key) {
        CacheEntry[] table;
        int hash = key.hashCode();
        // The mask keeps the remainder non-negative: a hash of -1 becomes 2147483647, which lands
        // in bucket 1 of 11.
        int index = (hash & 0x7FFFFFFF) % (table = buckets).length;
        CacheEntry entry = table[index];
        for (; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hit writes the caller's tick into the entry's timestamp before returning its value; a miss
     * returns null and changes nothing.
     */
    public final synchronized Object getAndTouch(Object key, int tick) {
        CacheEntry[] table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (table = buckets).length;
        CacheEntry entry = table[index];
        for (; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                entry.timestamp = tick;
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Grows to 2n+1 buckets (11 becomes 23, with threshold 17), pushing each existing node onto
     * the head of its new chain instead of copying it.
     */
    private void rehash() {
        int oldCapacity = buckets.length;
        CacheEntry[] oldData = buckets;
        int newCapacity = oldCapacity * 2 + 1;
        CacheEntry[] newData = new CacheEntry[newCapacity];
        threshold = newCapacity * 75 / 100;
        buckets = newData;
        for (int i = oldCapacity; i-- > 0;) {
            CacheEntry old = oldData[i];
            while (old != null) {
                CacheEntry e = old;
                old = old.next;
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newData[index];
                newData[index] = e;
            }
        }
    }

    /**
     * A null value throws NullPointerException and a null key fails at hashCode; replacing an
     * existing key leaves count unchanged and returns the old value.
     */
    public final synchronized Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        CacheEntry[] table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (table = buckets).length;
        CacheEntry entry = table[index];
        while (entry != null) {
            if (entry.hash == hash && entry.key.equals(key)) {
                Object old = entry.value;
                entry.value = value;
                // entries remember the tick of their last write
                entry.timestamp = GameCanvas.tickCount;
                return old;
            }
            entry = entry.next;
        }
        // Only new keys reach here; after rehash the local table and index still point at the old
        // array, so put starts over.
        if (count >= threshold) {
            rehash();
            return put(key, value);
        }
        entry = new CacheEntry();
        entry.hash = hash;
        entry.key = key;
        entry.timestamp = GameCanvas.tickCount;
        entry.value = value;
        entry.next = table[index];
        table[index] = entry;
        ++count;
        return null;
    }

    /**
     * Unlinks the match through its predecessor, or through the bucket slot when it heads the
     * chain.
     */
    public final synchronized Object remove(Object key) {
        CacheEntry[] tab;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (tab = buckets).length;
        CacheEntry e = tab[index];
        CacheEntry prev = null;
        while (e != null) {
            if (e.hash == hash && e.key.equals(key)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                --count;
                return e.value;
            }
            prev = e;
            e = e.next;
        }
        return null;
    }

    public final synchronized void clear() {
        CacheEntry tab[] = buckets;
        int index = tab.length;
        while (--index >= 0) {
            tab[index] = null;
        }
        count = 0;
    }

    /**
     * Both enumerations walk the same array in the same order, so the nth key pairs with the nth
     * value; an empty table gives "{}".
     */
    public final synchronized String toString() {
        int max = count - 1;
        StringBuffer buf = new StringBuffer();
        Enumeration keys = keyEnumeration();
        Enumeration values = elements();
        buf.append('{');
        int i = 0;
        while (i <= max) {
            String keyText = keys.nextElement().toString();
            String valueText = values.nextElement().toString();
            buf.append(keyText + "=" + valueText);
            if (i < max) {
                buf.append(", ");
            }
            i++;
        }
        buf.append('}');
        return buf.toString();
    }
}
