/*
 * Holds one image preview entry as three public mutable fields, all set by the constructor.
 */
package fox.core.delegate;

/**
 * 图片预览项
 */
public class ImageItem {
    /** 图片绝对路径 */
    public String path;
    /** 图片说明文字 */
    public String name;
    /** 时间 */
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
