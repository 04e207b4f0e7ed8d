/*
 * Maps String keys to values with lookups that ignore letter case, backed by one array of nodes
 * kept sorted by a case-folded hash. put, get, containsKey and remove all go through searchSlot: a
 * binary search on that hash, then matchSlot, a linear scan over the run of equal hashes using
 * equalsIgnoreCase. The resulting Slot is either the matching node or the index where a new node
 * keeps the array sorted. Slot also does the insert and remove work that shifts the array and
 * bumps modCount. EntrySet and EntryIterator view the same array in hash order and fail fast once
 * modCount changes.
 */
package mirevel.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * map with String keys, which can be found in any case.
 * in muilt-threads context, it is thread safe for read-only, because get() does not modify the map.
 * this class is based on a sorted node list; insertion and removal take linear time.
 */
public class CaseInsensitiveMap<V> extends AbstractMap<String, V>
		implements Serializable {
	
	private static final long serialVersionUID = 3362718337611953298L;
	/**
	 * Lowest int value, so the null key sorts at the front of the array, together with any string
	 * whose hash equals it.
	 */
	private static final int NULL_HASH = 0x80000000;
	private static final int DEFAULT_CAPACITY = 20;

	private static class Node<V> implements Serializable, Entry {
		private static final long serialVersionUID = 6713986085221148350L;
		/**
		 * Not final: a put with a differently cased spelling of an existing key replaces the
		 * stored key, so iteration shows the latest spelling.
		 */
		private String key;
		/**
		 * Cached result of hashOf and the sort key of the array.
		 */
		private final int hash;
		V value;
		
		public Node(String key, int hash, V value) {
			this.key = key;
			this.hash = hash;
			this.value = value;
		}

		public String getKeyString() {
			return key;
		}

		public V getValue() {
			return value;
		}
		
		public Object setValue(Object newValue) {
			Object oldValue = value;
			this.value = (V) newValue;
			return oldValue;
		}

		boolean matchesKey(String key) {
			// The identity check covers the null key; otherwise comparison ignores case.
			return (key == this.key
					|| (key != null && key.equalsIgnoreCase(this.key)));
		}

		boolean matchesValue(Object value) {
			return (value == this.value
					|| (value != null && value.equals(this.value)));
		}

		@Override
		public Object getKey() {
			return getKeyString();
		}

		@Override
		public boolean equals(Object o) {
			// Map.Entry contract: key and value compared exactly, so equal maps have equal hash codes.
			if (!(o instanceof Entry)) return false;
			Entry entry = (Entry) o;
			return (key == null ? entry.getKey() == null : key.equals(entry.getKey()))
					&& matchesValue(entry.getValue());
		}

		@Override
		public int hashCode() {
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}
	}

	private class EntryIterator implements Iterator {

		int expectedModCount = modCount;
		int nextIndex;
		int lastReturned = -1;
		
		@Override
		public boolean hasNext() {
			// hasNext does not check for concurrent modification; next and remove do.
			if (nextIndex < count) return true;
			else return false;
		}

		@Override
		public Object next() {
			checkForComodification();
			if (nextIndex >= count) throw new NoSuchElementException();
			lastReturned = nextIndex ++;
			return entries[lastReturned];
		}

		@Override
		public void remove() {
			checkForComodification();
			if (lastReturned < 0) throw new NoSuchElementException();
			// The last returned index is known to hold an entry, so a present Slot removes it
			// directly.
			Slot slot = new Slot(lastReturned, true); 
			slot.removeEntry();
			// later entries shifted left by one
			nextIndex = lastReturned;
			lastReturned = -1;
			// The iterator's own removal changed modCount, so the expected count is resynced to
			// keep iterating.
			expectedModCount = modCount;
		}
		
		private void checkForComodification() {
			if (expectedModCount != modCount) throw new ConcurrentModificationException();
		}
	}
	
	private class EntrySet extends AbstractSet {

		@Override
		public Iterator iterator() {
			return new EntryIterator();
		}

		@Override
		public int size() {
			return count;
		}
		
		@Override
		public void clear() {
			CaseInsensitiveMap.this.clear();
		}

		@Override
		public boolean contains(Object o) {
			if (!(o instanceof Entry)) return false;
			Entry entry = (Entry) o;
			// The entry's key is looked up ignoring case, while the value must be equal; e.g. an
			// entry ("KEY", v) is contained when "key" maps to an equal v.
			Slot slot = locate(entry.getKey());
			if (slot.isPresent() &&
					slot.getNode().matchesValue(entry.getValue())) return true;
			else return false;
		}

		@Override
		public boolean remove(Object o) {
			if (!(o instanceof Entry)) return false;
			Entry entry = (Entry) o;
			Slot slot = locate(entry.getKey());
			if (slot.isPresent() &&
					slot.getNode().matchesValue(entry.getValue())) {
				slot.removeEntry();
				return true;
			}
			else return false;
		}
	}
	
	/**
	 * Result of a search: when present, index holds the matching node; otherwise index is where a
	 * new node for that key belongs.
	 */
	private class Slot {
		private final int index;
		private final boolean present;
		
		Slot(int index, boolean present) {
			this.index = index;
			this.present = present;
		}
		
		boolean isPresent() {return present;}

		Node<V> getNode() {
			return entries[index];
		}
		
		V getValue() {
			return present ? entries[index].value : null;
		}
		
		V removeEntry() {
			if (! present) return null;
			
			V oldValue = entries[index].value;
			// Shifts later nodes left by one; e.g. with count 4 and index 1, nodes 2 and 3 move to
			// 1 and 2, and cell 3 is cleared.
			System.arraycopy(entries, index + 1,
					entries, index,
					count - index - 1);
			entries[--count] = null;
			modCount++;
			return oldValue;
		}
		
		V insert(String key, int hash, V value) {
			if (present) {
				Node<V> node = entries[index];
				V oldValue = node.value;
				node.key = key;
				node.value = value;
				return oldValue;
			}
			
			// Growth starts once the array would become full, which keeps at least one spare cell.
			// E.g. capacity 20 with count 19 grows to 19 * 3 / 2 + 1 = 29 cells, copying around
			// the gap at index in one pass.
			if (count + 1 == entries.length) {
				Node[] bigEntries = new Node[count * 3 / 2 + 1];
				System.arraycopy(entries, 0, bigEntries, 0, index);
				System.arraycopy(entries, index, bigEntries, index + 1, count - index);
				entries = bigEntries;
			} else {
				System.arraycopy(entries, index, entries, index + 1, count - index);
			}
			Node<V> node = new Node<V>(key, hash, value);
			entries[index] = node;
			count ++;
			modCount ++;
			return null;
		}
	}
	
	private Node<V>[] entries;
	private int count = 0;
	private transient int modCount = 0;
	private transient Set<Entry<String, V>> entrySetCache;
	
	public CaseInsensitiveMap() {
		this(DEFAULT_CAPACITY);
	}
	
	public CaseInsensitiveMap(int initialCapacity) {
		// At least 3 cells, which makes the growth formula always yield a larger array.
		entries = new Node[Math.max(initialCapacity, 3)];
	}
	
	public CaseInsensitiveMap(Map<String, ? extends V> m) {
		this(m.size());
		for (Entry<String, ? extends V> entry : m.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public void clear() {
		// References are cleared so removed nodes can be collected; the array keeps its size.
		for (int i = 0; i < count; ) {
			entries[i++] = null;
		}
		count = 0;
		modCount ++;
	}

	@Override
	public boolean isEmpty() {
		if (count == 0) return true;
		else return false;
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public V put(String key, V value) {
		int hash = hashOf(key);
		Slot slot = searchSlot(key, hash);
		return slot.insert(key, hash, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return locate(key).isPresent();
	}

	@Override
	public V get(Object key) {
		return locate(key).getValue();
	}

	@Override
	public V remove(Object key) {
		return locate(key).removeEntry();
	}

	@Override
	public Set<Entry<String, V>> entrySet() {
		if (entrySetCache == null) {
			entrySetCache = new EntrySet();
		}
		return entrySetCache;
	}
	
	private Slot locate(Object key) {
		// A key that is neither a String nor null can never match, so it gets an absent slot.
		if (key == null || key instanceof String) {
			String k = (String) key;
			return searchSlot(k, hashOf(k));
		}
		else return new Slot(0, false);
	}
	
	private Slot searchSlot(String key, int hash) {
		if (count == 0) {
			return new Slot(0, false);
		}
		
		int start = 0;
		int end = count - 1;
		while (start <= end) { 
			// The search compares hashes only; several keys can share a hash, so an equal hash
			// hands off to matchSlot.
			int index = (start + end) >> 1;
			Node<V> node = entries[index];
			if (node.hash < hash) start = index + 1;
			else if (node.hash > hash) end = index - 1;
			else return matchSlot(key, hash, index);
		}
		
		// start is now the first index whose hash is greater, the insertion point that keeps the
		// order.
		return new Slot(start, false);
	}
	
	private Slot matchSlot(String key, int hash, int index) {
		boolean matched = false;
		while (index > 0 && entries[index - 1].hash == hash) index --;
		for (;;) {
			if (entries[index].matchesKey(key)) {
				matched = true;
				break;
			}
			index ++;
			// Without a match, index ends just past the run, so an insert there keeps hashes
			// sorted.
			if (index >= count || entries[index].hash != hash) {
				break;
			}
		}
		return new Slot(index, matched);
	}
	
	static int hashOf(String key) {
		if (key == null) return NULL_HASH;

		int hash = 0;
		int len = key.length();
		for (int i = 0; i < len; i ++) {
			// Lower-casing each char makes spellings that differ only in case hash alike; e.g.
			// "Ab" and "aB" both give 31 * 97 + 98 = 3105.
			hash = 31 * hash + Character.toLowerCase((int) key.charAt(i));
		}
		return hash;
	}
}
