/*
 * Unchecked exception carrying the AvailableValues accepted where an unrecognized value was met,
 * so callers can report the valid choices.
 */
package mirevel.util;

public class UnknownValueException extends RuntimeException {

	private final AvailableValues availableValues;

	public UnknownValueException(String message, AvailableValues values) {
		this(message, null, null, values);
	}
	public UnknownValueException(String message, Object value, Throwable cause, AvailableValues values) {
		super(message, cause);
		this.availableValues = values;
	}

	public AvailableValues getAvailableValues() {
		return availableValues;
	}

}
