/*
 * Stores string key-value pairs in a text file, one key = value per line, through a FileCache.
 * Every public method is synchronized and first calls load. load parses the file again only when
 * nothing is parsed yet or the cache reports a change, so outside edits to the file show up on the
 * next call. Mutating methods change the loaded map, then save rewrites the whole file in
 * insertion order. Blank lines and lines starting with # are skipped when reading, so they are
 * gone after the next save.
 */
package fox.core.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMap {


    private FileCache cache;
    /**
     * The charset name decodes lines in load and encodes them in save. An unsupported name raises
     * UnsupportedEncodingException, which is an IOException.
     */
    private String encoding;

    private Map<String, String> map;

    public FileMap(String path, String encoding) {
        this.cache = new FileCache(path);
        this.encoding = encoding;
    }

    public FileMap(File file, String encoding) {
        this(file.getAbsolutePath(), encoding);
    }


    private Map<String, String> load() throws IOException {
        // A missing file yields a fresh empty map that is not kept in map. put on a missing file
        // therefore starts from empty, and save then creates the file.
        if (!cache.exists()) {
            return new LinkedHashMap<>();
        }
        boolean flag = false;
        if (map == null) {
            flag = true;
        } else {
            flag = cache.isModified();
        }
        if (flag) {
            ByteArrayInputStream in = new ByteArrayInputStream(cache.read());
            Map<String, String> configMap = new LinkedHashMap<>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in, encoding));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.charAt(0) == '#') {
                        continue;
                    }
                    // Splits at the first =, so a=b=c gives key a and value b=c. Keys and values
                    // are trimmed, and a line without = is ignored. A repeated key keeps its last
                    // value at its first position.
                    int index = line.indexOf("=");
                    if (index != -1) {
                        final String key = line.substring(0, index).trim();
                        final String value = line.substring(index + 1).trim();
                        configMap.put(key, value);
                    }
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The parsed map replaces the old one only after the whole file has been read, so a
            // read failure leaves the previous map in place.
            map = configMap;
        }
        return map;
    }


    private void save(Map<String, String> newMap) throws IOException {
        // The map is swapped in before writing. If the write fails, the in-memory map already
        // holds the change but the file does not.
        this.map = newMap;
        try {
            StringBuilder sb = new StringBuilder();
            for (String key : map.keySet()) {
                String value = map.get(key);
                sb.append(key);
                sb.append(" = ");
                sb.append(value);
                // Each line is written as key = value with CRLF. load trims around =, so the added
                // spaces do not change values when read back.
                sb.append("\r\n");
            }

            cache.write(sb.toString().getBytes(encoding));
        } catch (Exception e) {
            throw e;
        }
    }


    public synchronized String get(String key) throws IOException {
        Map<String, String> map = load();
        return map.get(key);
    }

    public synchronized Map<String, String> getAll() throws IOException {
        // Returns a copy, so changes to the result do not reach the stored map.
        Map<String, String> resMap = new HashMap<>();
        resMap.putAll(load());
        return resMap;
    }

    public synchronized void put(String key, String value) throws IOException {
        Map<String, String> map = load();
        map.put(key, value);
        save(map);
    }

    public synchronized void putAll(Map<String, String> newMap) throws IOException {
        Map<String, String> map = load();
        map.putAll(newMap);
        save(map);
    }

    public synchronized String remove(String key) throws IOException {
        Map<String, String> map = load();
        boolean isExists = map.containsKey(key);
        String value = map.remove(key);
        // Saves only when the key was present, so removing an absent key does not rewrite the
        // file.
        if (isExists) {
            save(map);
        }
        return value;
    }

    public synchronized void clear() throws IOException {
        Map<String, String> map = load();
        map.clear();
        save(map);
    }

    public synchronized boolean containsKey(String key) throws IOException {
        Map<String, String> map = load();
        return map.containsKey(key);
    }

    public synchronized boolean containsValue(String value) throws IOException {
        Map<String, String> map = load();
        return map.containsValue(value);
    }

    public synchronized Set<String> keySet() throws IOException {
        Map<String, String> map = load();
        // This is the key set of the loaded map, not a copy. Removing through it changes the
        // in-memory map without saving.
        return map.keySet();
    }

    public synchronized JSONObject toJson() throws IOException, JSONException {
        Map<String, String> map = load();
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            json.put(key, map.get(key));
        }
        return json;
    }


}
