public final class ListNode {
    public ListNode next;
    public int refCount;
    public int priority;
    public int expiry;
    public Object value;

    public ListNode() {
    }
}
