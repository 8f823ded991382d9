import java.util.Enumeration;

public final class Cache {
    private transient ListNode2[] buckets;
    private int threshold;
    public transient int count;

    public Cache(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        if (capacity == 0) {
            capacity = 1;
        }
        buckets = new ListNode2[capacity];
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
        ListNode2[] table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (table = buckets).length;
        ListNode2 entry = table[index];
        for (; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public final synchronized Object getAndTouch(Object key, int tick) {
        ListNode2[] table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (table = buckets).length;
        ListNode2 entry = table[index];
        for (; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                entry.timestamp = tick;
                return entry.value;
            }
        }
        return null;
    }

    private void rehash() {
        int oldCapacity = buckets.length;
        ListNode2[] oldData = buckets;
        int newCapacity = oldCapacity * 2 + 1;
        ListNode2[] newData = new ListNode2[newCapacity];
        threshold = newCapacity * 75 / 100;
        buckets = newData;
        for (int i = oldCapacity; i-- > 0;) {
            ListNode2 old = oldData[i];
            while (old != null) {
                ListNode2 e = old;
                old = old.next;
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newData[index];
                newData[index] = e;
            }
        }
    }

    public final synchronized Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        ListNode2[] table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (table = buckets).length;
        ListNode2 entry = table[index];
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
        if (count >= threshold) {
            rehash();
            return put(key, value);
        }
        entry = new ListNode2();
        entry.hash = hash;
        entry.key = key;
        entry.timestamp = GameCanvas.tickCount;
        entry.value = value;
        entry.next = table[index];
        table[index] = entry;
        ++count;
        return null;
    }

    public final synchronized Object remove(Object key) {
        ListNode2[] tab;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % (tab = buckets).length;
        ListNode2 e = tab[index];
        ListNode2 prev = null;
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
        ListNode2 tab[] = buckets;
        int index = tab.length;
        while (--index >= 0) {
            tab[index] = null;
        }
        count = 0;
    }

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
