/*
 * Loading overlay that LoadingDialog shows with open and hides with close.
 */
package fox.core.delegate;

public interface Cover {

    //显示遮罩
    void open();

    //关闭遮罩
    void close();
}
