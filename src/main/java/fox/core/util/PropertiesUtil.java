/*
 * Parses line-based key=value text into a map that keeps the order in which keys first appear.
 */
package fox.core.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertiesUtil {

    /**
     * 读取 key=value 格式的内容('#'开头为注释), 不关闭输入流
     */
    public static Map<String, String> load(InputStream in, String encoding) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Lines are trimmed first, so indented '#' lines are also comments.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // Splits at the first '=', so "a = b=c" gives key "a" and value "b=c". Lines without
            // '=' are dropped, and a repeated key keeps its last value.
            int index = line.indexOf('=');
            if (index != -1) {
                String key = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();
                map.put(key, value);
            }
        }
        return map;
    }
}
