package mirevel.type;

/**
 * 类型转换器.
 * 由TypeConvertRegistry注册和调用.
 */
public interface TypeConvertor<T> {

	/**
	 * 将source转换为目标类型.
	 * @param source
	 * @return
	 */
	T convert(Object source);
}
