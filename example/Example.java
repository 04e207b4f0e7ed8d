/*
 * Builds a converter registry from a class of static methods and a formatter object, converts a
 * number to a Temperature and back to text, then converts a string through Double to Temperature.
 * The second half fills a CaseInsensitiveMap and shows the UnknownValueException that lookup
 * raises for a missing name.
 */
import mirevel.type.TypeConvertRegistry;
import mirevel.util.AvailableValues;
import mirevel.util.CaseInsensitiveMap;
import mirevel.util.UnknownValueException;

/**
 * Shows the library in use: converters registered by naming convention, then a case-insensitive
 * map that reports an unknown key with the values it accepts.
 */
public class Example {

	public static class Temperature {
		final double celsius;

		Temperature(double celsius) {
			this.celsius = celsius;
		}
	}

	public static class Temperatures {
		public static Temperature convertCelsius(Double celsius) {
			return new Temperature(celsius);
		}

		/**
		 * The String to Double link is what lets the "-3" conversion in main reach Temperature
		 * through convertCelsius.
		 */
		public static void regist(TypeConvertRegistry registry) {
			registry.link(String.class, Double.class);
		}
	}

	public static class Formatter {
		private final String unit;

		public Formatter(String unit) {
			this.unit = unit;
		}

		public String convert(Temperature temperature) {
			// With unit " C", 21.5 degrees prints as "21.5 C".
			return temperature.celsius + unit;
		}
	}

	public static void main(String[] args) {
		TypeConvertRegistry registry = TypeConvertRegistry.create(Temperatures.class, new Formatter(" C"));
		// 21.5 autoboxes to Double, which matches convertCelsius's parameter type.
		Temperature warm = registry.convert(21.5, Temperature.class);
		System.out.println("Double -> Temperature -> String: " + registry.convert(warm, String.class));
		Temperature cold = registry.convert("-3", Temperature.class);
		System.out.println("String -> Double -> Temperature (chain): " + cold.celsius);
		// None of the converters given to create produces Integer, so this result comes from the
		// registry's own fallback.
		System.out.println("Integer.valueOf(\"42\"): " + registry.convert("42", Integer.class));

		CaseInsensitiveMap<String> colors = new CaseInsensitiveMap<String>();
		colors.put("Red", "#ff0000");
		colors.put("Green", "#00ff00");
		colors.put("Blue", "#0000ff");
		System.out.println("colors.get(\"RED\"): " + colors.get("RED"));
		try {
			lookup(colors, "purple");
		} catch (UnknownValueException e) {
			// Concatenation calls toString on the AvailableValues, which lists the map's keys
			// sorted, giving "unknown color purple, AvailableValues[color: Blue,Green,Red]".
			System.out.println(e.getMessage() + ", " + e.getAvailableValues());
		}
	}

	private static String lookup(CaseInsensitiveMap<String> colors, String name) {
		if (!colors.containsKey(name)) {
			// The whole map is passed, so the exception reports every key the caller could have
			// used.
			throw new UnknownValueException("unknown color " + name, new AvailableValues("color", colors));
		}
		return colors.get(name);
	}
}
