package fox.core.delegate;

import android.content.Context;

import fox.core.ICallback;

import org.json.JSONObject;

/**
 * Options arrive in params, and the outcome is reported through callback.
 */
public interface FileReader {
    /**
     * 打开文件
     * @param context
     * @param filePath
     * @param params
     * @param callback
     */
    void open(Context context, String filePath, JSONObject params, ICallback callback);
}
