/*
 * Covers each way TypeConvertRegistry gets a converter: static methods on a holder class, its
 * regist hook, instance methods on an object, chains through linked types, the valueOf and String
 * fallbacks, and explicit paths. The last test checks that every failure surfaces as
 * TypeConvertException. Each test calls create itself, so no registry state is shared between
 * tests.
 */
package mirevel.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import mirevel.type.TypeConvertRegistry.TypeConvertException;

import org.junit.Test;

public class TypeConvertRegistryTest {

	public static class Money {
		final long cents;

		Money(long cents) {
			this.cents = cents;
		}

		@Override
		public String toString() {
			return cents + " cents";
		}
	}

	public static class Cents {
		public static Money convertCents(Integer cents) {
			return new Money(cents);
		}

		/**
		 * Takes Number, so it is chosen only when the caller passes Number as fromClass. The value
		 * 3 then becomes 300 cents.
		 */
		public static Money convertDollars(Number dollars) {
			return new Money(dollars.longValue() * 100);
		}

		/**
		 * This link is why "7" reaches Money through Integer, and why linking the same pair again
		 * is expected to throw.
		 */
		public static void regist(TypeConvertRegistry registry) {
			registry.link(String.class, Integer.class);
		}
	}

	public static class Label {
		private final String unit;

		public Label(String unit) {
			this.unit = unit;
		}

		public String convert(Money money) {
			return money.cents + unit;
		}

		/**
		 * Gives Integer its own route to String with the unit, so 12 becomes "12c" while a Long 12
		 * still becomes plain "12".
		 */
		public String convertCount(Integer count) {
			return count + unit;
		}
	}

	@Test
	public void registersStaticMethodsHookAndInstanceMethods() {
		TypeConvertRegistry registry = TypeConvertRegistry.create(Cents.class, new Label("c"));
		// 250 boxes to Integer, so convertCents runs rather than convertDollars, and the cents
		// stay 250.
		assertEquals(250, registry.convert(250, Money.class).cents);
		assertEquals("250c", registry.convert(new Money(250), String.class));
		// the caller's fromClass picks the converter
		assertEquals(300, registry.convert(3, Number.class, Money.class).cents);
		// String -> Integer was linked by Cents.regist
		assertThrows(TypeConvertException.class, () -> registry.link(String.class, Integer.class));
	}

	@Test
	public void looksUpChainsValueOfAndPaths() {
		// The second argument is a class rather than a Label, so no unit is appended in this test.
		TypeConvertRegistry registry = TypeConvertRegistry.create(Cents.class, String.class);
		// String -> Integer (linked) -> Money
		assertEquals(7, registry.convert("7", Money.class).cents);
		// nothing registered to Double: Double.valueOf(String)
		assertEquals(Double.valueOf(1.5), registry.convert("1.5", Double.class));
		assertEquals("5", registry.convert(5, String.class));
		// the path beats the fallback; its second leg Money -> String is String.valueOf(Object)
		registry.path(Integer.class, Money.class, String.class);
		assertEquals("5 cents", registry.convert(5, String.class));
	}

	@Test
	public void converterFromObjectIsTheFallback() {
		TypeConvertRegistry registry = TypeConvertRegistry.create(String.class, new Label("c"));
		assertEquals("ab", registry.convert(new StringBuilder("ab"), String.class));
		assertEquals("12", registry.convert(12L, String.class));
		assertEquals("12c", registry.convert(12, String.class));
	}

	@Test
	public void failuresAreTypeConvertExceptions() {
		// Only Cents is registered, so nothing here converts Money to Integer.
		TypeConvertRegistry registry = TypeConvertRegistry.create(Cents.class);
		assertThrows(TypeConvertException.class, () -> registry.convert(new Money(1), Integer.class));
		assertThrows(TypeConvertException.class, () -> registry.path(Integer.class, Long.class, Money.class));
		assertThrows(TypeConvertException.class, () -> registry.link(Money.class, Integer.class));
		TypeConvertException thrown = assertThrows(TypeConvertException.class,
				() -> registry.convert("x", Money.class));
		// "x" fails on the String to Integer leg, and the parse error is kept as the cause.
		assertTrue(thrown.getCause() instanceof NumberFormatException);
	}
}
