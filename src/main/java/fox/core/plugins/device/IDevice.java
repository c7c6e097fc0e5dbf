package fox.core.plugins.device;

import fox.core.Cite;
import fox.core.ICallback;

/**
 * Implementations resolve a device property per action and report it through the callback.
 */
public interface IDevice {
	/**
	 * 获取对应action的设备属性
	 * @param action 操作方法
	 * @param param 参数，支持json或string
	 * @param data 返回保存到指定的data，如果为空则不回写
	 * @param callback 回调
	 * @param cite 引用
	 */
	void call(String action, String param, String data, ICallback callback, Cite cite);
}
