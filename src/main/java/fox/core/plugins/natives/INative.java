package fox.core.plugins.natives;

import fox.core.Cite;
import fox.core.ICallback;

/**
 * Implementations report through the callback. NativeManager turns thrown exceptions into ERROR
 * callbacks.
 */
public interface INative{
	/**
	 * 如果是异步操作，需要在回调函数中标识，表明当前回调是异步调用
	 * 
	 * @param action Native方法
	 * @param param 参数
	 * @param callback 回调
	 * @param cite 引用
	 */
	public void call(String action, String param, ICallback callback, Cite cite);
}
