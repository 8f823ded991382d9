/*
 * Enumerates a Cache's keys or values by scanning the given bucket array from the last index down
 * and following each chain; the map argument is not stored. hasMoreElements parks the next node in
 * current, which nextElement then consumes.
 */
import java.util.Enumeration;

public final class ObjectHashMapEnumerator implements Enumeration {
    public boolean keys;
    public int index;
    public CacheEntry[] buckets;
    public CacheEntry current;

    public ObjectHashMapEnumerator(Cache map, CacheEntry[] buckets, boolean keys) {
        super();
        this.buckets = buckets;
        this.keys = keys;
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

    /**
     * When it is called without hasMoreElements, it skips empty buckets itself, and it returns
     * null once all buckets are exhausted.
     */
    public Object nextElement() {
        Object ret;
        if (current == null) {
            while (index-- > 0 && (current = buckets[index]) == null)
                ;
        }
        if (current != null) {
            CacheEntry node = current;
            current = node.next;
            if (keys) {
                ret = node.key;
            } else {
                ret = node.value;
            }
            return ret;
        } else {
            return null;
        }
    }
}
