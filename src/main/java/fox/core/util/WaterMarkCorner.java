/*
 * Lists the four watermark corners and maps a name to one, ignoring case and surrounding spaces.
 * For example, " bottomright " gives BottomRight.
 */
package fox.core.util;

/**
 * 水印位置
 */
public enum WaterMarkCorner {
    TopLeft, TopRight, BottomRight, BottomLeft;

    /**
     * 按名称(不区分大小写)解析水印位置, 未知名称返回null(由BitmapUtil取默认位置)
     */
    public static WaterMarkCorner parser(String name) {
        if (name == null) {
            return null;
        }
        name = name.trim();
        for (WaterMarkCorner corner : values()) {
            if (corner.name().equalsIgnoreCase(name)) {
                return corner;
            }
        }
        return null;
    }
}
