/*
 * Splits a string on a literal separator using indexOf, dropping empty pieces.
 */
package fox.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    /**
     * 按分隔符(字面值, 非正则)拆分字符串, 忽略空串
     *
     * @param s         字符串, null返回空数组
     * @param separator 分隔符
     */
    public static String[] split(String s, String separator) {
        List<String> list = new ArrayList<>();
        if (s == null) {
            return new String[0];
        }
        int len = separator.length();
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) != -1) {
            // Empty pieces from adjacent, leading or trailing separators are skipped. For example,
            // split(",a,,b,", ",") gives ["a", "b"].
            if (index > start) {
                list.add(s.substring(start, index));
            }
            start = index + len;
        }
        // Adds the text after the last separator, if any remains.
        if (start < s.length()) {
            list.add(s.substring(start));
        }
        return list.toArray(new String[0]);
    }
}
