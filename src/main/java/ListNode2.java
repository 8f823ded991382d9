public final class ListNode2 {
	public int timestamp;

	public ListNode2 next;

	public int hash;

	public Object value;

	public Object key;

	public ListNode2() {
		super();
	}
}
