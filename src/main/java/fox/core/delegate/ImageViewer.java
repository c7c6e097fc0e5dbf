package fox.core.delegate;

import fox.core.ICallback;

import java.util.List;

/**
 * currentIndex picks which entry of imageItems is shown first.
 */
public interface ImageViewer {

    /**
     * 打开图片预览
     *
     * @param imageItems    所有图片源
     * @param currentIndex  当前进入的图片索引
     * @param withClickView 是否显示点击进入动画
     */
    void open(List<ImageItem> imageItems, int currentIndex, boolean withClickView, ICallback iCallback);
}
