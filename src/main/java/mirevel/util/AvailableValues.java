/*
 * Holds a named set of permitted values as an alphabetically sorted, unmodifiable list of their
 * string forms, for reporting through UnknownValueException and toString.
 */
package mirevel.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AvailableValues {

	private final String valueType;
	private final List<String> values;

	public AvailableValues(String setName, Collection<?> values) {
		this.valueType = setName;
		this.values = sortedStrings(values);
	}

	public AvailableValues(String setName, Map<?,?> values) {
		// Only the map's keys are listed.
		this(setName, values.keySet());
	}

	private static List<String> sortedStrings(Collection<?> objs) {
		List<String> strings = Lists.newArrayList();
		for (Object obj : objs) {
			// Each element goes through String.valueOf, so a null element becomes the string
			// "null" and sorts with the others.
			strings.add(String.valueOf(obj));
		}
		Collections.sort(strings);
		return Collections.unmodifiableList(strings);
	}
	public String getValueType() {
		return valueType;
	}
	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.format("AvailableValues[%s: %s]",
				valueType, Joiner.on(',').join(values));
	}

}
