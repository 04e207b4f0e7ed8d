/*
 * Converts objects between classes using converters kept in a table keyed by source and target
 * class. Converters come from three places: reflection over the public one-argument methods of
 * classes or instances given to create or regist, link (which wraps the target class's static
 * valueOf), and path (which chains registered steps). convert first tries an exact or
 * Object-fallback entry, then a one-hop chain through an intermediate class, then the target's own
 * valueOf. It throws TypeConvertException when all three fail. Each (source, target) pair may be
 * registered once.
 */
package mirevel.type;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * 注册类型转换器.
 */
public class TypeConvertRegistry {

	/**
	 * Keyed by (source class, target class). A converter registered from Object is the fallback
	 * for any source class.
	 */
	private Table<Class, Class, TypeConvertor> converters = HashBasedTable.create();

	/**
	 * Unchecked failure raised both for registration conflicts and for conversions that cannot be
	 * resolved or that throw; it records the classes involved and, for conversions, the source
	 * object.
	 */
	public static class TypeConvertException extends RuntimeException {

		private final Class fromClass;
		private final Class toClass;
		private final Object source;

		public TypeConvertException(String message, Class fromClass,
				Class toClass, Object source) {
			// Appends the class names, e.g. the message followed by " java.lang.String ->
			// java.lang.Integer".
			super(message + String.format(" %s -> %s",
					fromClass.getName(), toClass.getName()));
			this.fromClass = fromClass;
			this.toClass = toClass;
			this.source = source;
		}

		public TypeConvertException(Throwable throwable, Class fromClass,
				Class toClass, Object source) {
			// Wrapping a cause uses the cause's text as the message, without the class names.
			super(throwable);
			this.fromClass = fromClass;
			this.toClass = toClass;
			this.source = source;
		}

		public Class getFromClass() {
			return fromClass;
		}

		public Class getToClass() {
			return toClass;
		}

		public Object getSource() {
			return source;
		}
	}

	/**
	 * 按约定注册类型转换器.
	 * argument必须是Class或实例.
	 * 对于Class, 就是该类的命名方法.
	 * 对于实例, 是该对象的方法.
	 * 规则为:
	 * <ul>
	 * <li>参数数量为1, 方法名以"convert"开头或为"valueOf"的方法, 会作为一个类型转换器.</li>
	 * <li>参数数量为1且参数类型为TypeConvertRegistry, 方法名为"regist"的方法, 将被调用. 在方法中自行注册类型转换器.</li>
	 * </ul>
	 * @param argument
	 */
	public void regist(Object argument) {
		// A Class argument contributes only its static methods, invoked with a null target; an
		// instance contributes its own methods.
		Class registClass = argument instanceof Class<?> ? (Class<?>) argument : argument.getClass();
		Object methodTarget = argument instanceof Class<?> ? null : argument;
		registerFrom(registClass, methodTarget);
	}

