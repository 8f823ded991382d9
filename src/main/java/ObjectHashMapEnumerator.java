import java.util.Enumeration;

public final class ObjectHashMapEnumerator implements Enumeration {
    public boolean keys;
    public int index;
    public ListNode2[] buckets;
    public ListNode2 current;

    public ObjectHashMapEnumerator(Cache map, ListNode2[] buckets, boolean key) {
        super();
        this.buckets = buckets;
        this.keys = key;
        this.index = buckets.length;
    }

    public boolean hasMoreElements() {
        if (current != null) {
            return true;
        }
        while (index-- > 0) {
            if ((current = buckets[index]) != null) {
                return true;
            }
        }
        return false;
    }

    public Object nextElement() {
        Object ret;
        if (current == null) {
            while (index-- > 0 && (current = buckets[index]) == null)
                ;
        }
        if (current != null) {
            ListNode2 l = current;
            current = l.next;
            if (keys) {
                ret = l.key;
            } else {
                ret = l.value;
            }
            return ret;
        } else {
            return null;
        }
    }
}
