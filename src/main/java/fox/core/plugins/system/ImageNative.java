/*
 * Handles three image actions from the native bridge, adding a text watermark, compressing a file
 * and merging several images into one, each run on its own new thread so call returns at once.
 * Each worker parses the JSON param, resolves paths through the caller's FileAccessor, does the
 * work through BitmapUtil and reports by one callback, SUCCESS with a path or ERROR with a
 * message. Unknown actions get an error straight away.
 */
package fox.core.plugins.system;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.resource.FileAccessor;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;
import fox.core.util.WaterMarkCorner;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageNative implements INative {

	private static Logger logger = LoggerFactory.getLogger(ImageNative.class);

	@Override
	public void call(String action, String param, final ICallback callbackContext, final Cite cite) {
		try {
			if ("addWatermark".equalsIgnoreCase(action)) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						addWatermark(param, callbackContext, cite);
					}
				};
				thread.start();
			} else if ("compressImage".equalsIgnoreCase(action)) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						compress(param, callbackContext, cite);
					}
				};
				thread.start();
			} else if ("mergeImages".equalsIgnoreCase(action)) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						mergeImages(param, callbackContext, cite);
					}
				};
				thread.start();
			} else {
				callbackContext.callback(ICallback.ERROR, "unknown action");
			}
		} catch (Exception e) {
			callbackContext.callback(ICallback.ERROR, e.getMessage());
		}
	}

	private void addWatermark(String param, ICallback callbackContext, Cite cite) {
		try {
			JSONObject json = JsonHelper.parser(param);
			// watermarks is required: a missing array throws and ends as an ERROR callback; each
			// entry is read as a string.
			JSONArray jsonArray = json.getJSONArray("watermarks");
			int len = jsonArray.length();
			String[] watermarks = new String[len];
			for (int i = 0; i < len; i++) {
				watermarks[i] = jsonArray.getString(i);
			}
			// fontSize defaults to -1 when absent and is passed on unchanged.
			float fontSize = JsonHelper.getValueAsFloat(json, "fontSize", -1f);
			String path = JsonHelper.getValue(json, "path", "");
			if (path.length() == 0) {
				callbackContext.callback(ICallback.ERROR, "file not exist");
				return;
			}
			String absPath = cite.getFileAccessor().getWorkspaceFilePath(path);
			float x = JsonHelper.getValueAsFloat(json, "x", -1f);
			float y = JsonHelper.getValueAsFloat(json, "y", -1f);
			// -1 marks an unset coordinate; fall back to the named corner then
			if (x != -1f && y != -1f) {
				// Example: x 10 and y 20 place the text at that point; x 10 with y missing falls
				// to the corner named by position, TopLeft by default.
				BitmapUtil.addWatermark(absPath, watermarks, x, y, null, fontSize);
			} else {
				String position = JsonHelper.getValue(json, "position", "TopLeft");
				WaterMarkCorner corner = WaterMarkCorner.parser(position);
				BitmapUtil.addWatermark(absPath, watermarks, corner, null, fontSize);
			}
			// Reports the caller's relative path, not the resolved absolute one.
			callbackContext.callback(ICallback.SUCCESS, path);
		} catch (Exception e) {
			String msg = e.getMessage();
			logger.error(msg, e);
			callbackContext.callback(ICallback.ERROR, msg);
		}
	}

	private void mergeImages(String param, ICallback callbackContext, Cite cite) {
		try {
			JSONObject json = JsonHelper.parser(param);
			String[] srcPaths = JsonHelper.getValueAsStringArray(json, "srcPaths", new String[0]);
			if (srcPaths.length == 0) {
				callbackContext.callback(ICallback.ERROR, "source file not exist");
				return;
			}
			String targetPath = JsonHelper.getValue(json, "targetPath", null);
			if (targetPath == null || targetPath.length() == 0) {
				callbackContext.callback(ICallback.ERROR, "target file not exist");
				return;
			}
			FileAccessor fileAccessor = cite.getFileAccessor();
			// Source paths resolve against the workspace and the target against the root path, and
			// the target's parent directories are created before merging.
			for (int i = 0; i < srcPaths.length; i++) {
				srcPaths[i] = fileAccessor.getWorkspaceFilePath(srcPaths[i]);
			}
			targetPath = fileAccessor.getRootFilePath(targetPath);
			fileAccessor.mkdirs(new File(targetPath).getParentFile());
			BitmapUtil.mergeImages(srcPaths, targetPath, -1);
			// Unlike the inputs, the success result is the resolved target path.
			callbackContext.callback(ICallback.SUCCESS, targetPath);
		} catch (Exception e) {
			String msg = e.getMessage();
			logger.error(msg, e);
			callbackContext.callback(ICallback.ERROR, msg);
		}
	}

	private void compress(String param, ICallback callbackContext, Cite cite) {
		try {
			JSONObject json = JsonHelper.parser(param);
			String path = JsonHelper.getValue(json, "path", null);
			if (path == null || path.length() == 0) {
				callbackContext.callback(ICallback.ERROR, "file not exist");
				return;
			}
			// The file has to be a regular file; a directory or a missing file gets the same file
			// not exist error.
			File file = cite.getFileAccessor().getWorkspaceFile(path);
			if (!file.isFile()) {
				callbackContext.callback(ICallback.ERROR, "file not exist");
				return;
			}
			// maxSize is in kilobytes, as compressImage compares it to the length divided by 1024;
			// -1 leaves the file unchanged.
			int maxSize = JsonHelper.getValueAsInt(json, "maxSize", -1);
			String format = JsonHelper.getValue(json, "format", "jpeg");
			compressImage(file.getAbsolutePath(), maxSize, format);
			callbackContext.callback(ICallback.SUCCESS, file.getAbsolutePath());
		} catch (Exception e) {
			String msg = e.getMessage();
			logger.error(msg, e);
			callbackContext.callback(ICallback.ERROR, msg);
		}
	}

	private void compressImage(String path, int maxSize, String format) throws Exception {
		if (maxSize == -1) {
			return;
		}
		try {
			File file = new File(path);
			// Example: a 300 KB file with maxSize 200 gives 300 > 200 and is compressed; a 150 KB
			// file is left alone.
			if (file.length() / 1024d > maxSize) {
				BitmapUtil.compressImage(path, BitmapUtil.getCompressFormat(format), maxSize);
			}
		} catch (Exception e) {
			// Logged here and rethrown so compress still sends the ERROR callback.
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

}
