package fox.core.delegate;

import androidx.annotation.StyleRes;

import fox.core.ICallback;
import fox.ninetales.FXInterface;

/**
 * Chainable options for a file picker. Every with-method returns a FilePicker, and start launches
 * the picker and reports the result through callback.
 */
public interface FilePicker {
    /**
     * 标题
     *
     * @param title
     * @return
     */
    FilePicker withTitle(String title);

    /**
     * 主题
     *
     * @param theme
     * @return
     */
    FilePicker withTheme(@StyleRes int theme);

    /**
     * 标题样式
     *
     * @param titleStyle
     * @return
     */
    FilePicker withTitleStyle(@StyleRes int titleStyle);

    /**
     * 背景
     *
     * @param backgroundColor
     * @return
     */
    FilePicker withBackgroundColor(String backgroundColor);

    /**
     * 返回按钮
     *
     * @param backIcon
     * @return
     */
    FilePicker withBackIcon(int backIcon);

    /**
     * 多选
     *
     * @param mutilyMode
     * @return
     */
    FilePicker withMutilyMode(boolean mutilyMode);

    /**
     * 显示文本
     *
     * @param addText
     * @return
     */
    FilePicker withAddText(String addText);

    /**
     * 图标样式
     *
     * @param iconStyle
     * @return
     */
    FilePicker withIconStyle(int iconStyle);

    /**
     * 文件过滤器
     *
     * @param fileFilter
     * @return
     */
    FilePicker withFileFilter(String[] fileFilter);

    /**
     * 文件Path不存在时显示
     *
     * @param notFoundBooks
     * @return
     */
    FilePicker withNotFoundBooks(String notFoundBooks);


    /**
     * 最大选择数量
     *
     * @param maxNum
     * @return
     */
    FilePicker withMaxNum(int maxNum);

    /**
     * 初始路径
     *
     * @param startPath
     * @return
     */
    FilePicker withStartPath(String startPath);

    /**
     * 选择文件夹
     *
     * @param chooseMode
     * @return
     */
    FilePicker withChooseMode(boolean chooseMode);

    /**
     * 文件过滤正负
     *
     * @param isGreater
     * @return
     */
    FilePicker withIsGreater(boolean isGreater);

    /**
     * 过滤文件大小
     *
     * @param fileSize
     * @return
     */
    FilePicker withFileSize(long fileSize);

    /**
     * 开始
     * @param context
     * @param callback
     */
    void start(FXInterface context, ICallback callback);
}
