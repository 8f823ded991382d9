/**
 * Singly linked entry holding a timestamp, hash, int key and object value.
 */
public final class ListNode {
    public ListNode next;
    public int timestamp;
    public int hash;
    public int key;
    public Object value;

    public ListNode() {
    }
}
