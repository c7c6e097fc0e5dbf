package fox.core.version;

import fox.ninetales.FXProgressContext;

import java.io.File;

/**
 * A unit of update work against a remote path. It describes how to check whether local content
 * matches the server and how to bring it up to date, with progress reported through the given
 * context.
 */
public interface IUpdateTask {

	/**
	 * Values of the "type" field read during resolve. ApkUpdateTask compares version files only
	 * when the type is DIRECTORY.
	 */
	public static final String DIRECTORY = "directory";
	public static final String FILE = "file";

	/**
	 * 获取服务器地址
	 * 
	 * @return
	 */
	public String getAddress();

	/**
	 * 设置服务器地址
	 * 
	 * @param address
	 */
	public void setAddress(String address);

	/**
	 * 获取远程路径
	 * 
	 * @return
	 */
	public String getRequestPath();

	/**
	 * 设置远程路径
	 * 
	 * @param path
	 */
	public void setRequestPath(String path);

	/**
	 * 获取本地存储文件
	 * 
	 * @return
	 */
	public File getSaveFile();

	/**
	 * 设置本地存储文件
	 * 
	 * @param saveFile
	 */
	public void setSaveFile(File saveFile);

	/**
	 * 获取请求超时时间
	 * 
	 * @return
	 */
	public int getTimeout();

	/**
	 * 设置请求超时时间
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout);

	/**
	 * <ul>
	 * <li>需要更新后重启，标识用</li>
	 * <li>如果不用更新后重启，请设置为false</li>
	 * </ul>
	 * 
	 * @return
	 */
	public boolean isUpdatedRestart();

	/**
	 * <ul>
	 * <li>需要更新后重启，标识用</li>
	 * <li>如果不用更新后重启，请设置为false</li>
	 * </ul>
	 * 
	 * @param updatedRestart
	 */
	public void setUpdatedRestart(boolean updatedRestart);

	/**
	 * 获取是否为必要更新，如果为false表示非必要的，那么如果出现更新问题了，<br>
	 * 那么可以跳过上一个文件的更新工作<br>
	 * 需要程序处理
	 * 
	 * @return
	 */
	public boolean getNecessary();

	/**
	 * 设置是否为必要更新，如果为false表示非必要的，那么如果出现更新问题了，<br>
	 * 那么可以跳过上一个文件的更新工作<br>
	 * 需要程序处理
	 * 
	 * @param necessary
	 */
	public void setNecessary(boolean necessary);

	/**
	 * 设置单个下载块大小
	 * 
	 * @param downloadUnitSize
	 */
	public void setDownloadUnitSize(long downloadUnitSize);

	/**
	 * 获取单个下载块大小
	 * 
	 * @return
	 */
	public long getDownloadUnitSize();

	/**
	 * 设置分批次下载的文件个数
	 * 
	 * @param downloadUnitCount
	 */
	public void setDownloadUnitCount(int downloadUnitCount);

	/**
	 * 获取分批次下载的文件个数
	 * 
	 * @return
	 */
	public int getDownloadUnitCount();

	/**
	 * 设置大文件界定标准
	 * 
	 * @param largeFileSize
	 */
	public void setLargeFileSize(long largeFileSize);

	/**
	 * 获取大文件界定标准
	 * 
	 * @return
	 */
	public long getLargeFileSize();

	/**
	 * 解析远程的资源
	 * 
	 * @return
	 */
	public UpdateStatus resolve();

	/**
	 * 检查是否需要更新
	 * 
	 * @return
	 */
	public UpdateStatus check();

	/**
	 * 更新
	 * 
	 * @return
	 */
	public UpdateStatus update(FXProgressContext processContext);

	/**
	 * 获取需要下载的个数
	 * 
	 * @return
	 */
	public int getNeedDownloadCount();

	/**
	 * 获取需要下载的文件的总大小(单位：字节)
	 * 
	 * @return
	 */
	public long getNeedDownloadSize();

	/**
	 * 获取远程的版本号
	 * 
	 * @return
	 */
	public String getRemoteVersion() throws Exception;

	/**
	 * 获取本地的版本号
	 * 
	 * @return
	 */
	public String getLocalVersion() throws Exception;

}
