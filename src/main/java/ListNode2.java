public final class ListNode2 {
	public int timestamp;

	public ListNode2 next;

	public int priority;

	public Object value;

	public Object key;

	public ListNode2() {
		super();
	}
}
