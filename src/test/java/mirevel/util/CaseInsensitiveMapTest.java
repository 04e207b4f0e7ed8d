package mirevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap.SimpleEntry;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class CaseInsensitiveMapTest {

	@Test
	public void findsKeysInAnyCase() {
		CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>();
		map.put("Color", 1);
		assertEquals(Integer.valueOf(1), map.get("COLOR"));
		assertTrue(map.containsKey("color"));
		// put returns the old value 1 and keeps the new spelling "COLOR", as the next line checks.
		assertEquals(Integer.valueOf(1), map.put("COLOR", 2));
		assertEquals("COLOR", map.keySet().iterator().next());
		map.put(null, 3);
		assertEquals(Integer.valueOf(3), map.get(null));
		// The null key is kept apart from the string "null".
		assertNull(map.get("null"));
		assertEquals(Integer.valueOf(2), map.remove("colOR"));
		assertFalse(map.containsKey("Color"));
		assertEquals(1, map.size());
	}

	@Test
	public void keepsCollidingKeysApartAndGrows() {
		// "az", "b[" and "c<" have the same hash
		assertEquals(CaseInsensitiveMap.hashOf("Az"), CaseInsensitiveMap.hashOf("B["));
		assertEquals(CaseInsensitiveMap.hashOf("Az"), CaseInsensitiveMap.hashOf("c<"));
		// Capacity 3 puts all three colliding keys in one chain. The 40 keys added later make the
		// table grow.
		CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>(3);
		map.put("Az", 1);
		map.put("B[", 2);
		map.put("c<", 3);
		assertEquals(Integer.valueOf(1), map.get("aZ"));
		assertEquals(Integer.valueOf(2), map.get("b["));
		assertEquals(Integer.valueOf(3), map.get("C<"));
		for (int i = 0; i < 40; i++) {
			map.put("Key" + i, i);
		}
		// 3 colliding keys plus 40 new ones give 43. No key repeats, so nothing is replaced.
		assertEquals(43, map.size());
		for (int i = 0; i < 40; i++) {
			assertEquals(Integer.valueOf(i), map.get("KEY" + i));
		}
		// Removing the chain's head must leave "B[" reachable.
		map.remove("az");
		assertEquals(Integer.valueOf(2), map.get("B["));
	}

	@Test
	public void entrySetRemovesAndDetectsModification() {
		CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>();
		map.put("a", 1);
		map.put("b", 2);
		map.put("c", 3);
		assertTrue(map.entrySet().contains(new SimpleEntry<String, Integer>("B", 2)));
		// contains matches the value as well as the key, so ("B", 3) is absent.
		assertFalse(map.entrySet().contains(new SimpleEntry<String, Integer>("B", 3)));
		// A wrong value leaves the entry in place.
		assertFalse(map.entrySet().remove(new SimpleEntry<String, Integer>("C", 4)));
		assertTrue(map.entrySet().remove(new SimpleEntry<String, Integer>("C", 3)));

		Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
		it.next();
		it.remove();
		assertEquals(1, map.size());
		// After the iterator removes an entry, it still moves on to the next one.
		assertEquals("b", it.next().getKey());
		assertFalse(it.hasNext());

		Iterator<Map.Entry<String, Integer>> stale = map.entrySet().iterator();
		map.put("d", 4);
		// put after the iterator was made makes next throw.
		assertThrows(ConcurrentModificationException.class, stale::next);
	}

	@Test
	public void copiesAndSerializes() throws Exception {
		Map<String, Integer> source = new TreeMap<String, Integer>();
		source.put("One", 1);
		source.put("Two", 2);
		CaseInsensitiveMap<Integer> copy = new CaseInsensitiveMap<Integer>(source);
		assertEquals(Integer.valueOf(2), copy.get("TWO"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(copy);
		out.close();
		@SuppressWarnings("unchecked")
		CaseInsensitiveMap<Integer> read = (CaseInsensitiveMap<Integer>) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// equals and hashCode follow the Map contract, so a TreeMap with the same entries compares
		// equal.
		assertEquals(source, read);
		assertEquals(source.hashCode(), read.hashCode());
		assertEquals(read.entrySet().iterator().next(), new SimpleEntry<String, Integer>("One", 1));
		assertEquals(Integer.valueOf(1), read.get("one"));
		// The read map must still take new keys.
		read.put("three", 3);
		assertEquals(3, read.size());
	}
}
