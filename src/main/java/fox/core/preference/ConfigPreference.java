/*
 * Keeps settings as two-level maps (mark, then key, then value): a base set read from one file and
 * a custom set read from a second file, where custom values override base ones on lookup. Every
 * put, get and flush first calls init, which clears both maps and reloads both files under the
 * mutex until a load succeeds or a put marks the store loaded. Typed getters fetch a raw value or
 * the default and convert it through ObjectCovert. Typed putters change only the custom map, which
 * flush writes back to its file as "mark/key = value" lines.
 */
package fox.core.preference;

import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileUtils;
import fox.core.util.ObjectCovert;
import fox.ninetales.FXPlatform;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件
 *
 */
public class ConfigPreference {
	private static Logger logger = LoggerFactory.getLogger(ConfigPreference.class);

	/**
	 * 互斥体
	 */
	private volatile Object mutex = new Object();

	/**
	 * 编码
	 */
	private String encoding = "UTF-8";
	/**
	 * 配置集合
	 */
	private Map<String, Map<String, Object>> configProperties = new LinkedHashMap<>();
	/**
	 * 个性化配置集合
	 */
	private Map<String, Map<String, Object>> customConfigProperties = new LinkedHashMap<>();

	/**
	 * 配置文件名称
	 */
	private String configFile;
	/**
	 * 个性化配置文件名称
	 */
	private String customConfigFile;
	
	/**
	 * 是否初始化
	 */
	private boolean initialized = false;

	/**
	 * Both file names come from Android string resources through the platform's main activity, so
	 * that activity must be available when getInstance first runs.
	 */
	private ConfigPreference() {
		Resources res = FXPlatform.getInstance().getMainActivity().getResources();

		this.encoding = "UTF-8";
		this.configFile = res.getString(R.string.fox_core_configuration_file);
		this.customConfigFile = res.getString(R.string.fox_core_configuration_custom_file);
	}

	private static ConfigPreference instance;

	/**
	 * 实例
	 * 
	 * @return 实例
	 */
	public static synchronized ConfigPreference getInstance() {
		// The synchronized method makes every caller share one lazily created instance.
		if (instance == null) {
			instance = new ConfigPreference();
		}

		return instance;
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Skips the lock once a load has succeeded or a put has set the flag.
		if (initialized) {
			return;
		}

		FileUtils fileUtils = FileUtils.get();

		synchronized (mutex) {
			// 其它线程已完成加载(或已放置个性化配置)时不再重新加载
			if (initialized) {
				return;
			}
			try {
				File file = fileUtils.getRootFile(configFile);
				// Clearing before each load keeps entries from an earlier load from surviving a
				// reload.
				configProperties.clear();
				boolean flag = loadConfigFile(file, configProperties);
				
				file = fileUtils.getRootFile(customConfigFile);
				customConfigProperties.clear();
				boolean customFlag = loadConfigFile(file, customConfigProperties);
				
				// Stays false only when neither file loads, so each later call retries both files
				// and clears the maps again. Example: base file present and custom file absent
				// gives true.
				initialized = flag || customFlag;
			} catch (Exception e) {
				// An exception here leaves initialized unchanged, so the next call tries again.
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 重置
	 */
	public void reset() {
		// Maps are not cleared here; the next init clears and reloads them, which discards custom
		// values not yet flushed.
		initialized = false;
	}

	/**
	 * Trims surrounding whitespace, then strips leading and trailing carriage returns and line
	 * feeds, one loop each; an all-blank line becomes empty and is skipped by the caller.
	 */
	private String formatLine(String line) {
		line = line.trim();

		int len;

		len = line.length();
		while (len > 0 && line.endsWith("\r")) {
			line = line.substring(0, len - 1);

			len = line.length();
		}

		len = line.length();
		while (len > 0 && line.startsWith("\r")) {
			line = line.substring(1, len);

			len = line.length();
		}

		len = line.length();
		while (len > 0 && line.endsWith("\n")) {
			line = line.substring(0, len - 1);

			len = line.length();
		}

		len = line.length();
		while (len > 0 && line.startsWith("\n")) {
			line = line.substring(1, len);

			len = line.length();
		}

		return line;
	}

	/**
	 * 加载配置文件
	 * 
	 * @param file 配置文件
	 * @param configMap 配置集合
	 * @return 加载成功返回true
	 */
	private boolean loadConfigFile(File file, Map<String, Map<String, Object>> configMap) {
		long s = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			logger.debug("开始加载配置文件[" + file.getName() + "]");
		}

		InputStream in = null;
		try {
			// Returning inside the try still runs the finally, which logs the duration; the stream
			// is null there, so nothing is closed.
			if(!file.exists()){
				logger.warn("配置文件[" + file.getName() + "]不存在");
				
				return false;
			}
			
			in = new FileInputStream(file);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
			String line;

			while ((line = reader.readLine()) != null) {
				line = formatLine(line);

				if (line.length() == 0) {
					continue;
				}

				// A '#' as the first character after trimming marks a comment line.
				if (line.charAt(0) == '#') {
					continue;
				}

				// Splits at the first '=' and then at the first '/' before it, so "app/title =
				// x=y" gives mark "app", key "title", value "x=y", and "a/b/c = 1" gives key
				// "b/c". Lines lacking either separator are ignored without a warning.
				int index = line.indexOf("=");
				if (index != -1) {
					String prePart = line.substring(0, index).trim();
					String postPart = line.substring(index + 1).trim();

					index = prePart.indexOf("/");
					if (index != -1) {
						String mark = prePart.substring(0, index).trim();
						String key = prePart.substring(index + 1).trim();

						// Values from the file are stored as strings; the typed getters convert
						// them on read.
						String value = postPart.trim();
						// Groups are created on first use in file order; a repeated mark/key later
						// in the file overwrites the earlier value.
						Map<String, Object> subConfigMap = configMap.get(mark);
						if (subConfigMap == null) {
							subConfigMap = new LinkedHashMap<>();
							configMap.put(mark, subConfigMap);
						}

						subConfigMap.put(key, value);
					}
				}
			}

			// True even if no line matched the format, as long as the whole file was read.
			return true;
		} catch(Exception e){
			// Entries added before the error stay in the map, yet the method returns false.
			logger.error("解析配置文件[" + file.getName() + "]错误", e);
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}

			long t = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("完成加载配置文件[" + file.getName() + "],耗时" + (t - s) + "毫秒");
			}
		}
		
		return false;
	}

