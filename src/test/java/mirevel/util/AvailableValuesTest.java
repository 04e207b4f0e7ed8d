/*
 * Checks that AvailableValues turns a list, or a map's keys, into sorted strings with null shown
 * as "null". It also checks that UnknownValueException returns the same instance it was given.
 */
package mirevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class AvailableValuesTest {

	@Test
	public void listsValuesSortedAndTravelsWithTheException() {
		AvailableValues fromList = new AvailableValues("size", Arrays.asList("small", null, "large"));
		assertEquals(Arrays.asList("large", "null", "small"), fromList.getValues());
		assertEquals("AvailableValues[size: large,null,small]", fromList.toString());

		CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>();
		map.put("Red", 1);
		map.put("Blue", 2);
		AvailableValues fromMap = new AvailableValues("color", map);
		// The keys keep the case they were inserted with, sorted with uppercase first.
		assertEquals(Arrays.asList("Blue", "Red"), fromMap.getValues());
		assertSame(fromMap, new UnknownValueException("unknown color", fromMap).getAvailableValues());
	}
}
