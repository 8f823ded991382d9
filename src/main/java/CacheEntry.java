/**
 * Plain record holding a key, value, hash, timestamp and next entry.
 */
public final class CacheEntry {
	public int timestamp;

	public CacheEntry next;

	public int hash;

	public Object value;

	public Object key;

	public CacheEntry() {
		super();
	}
}