	private void registerFrom(Class registClass, Object methodTarget) {
		for (Method method : registClass.getMethods()) {
			// Only one-argument methods count, so multi-argument overloads with matching names are
			// never registered.
			if (method.getParameterTypes().length != 1) continue;
			// Calling an instance method needs a target, which a Class argument cannot supply.
			if (methodTarget == null && !Modifier.isStatic(method.getModifiers())) continue;

			String methodName = method.getName();
			// The declared parameter type becomes the source key; for valueOf(int) the key is the
			// primitive int class, which the one-argument convert never passes because it uses the
			// runtime class of the source.
			Class fromClass = method.getParameterTypes()[0];
			if (methodName.startsWith("convert") || methodName.equals("valueOf")) {
				// parameter is SourceClass, return is TargetClass, method name starts with "convert" or is "valueOf".
				Class toClass = method.getReturnType();
				addConvertor(fromClass, toClass, methodConvertor(methodTarget, method, fromClass, toClass));
			} else if (methodName.equals("regist") && fromClass == TypeConvertRegistry.class) {
				try {
					method.invoke(methodTarget, this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 链接from -> to, 包含to的valueOf过程.
	 * @param from
	 * @param to
	 */
	public void link(Class from, Class to) {
		TypeConvertor convertor = findValueOfConvertor(from, to);
		if (convertor == null) {
			throw new TypeConvertException("无法连接类型转换!", from, to, null);
		}
		addConvertor(from, to, convertor);
	}
	/**
	 * 注册一条复合转换路径. from -> (via) -> to.
	 * @param from
	 * @param via
	 * @param to
	 */
	public void path(Class from, Class via, Class to) {
		// Each step of the chain is looked up when a conversion runs, so from -> via and via -> to
		// need to exist only by then, not when path is called.
		addConvertor(from, to, new ChainConvertor(from, via, to));
	}

	private void addConvertor(Class fromClass, Class toClass, TypeConvertor convertor) {
		// Duplicates throw instead of overwriting, so two registered objects exposing a converter
		// for the same pair make the later registration fail.
		if (converters.contains(fromClass, toClass)) {
			throw new TypeConvertException("类型转换重复注册!", fromClass, toClass, null);
		}
		converters.put(fromClass, toClass, convertor);
	}

	@SuppressWarnings("unchecked")
	private <T> TypeConvertor<T> findDirectConvertor(Class fromClass, Class<T> toClass) {
		TypeConvertor convertor = converters.get(fromClass, toClass);
		if (convertor == null) {
			// Row Object holds converters that accept any source; e.g. a convertX(Object)
			// returning String serves every source class that has no own entry for String.
			convertor = converters.get(Object.class, toClass);
		}
		return convertor;
	}

	@SuppressWarnings("unchecked")
	private <T> TypeConvertor<T> findChainConvertor(Class fromClass, Class<T> toClass) {
		// Only one intermediate class is tried: one with a converter registered from exactly
		// fromClass and one registered to toClass. The Object fallback row is not consulted for
		// the first leg.
		Set<Class> viaFroms = converters.row(fromClass).keySet();
		Set<Class> viaTos = converters.column(toClass).keySet();
		Sets.SetView<Class> vias = Sets.intersection(viaFroms, viaTos);
		if (vias.isEmpty()) return null;
		// If several intermediates qualify, the first one the set view yields is used.
		Class via = (Class) vias.toArray()[0];
		// The chain is built on demand and not stored in the table, so each convert call repeats
		// this search.
		return new ChainConvertor(fromClass, via, toClass);
	}

	@SuppressWarnings("unchecked")
	<T> TypeConvertor<T> findValueOfConvertor(final Class fromClass, final Class<T> toClass) {
		try {
			// getDeclaredMethod needs an exact parameter-type match and sees only methods declared
			// by toClass itself, not inherited ones.
			final Method valueOfMethod = toClass.getDeclaredMethod("valueOf", fromClass);
			// The return type must be exactly toClass, so a valueOf returning a subclass or
			// supertype is rejected.
			if (Modifier.isStatic(valueOfMethod.getModifiers())
					&& valueOfMethod.getReturnType() == toClass) {
				return methodConvertor(null, valueOfMethod, fromClass, toClass);
			}
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * 通过注册的转换器, 将source转换到toClass.
	 * @param source
	 * @param toClass
	 * @return
	 */
	public <T> T convert(Object source, Class<T> toClass) {
		// source must be non-null, since its runtime class selects the converter.
		return convert(source, source.getClass(), toClass);
	}
	/**
	 * 通过注册的转换器, 将source转换到toClass.
	 * fromClass 参数允许调用者选择转换器. 用来确定使用哪个具体的类型转换.
	 * @param source
	 * @param fromClass
	 * @param toClass
	 * @return
	 */
	public <T> T convert(Object source, Class fromClass, Class<T> toClass) {
		TypeConvertor convertor = findDirectConvertor(fromClass, toClass);
		if (convertor == null) convertor = findChainConvertor(fromClass, toClass);
		// Last resort uses the target's own valueOf. E.g. convert("42", Integer.class) with
		// nothing registered passes both table lookups, finds static Integer.valueOf(String)
		// returning Integer, and yields 42.
		if (convertor == null) convertor = findValueOfConvertor(fromClass, toClass);
		if (convertor == null) {
			throw new TypeConvertException("没有配置类型转换", fromClass, toClass, source);
		}
		// The cast is unchecked, so a converter whose result is not a T fails only where the
		// caller uses the result as T.
		return (T) convertor.convert(source);
	}

	private static TypeConvertor methodConvertor(
			final Object target, final Method method,
			final Class from, final Class to) {
		return new TypeConvertor() {

			@Override
			public Object convert(Object source) {
				try {
					return method.invoke(target, source);
				} catch (IllegalAccessException e) {
					throw new TypeConvertException(e, from, to, source);
				} catch (InvocationTargetException e) {
					// Unwrapping makes the converter's own exception the cause callers see.
					throw new TypeConvertException(e.getCause(), from, to, source);
				}
			}
		};
	}

	/**
	 * Runs consecutive direct conversions, each found by findDirectConvertor at conversion time;
	 * e.g. classes String, Long, Integer convert String to Long, then Long to Integer.
	 */
	private class ChainConvertor implements TypeConvertor {

		final Class[] classes;

		public ChainConvertor(Class... classes) {
			this.classes = classes;
		}

		@Override
		public Object convert(Object source) {
			Object result = source;
			for (int i = 0; i < classes.length - 1; i++) {
				result = findDirectConvertor(classes[i], classes[i+1]).convert(result);
			}
			return result;
		}
	}

	/**
	 * Private, so registries are built only through create.
	 */
	private TypeConvertRegistry() {}
	/**
	 * 按约定注册类型转换器.
	 * objs 必须是Class或实例.
	 * 对于Class, 就是该类的命名方法.
	 * 对于实例, 是该对象的方法.
	 * 目前只支持1个参数的方法.
	 * @param objs
	 * @return
	 */
	public static TypeConvertRegistry create(Object ... objs) {
		TypeConvertRegistry registry = new TypeConvertRegistry();
		// Objects are registered in argument order; a duplicate pair aborts create with
		// TypeConvertException.
		for (Object obj : objs) {
			registry.regist(obj);
		}
		return registry;
	}

}
