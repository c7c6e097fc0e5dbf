/*
 * Converts a configuration value to Boolean, Integer, Long, Double, Float or String, and returns
 * it unchanged when it already has the target type.
 */
package fox.core.util;

/**
 * 配置值类型转换
 */
public class ObjectCovert {

    /**
     * 将配置值(文件中读取的字符串或已是目标类型的值)转换为指定类型
     *
     * @param value 值, null返回null
     * @param type  Boolean/Double/Float/Integer/Long/String
     */
    public static Object convert(Object value, Class<?> type) throws Exception {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return objectToStr(value);
        }
        // Numbers convert by narrowing or widening; for example, Double 3.7 to Integer gives 3. A
        // Number asked for Boolean falls through to text parsing.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) {
                return n.intValue();
            } else if (type == Long.class) {
                return n.longValue();
            } else if (type == Double.class) {
                return n.doubleValue();
            } else if (type == Float.class) {
                return n.floatValue();
            }
        }
        // Other values are parsed from their trimmed text; for example, " 42 " to Integer gives
        // 42. Boolean is true only for "true" in any case, and unparsable numbers throw
        // NumberFormatException.
        String s = value.toString().trim();
        if (type == Boolean.class) {
            return Boolean.valueOf(s);
        } else if (type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == Long.class) {
            return Long.valueOf(s);
        } else if (type == Double.class) {
            return Double.valueOf(s);
        } else if (type == Float.class) {
            return Float.valueOf(s);
        }
        // Reached for any other target type, such as Short.
        throw new IllegalArgumentException("unsupported type:" + type.getName());
    }

    /**
     * 将配置值转换为字符串, null返回空串
     */
    public static String objectToStr(Object value) throws Exception {
        if (value == null) {
            return "";
        }
        return value.toString();
    }
}
