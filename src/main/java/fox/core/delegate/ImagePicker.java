package fox.core.delegate;

import fox.core.ICallback;

import java.util.ArrayList;

/**
 * Image chooser. number and multiMode shape the selection, and the result is reported through
 * callback.
 */
public interface ImagePicker {

    public static final String NOTIFICATION_IMAGE_UPDATE = "notification_image_update";
    public static final String NOTIFICATION_IMAGE_INSTANTIATE = "notification_image_instantiate";

    /**
     * 打开图片选择器
     * @param showCamera
     * @param number
     * @param multiMode 是否多选
     * @param sourcePathList
     * @param callback
     */
    void open(boolean showCamera, int number, boolean multiMode, ArrayList<String> sourcePathList, ICallback callback);
}