	/**
	 * 保存配置文件
	 * 
	 * @param file 配置文件
	 * @param configMap 配置集合
	 */
	private void saveConfigFile(File file, Map<String, Map<String, Object>> configMap) {
		long s = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			logger.debug("开始保存配置文件[" + file.getName() + "]");
		}

		// A null map writes nothing, so the existing file keeps its content.
		if (configMap == null) {
			logger.warn("配置数据为空");

			return;
		}

		StringBuilder content = new StringBuilder();

		// Each entry becomes one "mark/key = value" line ending in CRLF, in insertion order;
		// loadConfigFile reads this back, as trimming removes the spaces around '='.
		for (String mark : configMap.keySet()) {
			Map<String, Object> subConfigMap = configMap.get(mark);
			for (String key : subConfigMap.keySet()) {
				Object obj = subConfigMap.get(key);
				try {
					String value = ObjectCovert.objectToStr(obj);

					content.append(mark);
					content.append("/");
					content.append(key);
					content.append(" = ");
					content.append(value);
					content.append("\r\n");
				} catch (Exception e) {
					// An entry whose value fails conversion is logged and left out; the rest are
					// still written.
					logger.warn(e.getMessage(), e);
				}
			}
		}

		OutputStream out = null;
		try {
			// Encoding happens before the file is opened, so an encoding failure leaves the file
			// untouched rather than truncated.
			byte[] bytes = content.toString().getBytes(encoding);

			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			// Errors are logged and not rethrown, so flush gives callers no sign that the write
			// failed.
			logger.error(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		long t = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("完成保存配置文件[" + file.getName() + "],耗时" + (t - s) + "毫秒");
		}
	}

	/**
	 * 放置个性化配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	protected void put(String mark, String key, Object value) {
		// Loading first merges the new value into the custom values already on disk rather than
		// into an empty map.
		init();
		
		synchronized (mutex) {
			Map<String, Object> subConfigProperties = customConfigProperties.get(mark);
			if (subConfigProperties == null) {
				subConfigProperties = new LinkedHashMap<>();
				customConfigProperties.put(mark, subConfigProperties);
			}

			// The typed object is stored as given until flush converts it to text; a null value is
			// kept but get treats it as absent and falls back to the base file.
			subConfigProperties.put(key, value);
			// 已有个性化配置：未找到配置文件时也不再重新加载（否则会清掉刚放置的值）
			initialized = true;
		}
	}

	/**
	 * 放置布尔配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	public void putBoolean(String mark, String key, Boolean value) {
		// Each typed put only fixes the parameter type and delegates to put, so nothing reaches
		// disk until flush.
		put(mark, key, value);
	}

	/**
	 * 放置浮点数配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	public void putDouble(String mark, String key, Double value) {
		put(mark, key, value);
	}

	/**
	 * 放置浮点数配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	public void putFloat(String mark, String key, Float value) {
		put(mark, key, value);
	}

	/**
	 * 放置整型配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	public void putInt(String mark, String key, Integer value) {
		put(mark, key, value);
	}

	/**
	 * 放置长整型配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	public void putLong(String mark, String key, Long value) {
		put(mark, key, value);
	}

	/**
	 * 放置字符串配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param value 配置项值
	 */
	public void putString(String mark, String key, String value) {
		put(mark, key, value);
	}

	/**
	 * 获取配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 配置项key
	 * @param defaultValue 默认值
	 * @return 配置项值，如找到返回配置值，否则返回默认值
	 */
	protected Object get(String mark, String key, Object defaultValue) {
		// Lookup order is custom, then base, then default. Example: base "ui/size = 3" and custom
		// ui/size 5 return 5; without the custom entry the string "3" is returned.
		init();
		
		Object value = null;

		synchronized (mutex) {
			Map<String, Object> subConfigProperties = customConfigProperties.get(mark);
			if (subConfigProperties != null) {
				value = subConfigProperties.get(key);
			}

			if (value == null) {
				subConfigProperties = configProperties.get(mark);
				if (subConfigProperties != null) {
					value = subConfigProperties.get(key);
				}
			}
		}

		// A null default leaves the result null, which the typed getters pass to ObjectCovert.
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * 获取布尔配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 配置项值
	 */
	public Boolean getBoolean(String mark, String key, Boolean defaultValue) {
		// The value may be a file string, an object from a put, or the default; any conversion
		// failure becomes an unchecked RuntimeException, as in every typed getter.
		Object value = get(mark, key, defaultValue);

		Boolean res = null;
		try {
			res = (Boolean) ObjectCovert.convert(value, Boolean.class);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return res;
	}

	/**
	 * 获取浮点数配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 配置项值
	 */
	public Double getDouble(String mark, String key, Double defaultValue) {
		Object value = get(mark, key, defaultValue);

		Double res = null;
		try {
			res = (Double) ObjectCovert.convert(value, Double.class);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return res;
	}

	/**
	 * 获取浮点数配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 配置项值
	 */
	public Float getFloat(String mark, String key, Float defaultValue) {
		Object value = get(mark, key, defaultValue);

		Float res = null;
		try {
			res = (Float) ObjectCovert.convert(value, Float.class);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return res;
	}

	/**
	 * 获取整型配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 配置项值
	 */
	public Integer getInt(String mark, String key, Integer defaultValue) {
		Object value = get(mark, key, defaultValue);

		Integer res = null;
		try {
			res = (Integer) ObjectCovert.convert(value, Integer.class);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return res;
	}

	/**
	 * 获取长整型配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 配置项值
	 */
	public Long getLong(String mark, String key, Long defaultValue) {
		Object value = get(mark, key, defaultValue);

		Long res = null;
		try {
			res = (Long) ObjectCovert.convert(value, Long.class);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return res;
	}

	/**
	 * 获取字符串配置项值
	 * 
	 * @param mark 配置项标识
	 * @param key 键
	 * @param defaultValue 默认值
	 * @return 配置项值
	 */
	public String getString(String mark, String key, String defaultValue) {
		Object value = get(mark, key, defaultValue);

		String res = null;
		try {
			res = (String) ObjectCovert.convert(value, String.class);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return res;
	}

	/**
	 * 配置项刷新到磁盘
	 */
	public void flush() {
		// Loading first keeps a flush on a fresh or reset store from saving an empty custom map
		// over the file; the base file is never written.
		init();
		
		FileUtils fileUtils = FileUtils.get();

		synchronized (mutex) {
			try {
				// Saving under the mutex keeps puts from changing the map while it is serialized.
				saveConfigFile(fileUtils.getRootFile(customConfigFile), customConfigProperties);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
