/*
 * Exposes file operations to JavaScript through @JavascriptInterface methods that delegate to the
 * FileAccessor from getFileAccessor() and report results as JsonResult-wrapped objects through the
 * inherited success, error or callback methods. Most path-based operations first ask the accessor
 * whether a path needs external-storage permission; if so, the real work runs inside the
 * permission callback, otherwise it runs at once, and both branches repeat the same body. Picker
 * and viewer methods load FilePicker, ImagePicker or ImageViewer adapters from AdapterManager and
 * turn their ICallback results into JSON. openImageViewer listens on a NotificationManager subject
 * while the viewer is open, and reloadImageViewer posts update notifications on that same subject.
 */
package fox.core.plugins.file;

import android.os.Environment;

import fox.core.AProxy;
import fox.core.ICallback;
import fox.core.delegate.FilePicker;
import fox.core.delegate.ImageItem;
import fox.core.delegate.ImagePicker;
import fox.core.delegate.ImageViewer;
import fox.core.resource.FileAccessor;
import fox.core.resource.FileUtils;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.StringUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPluginResult;
import fox.ninetales.adapter.AdapterManager;
import fox.ninetales.engine.JavascriptInterface;
import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.ISubject;
import fox.ninetales.notification.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// 文件访问
//
public class FileProxy extends AProxy {
	/**
	 * Logs each caught exception with its stack trace before the exception message is sent back to
	 * JavaScript.
	 */
	private static Logger logger = LoggerFactory.getLogger(FileProxy.class);

	//
	// 选择打开文件。如果路径在外部存储，将尝试对其赋权，成功后再进行操作
	//
	@JavascriptInterface
	public void openFile(final String path) {
		// 异步回到结果给JS
		isAsync();
		
		// The accessor is held in a final local so the anonymous permission callback can capture
		// it; the path-based methods below repeat this pattern.
		final FileAccessor fileAccessor = getFileAccessor();
		// When the path needs external-storage permission, the open happens only after the grant
		// arrives in the callback; a refused grant reports ERROR with an empty message and empty
		// data.
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
						fileAccessor.openFile(path);
						// The SUCCESS result carries no data; it only signals that openFile
						// returned.
						JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
						success(json);
					} else {
						// 不能赋权
						JSONObject json = JsonResult.wrap(ICallback.ERROR, "", "");
						error(json);
					}
				}				
			});
		} else {
			// 不需要操作权限直接操作
			fileAccessor.openFile(path);
			JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
			// Without a permission request, the result goes out through callback with an explicit
			// SUCCESS status instead of through success(json).
			callback(FXPluginResult.Status.SUCCESS, json);
		}
	}
	
	//
	// 获取workspace下绝对路径
	//
    @JavascriptInterface
    public String getAbsolutePath(String path) {
        // 异步回到结果给JS
        isAsync();

        // Resolves path against the workspace through the accessor and hands the string straight
        // back as the return value, not through success.
        return getFileAccessor().getWorkspaceFilePath(path);
    }
    
	//
	// 获取文件内容
	//
	@JavascriptInterface
	public void getContentAsString(final String path, final String encoding) {
		// On success the data field holds the file text decoded with encoding; an IOException
		// becomes ERROR carrying its message.
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
				        try {
							String res = fileAccessor.getContentAsString(path, encoding);
							JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", res);
							success(json);
						} catch (IOException e) {
							String msg = e.getMessage();
							logger.error(msg, e);
							JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
							error(json);							
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						// Qualified with FileProxy.this because inside the anonymous ICallback the
						// name callback resolves only to its own callback(int, Object), which
						// hides the proxy's overload. The permission code is forwarded as it is,
						// not replaced by ERROR, and a null obj becomes an empty message.
						FileProxy.this.callback(FXPluginResult.Status.ERROR, json);
					}
				}				
			});
		} else {
			// 不需要操作权限直接操作
	        try {
				String res = fileAccessor.getContentAsString(path, encoding);
				JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", res);
				success(json);
			} catch (IOException e) {
				String msg = e.getMessage();
				logger.error(msg, e);
				JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);							
			}
		}
	}

	//
	// 获取文件内容
	//
	@JavascriptInterface
	public void getContentAsBase64(final String path) {
		// Same flow as getContentAsString, but the result data is the file content as a Base64
		// string and no encoding is taken.
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
				        try {
							String res = fileAccessor.getContentAsBase64(path);
							JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", res);
							success(json);
						} catch (IOException e) {
							String msg = e.getMessage();
							logger.error(msg, e);
							JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
							error(json);							
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 不需要操作权限直接操作
	        try {
				String res = fileAccessor.getContentAsBase64(path);
				JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", res);
				success(json);
			} catch (IOException e) {
				String msg = e.getMessage();
				logger.error(msg, e);
				JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);							
			}
		}
	}

	//
	// 设置文件内容
	//
	@JavascriptInterface
	public void setContentAsString(final String path, final String content, final String encoding) {
		// The path is resolved to a workspace File before writing, and the SUCCESS result carries
		// no data.
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
				        try {
							File file = fileAccessor.getWorkspaceFile(path);
							fileAccessor.setContentAsString(file, content, encoding);
							JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
							success(json);
						} catch (IOException e) {
							String msg = e.getMessage();
							logger.error(msg, e);
							JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
							error(json);							
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 不需要操作权限直接操作
	        try {
				File file = fileAccessor.getWorkspaceFile(path);
				fileAccessor.setContentAsString(file, content, encoding);
				JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
				success(json);
			} catch (IOException e) {
				String msg = e.getMessage();
				logger.error(msg, e);
				JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);							
			}
		}
	}

	//
	// 设置文件内容
	//
	@JavascriptInterface
	public void setContentAsBase64(final String path, final String content) {
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
				        try {
							File file = fileAccessor.getWorkspaceFile(path);
							String absolutePath = file.getAbsolutePath();
							fileAccessor.setContentAsBase64(absolutePath, content);
							// Unlike the string variant, the written file's absolute path is
							// returned as the result data, so the caller receives the resolved
							// location.
							JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", absolutePath);
							success(json);
						} catch (IOException e) {
							String msg = e.getMessage();
							logger.error(msg, e);
							JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
							error(json);							
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 不需要操作权限直接操作
	        try {
				File file = fileAccessor.getWorkspaceFile(path);
				String absolutePath = file.getAbsolutePath();
				fileAccessor.setContentAsBase64(absolutePath, content);
				JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", absolutePath);
				success(json);
			} catch (IOException e) {
				String msg = e.getMessage();
				logger.error(msg, e);
				JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);							
			}
		}
	}

	//
	// 判断文件是否存在
	//
	@JavascriptInterface
	public boolean exists(final String path) {
        // These four queries return synchronously and neither check nor request external-storage
        // permission, unlike the operations around them.
        return getFileAccessor().exists(path);
	}

	//
	// 判断是否目录
	//
	@JavascriptInterface
	public boolean isDirectory(final String path) {
        return getFileAccessor().isDirectory(path);
	}

	//
	// 判断是否文件
	//
	@JavascriptInterface
	public boolean isFile(final String path) {
        return getFileAccessor().isFile(path);
	}

	//
	// 返回文件长度
	//
	@JavascriptInterface
	public long length(final String path) {
        return getFileAccessor().length(path);
	}
	
	//
	// 删除文件
	//
	@JavascriptInterface
	public void delete(final String path) {
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
						boolean res = fileAccessor.delete(path);
						// SUCCESS only means the call ran; the data field holds whatever boolean
						// the accessor's delete returned, so it can be false.
						JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", res);
						success(json);
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 不需要操作权限直接操作
			boolean res = fileAccessor.delete(path);
			JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", res);
			success(json);
		}
	}
	
	//
	// 列出文件
	//
	@JavascriptInterface
	public void list(final String path) {
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(path)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作			            
			            JSONArray jsonArray = new JSONArray();
	            		File[] files = fileAccessor.listFiles(path);
			            // A null array from listFiles is treated as empty, so the result is
			            // SUCCESS with [], and each entry otherwise is an absolute path.
			            if (files != null) {
			            	for (int i=0; i<files.length; i++) {
			            		jsonArray.put(files[i].getAbsolutePath());
			            	}
			            }
			            JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", jsonArray);
						success(json);			            			            
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
            JSONArray jsonArray = new JSONArray();
    		File[] files = fileAccessor.listFiles(path);
            // Same listing as the granted branch, run immediately.
            if (files != null) {
            	for (int i=0; i<files.length; i++) {
            		jsonArray.put(files[i].getAbsolutePath());
            	}
            }
            JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", jsonArray);
			success(json);			            			            
		}
	}

	//
	// 拷贝文件
	//
	@JavascriptInterface
	public void copy(final String srcPath, final String targetPath) {
		final FileAccessor fileAccessor = getFileAccessor();
		// Permission is requested if either path needs it, since a copy reads one location and
		// writes the other.
		if (fileAccessor.needApplyExtStoragePermission(srcPath)
				|| fileAccessor.needApplyExtStoragePermission(targetPath)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
						try {
							File srcFile = fileAccessor.getWorkspaceFile(srcPath);
							File targetFile = fileAccessor.getWorkspaceFile(targetPath);
	                        fileAccessor.copy(srcFile, targetFile);
		                    JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
		    				success(json);				                                
						} catch (Exception e) {
							// Any Exception, not only IOException, is turned into an ERROR result
							// carrying its message.
							String msg = e.getMessage();
							logger.error(msg, e);
		                    JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
		    				error(json);				                        
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 文件在应用内部，进行拷贝操作
			try {
				File srcFile = fileAccessor.getWorkspaceFile(srcPath);
				File targetFile = fileAccessor.getWorkspaceFile(targetPath);
                fileAccessor.copy(srcFile, targetFile);
                JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
				success(json);				                                
			} catch (Exception e) {
				String msg = e.getMessage();
				logger.error(msg, e);
                JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);				                        
			}
		}
	}

	//
	// 移动文件
	//
	@JavascriptInterface
	public void move(final String srcPath, final String targetPath) {
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(srcPath)
				|| fileAccessor.needApplyExtStoragePermission(targetPath)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
						try {
							File srcFile = fileAccessor.getWorkspaceFile(srcPath);
							File targetFile = fileAccessor.getWorkspaceFile(targetPath);
							// A move is a copy followed by deleting the source: the delete runs
							// only if copy returned without throwing, and its outcome is not
							// inspected before SUCCESS is sent.
							fileAccessor.copy(srcFile, targetFile);
							FileUtils.get().deleteFile(srcFile);
		                    JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
		    				success(json);				                                
						} catch (Exception e) {
							String msg = e.getMessage();
							logger.error(msg, e);
		                    JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
		    				error(json);				                        
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 文件在应用内部，进行移动操作
			try {
				File srcFile = fileAccessor.getWorkspaceFile(srcPath);
				File targetFile = fileAccessor.getWorkspaceFile(targetPath);
				fileAccessor.copy(srcFile, targetFile);
				FileUtils.get().deleteFile(srcFile);
                JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", "");
				success(json);				                                
			} catch (Exception e) {
				String msg = e.getMessage();
				logger.error(msg, e);
                JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);				                        
			}
		}
	}

	//
	// 选择文件
	//
	@JavascriptInterface
	public void choose(final String path, final String params) {
    	// Storage permission is requested first; the picker is configured and started only from
    	// onPermissionGranted.
    	PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] requestPermissions) {
        		try {
                	AdapterManager adapterManager = AdapterManager.getInstance();
                	// loadAdapter's result is cast to FilePicker, and a failed load or cast is
                	// caught below and reported as ERROR.
                	FilePicker filePicker = (FilePicker) adapterManager.loadAdapter(FileProxy.this, FilePicker.class);
                		
            		// A null path throws here inside the try, so it surfaces as an ERROR result
            		// instead of escaping the permission callback.
            		if (path.length() > 0) {
            			filePicker.withStartPath(path);
            		}
            		
                	JSONObject jsonParams = JsonHelper.parser(params);
                	
                	// filter, fileSize, greater, multiMode, title, selectMode, maxNum
                	
                	// 文件类型
    				String[] filter = JsonHelper.getValueAsStringArray(jsonParams, "filter", new String[] {});
                	if (filter.length > 0) {
                		filePicker.withFileFilter(filter);
                	}
                	
                	// 标题
    				String title = JsonHelper.getValue(jsonParams, "title", "文件选择");
                	if (title != null) {
                		filePicker.withTitle(title);
                	}
                	
    				// 选择模式（file-按文件选择或folder-按目录选择）
    				String selectMode = JsonHelper.getValue(jsonParams, "selectMode", "file");
                	// Any selectMode other than exactly "file", for example "folder" or a
                	// misspelling, puts the picker in directory mode.
                	if ("file".equals(selectMode)) {
                		filePicker.withChooseMode(true);
                	} else {
                		filePicker.withChooseMode(false);
                	}
                	
                	// fileSize
    				long fileSize = JsonHelper.getValueAsLong(jsonParams, "fileSize", -1l);
                	// -1 means absent, so withFileSize is called only when the caller supplies a
                	// size, and a caller cannot pass -1 as a real value.
                	if (fileSize != -1l) {
                		filePicker.withFileSize(fileSize);
                	}

                	// greater
    				boolean greater = JsonHelper.getValueAsBoolean(jsonParams, "greater", true);
                	// greater and multiMode are applied on every call, each defaulting to true
                	// when missing.
                	filePicker.withIsGreater(greater);

                	// multiMode
    				boolean multiMode = JsonHelper.getValueAsBoolean(jsonParams, "multiMode", true);
                	filePicker.withMutilyMode(multiMode);
                	
                	// maxNum
    				int maxNum = JsonHelper.getValueAsInt(jsonParams, "maxNum", -1);
                	// Same -1 sentinel as fileSize: withMaxNum is called only when maxNum is
                	// present.
                	if (maxNum != -1) {
                		filePicker.withMaxNum(maxNum);
                	}

                	// Start file picker
                	FXInterface fxInterface = getFxInterface();
                	filePicker.start(fxInterface, new ICallback() {
						@Override
						public void callback(int code, Object obj) {
							// File selected
							if (code == ICallback.SUCCESS) {
								// The result shape follows selectMode: in file mode obj is cast to
								// List<String> and returned as a JSON array of paths, otherwise
								// obj is a single String path returned as is.
								if ("file".equals(selectMode)) {
					                List<String> files = (List<String>) obj;
					                JSONArray jsonArray = new JSONArray();
					                int len = files.size();
					                for (int i=0; i<len; i++) {
					                	jsonArray.put(files.get(i));
					                }
					                JSONObject json = JsonResult.wrap(code, "", jsonArray);
									success(json);
								} else {
									String file = (String) obj;
									JSONObject json = JsonResult.wrap(code, "", file);
									success(json);
								}
							} else { // 发生异常
								// On failure the picker's own code and obj are forwarded as code
								// and data, with an empty message.
								JSONObject json = JsonResult.wrap(code, "", obj);
								error(json);
							}
						}
                	});
                } catch (Exception e) {
                	String msg = e.getMessage();
                	logger.error(msg, e);
                    JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
                    error(json);
                }            	
            }

            @Override
            public void onPermissionDeclined(String[] requestPermissions) {
                // A declined request is reported as ERROR with a fixed message and never reaches
                // the picker.
                JSONObject json = JsonResult.wrap(ICallback.ERROR, "无权限访问存储", "");
                error(json);
            }
        };
        // 申请外部存储空间的权限
        String[] permissions = new String[] {
    			"android.permission.WRITE_EXTERNAL_STORAGE",
    			"android.permission.READ_EXTERNAL_STORAGE"
    	};
        // Write and read storage permissions are requested together, along with a rationale text,
        // and the outcome arrives in permissionCallback.
        PermissionHelper.requestPermissions(permissions, "APP需要赋予访问存储的权限，不开启将无法正常工作！", permissionCallback);
	}

	//
	// 申请外部存储空间权限
	//
	@JavascriptInterface
	public void applyExtStoragePermission() {
		// Lets JavaScript request the permission explicitly; the permission callback's own code
		// and message are forwarded unchanged.
		ICallback fn = new ICallback() {
			@Override
			public void callback(int code, Object obj) {				
				if (code == ICallback.SUCCESS) {
					JSONObject json = JsonResult.wrap(code, "", "");
					success(json);					
				} else {
					String msg = (obj == null) ? "" : obj.toString();
					JSONObject json = JsonResult.wrap(code, msg, "");
					error(json);
				}
			}
		};

        getFileAccessor().applyExtStoragePermission(fn);
	}
	
	//
	// 加密文件
	//
	@JavascriptInterface
	public void encryptFile(final String srcPath, final String targetPath) {
		// Encryption follows the copy pattern and returns the target file's absolute path as data
		// on success.
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(srcPath)
				|| fileAccessor.needApplyExtStoragePermission(targetPath)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
						try {
							File srcFile = fileAccessor.getWorkspaceFile(srcPath);
							File targetFile = fileAccessor.getWorkspaceFile(targetPath);
							fileAccessor.encryptFile(srcFile, targetFile);
		                    JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
		    				success(json);				                                
						} catch (Exception e) {
							String msg = e.getMessage();
							logger.error(e.getMessage(), e);
		                    JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
		    				error(json);				                        
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 文件在应用内部，进行加密操作
			try {
				File srcFile = fileAccessor.getWorkspaceFile(srcPath);
				File targetFile = fileAccessor.getWorkspaceFile(targetPath);
				fileAccessor.encryptFile(srcFile, targetFile);
                JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
				success(json);
			} catch (Exception e) {
				String msg = e.getMessage();
				logger.error(e.getMessage(), e);
                JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);				                                
			}
		}
	}
	
	//
	// 解密文件
	//
	@JavascriptInterface
	public void decryptFile(final String srcPath, final String targetPath) {
		final FileAccessor fileAccessor = getFileAccessor();
		if (fileAccessor.needApplyExtStoragePermission(srcPath)
				|| fileAccessor.needApplyExtStoragePermission(targetPath)) {
			fileAccessor.applyExtStoragePermission(new ICallback() {
				@Override
				public void callback(int code, Object obj) {
					if (code == ICallback.SUCCESS) {
						// 已赋权，进行操作
						try {
							File srcFile = fileAccessor.getWorkspaceFile(srcPath);
							File targetFile = fileAccessor.getWorkspaceFile(targetPath);
							// Mirrors encryptFile with decryptFile; the data is again the target's
							// absolute path.
							fileAccessor.decryptFile(srcFile, targetFile);
		                    JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
		    				success(json);				                                
						} catch (Exception e) {
							String msg = e.getMessage();
							logger.error(e.getMessage(), e);
		                    JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
		    				error(json);				                        
						}
					} else {
						// 不能赋权
						String msg = (obj == null) ? "" : obj.toString();
						JSONObject json = JsonResult.wrap(code, msg, "");
						error(json);
					}
				}				
			});
		} else {
			// 文件在应用内部，进行解密操作
			try {
				File srcFile = fileAccessor.getWorkspaceFile(srcPath);
				File targetFile = fileAccessor.getWorkspaceFile(targetPath);
				fileAccessor.decryptFile(srcFile, targetFile);
                JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
				success(json);				                                
			} catch (Exception e) {
				String msg = e.getMessage();
				logger.error(e.getMessage(), e);
                JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
				error(json);				                        
			}
		}
	}
	
	//
	// 获取外部存储器目录
	//
    @JavascriptInterface
    public void getExtStorageDirectory() {
        // Permission is requested unconditionally here, and the external storage root is returned
        // only after a grant; on refusal the code sent is ERROR, not the permission code.
        getFileAccessor().applyExtStoragePermission(new ICallback() {
			@Override
			public void callback(int code, Object obj) {
				if (code == ICallback.SUCCESS) {
					String path = Environment.getExternalStorageDirectory().getPath();
	                JSONObject json = JsonResult.wrap(ICallback.SUCCESS, "", path);
	                success(json);									
				} else {
					String msg = (obj == null) ? "" : obj.toString();
					JSONObject json = JsonResult.wrap(ICallback.ERROR, msg, "");
					error(json);
				}
			}
        });
    }
    
    //
    // 选择图片
    //
    @JavascriptInterface
    public void openImagePicker(String params) {
       	// Shared by the picker and by the catch block below, so parse or load failures reach
       	// JavaScript through the same error path as picker failures.
       	ICallback fn = new ICallback() {
			@Override
			public void callback(int code, Object obj) {
				if (code == ICallback.SUCCESS) {
					JSONObject json = JsonResult.wrap(code, "", obj);
					success(json);					
				} else {
					String msg = (obj == null) ? "" : obj.toString();
					JSONObject json = JsonResult.wrap(code, msg, "");
					error(json);
				}
			}
        };

		try {
			// showCamera, maxNum, multiSelect, selectPaths
			JSONObject jsonParams = null;
			// When isNullObject reports params as empty, an empty JSONObject is used so each
			// option takes its default: showCamera false, maxNum 100, multiSelect true, no
			// preselected paths.
			if (! JsonHelper.isNullObject(params)) {
				jsonParams = JsonHelper.parser(params);
			} else {
				jsonParams = new JSONObject();
			}
	
			// showCamera
			boolean showCamera = JsonHelper.getValueAsBoolean(jsonParams,
					"showCamera", false);

			// maxNum
			int maxNum = JsonHelper.getValueAsInt(jsonParams,
					"maxNum", 100);

			// multiselect
			boolean multiSelect = JsonHelper.getValueAsBoolean(jsonParams,
					"multiSelect", true);

			// selectPaths
			ArrayList<String> selectPaths = new ArrayList<String>();			
			String s = JsonHelper.getValue(jsonParams, "selectPaths", "");
			// selectPaths is one comma-separated string, e.g. "a.jpg,b.jpg" gives two preselected
			// entries, while an empty string gives none.
			if (s.length() > 0) {
				String[] paths = StringUtil.split(s, ",");
				for (int i=0; i<paths.length; i++) {
					selectPaths.add(paths[i]);
				}
			}

			AdapterManager adapterManager = AdapterManager.getInstance();
			ImagePicker imagePicker = (ImagePicker) adapterManager
					.loadAdapter(FileProxy.this, ImagePicker.class);
			// fn receives the picker's outcome, and its obj is passed through as data on success.
			imagePicker.open(showCamera, maxNum, multiSelect, selectPaths, fn);			
		} catch (Exception e) {
			String msg = e.getMessage();
			logger.error(msg, e);
			fn.callback(ICallback.ERROR, msg);
		}
    }
    
    //
    // 查看图片
    //
    @JavascriptInterface
    public void openImageViewer(String params, String updateEventName) {
    	final FileAccessor fileAccessor = getFileAccessor();
    	// A one-element array holds the item format because the anonymous callback can only
    	// capture effectively final locals, yet the format is decided later from the first item;
    	// it starts as "text", meaning plain path strings.
    	final String[] itemType = new String[] {
    			"text"
    	};
    	// isNull treats "" and "undefined" in any case as absent, so no event is forwarded then; a
    	// null name would throw before any observer is added.
    	final boolean needUpdateImage = !isNull(updateEventName);
    	if (needUpdateImage){
    		// 监听更新图片事件
    		NotificationManager.getSubject().addObserver("notification_image_instantiate", new IObserver(){
				@Override
				public void onMessage(String type, Object message) {
					try {
						// { index: 1, path: 'xxxx.png' }
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) message;
						// The cast unboxes through Integer, so a missing or non-integer index
						// throws and is only logged, and that update is dropped.
						int index = (int) map.get("index");
						String path = (String) map.get("path");
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("index", index);
						jsonObject.put("path", path);
						 fireEvent(updateEventName, jsonObject.toString());
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
	    	});
    	}
        ICallback fn = new ICallback() {
			@Override
			public void callback(int code, Object obj) {
				// Removal comes first in fn, so every completion path, including the empty-items
				// shortcut and the catch below, detaches the observer.
				if (needUpdateImage){
					// 移除监听
					NotificationManager.getSubject().removeObserver("notification_image_instantiate");
				}
				String message = "";
				// Only a List result is reshaped; other values, such as the "[]" shortcut or an
				// error message, pass through as data.
				if (obj instanceof List) {
					JSONArray jsonArray = new JSONArray();
					List<ImageItem> images = (List<ImageItem>)obj;
					// JSON-format callers get back objects with the same text/image/time keys they
					// sent, while path-format callers get a plain array of paths; either way obj
					// becomes a JSON string.
					if ("json".equals(itemType[0])){
						try {
							int len = images.size();
							for(int i=0; i<len; i++){
								ImageItem image = images.get(i);
					            JSONObject jsonObj = new JSONObject();
					            jsonObj.put("text", image.name);
					            jsonObj.put("image", image.path);
					            jsonObj.put("time", image.time);
					            jsonArray.put(jsonObj);
							}
							obj = jsonArray.toString();
						} catch (Exception e) {
							// 组装JSON出现异常
							code = ICallback.ERROR;
							// A failure while building the JSON turns the whole result into ERROR
							// with the exception message.
							message = e.getMessage();
							logger.error(message, e);
						}
					} else {
						int len = images.size();
						for(int i=0; i<len; i++){
							ImageItem image = images.get(i);
				            jsonArray.put(image.path);
						}
						obj = jsonArray.toString();
					}
				}
				// The message is empty unless JSON building failed, and code is either the
				// viewer's code or ERROR set above.
				JSONObject json = JsonResult.wrap(code, message, obj);
				if (code == ICallback.SUCCESS) {
					success(json);
				} else {
					error(json);
				}
			}
        };

		try {
			// index, canDelete, items[{image, text, time}]
			JSONObject json = JsonHelper.parser(params);
	
			int index = JsonHelper.getValueAsInt(json,
					"index", 0);
	
			boolean canDelete = JsonHelper.getValueAsBoolean(json,
					"canDelete", false);

			// getJSONArray throws when "items" is missing or not an array, which ends in the catch
			// as an ERROR result.
			JSONArray items = json.getJSONArray("items");
			int len = items.length();
			// An empty items array succeeds at once with "[]" without loading the viewer.
			if (len == 0){
				fn.callback(ICallback.SUCCESS, "[]");
				return;
			}
			// The format is chosen from the first element alone: if it is an object, every item is
			// cast to JSONObject, so a mixed array throws ClassCastException and ends as ERROR.
			Object obj = items.get(0);
			if (obj instanceof JSONObject ){
				itemType[0] = "json";
			}
	
			ArrayList<ImageItem> list = new ArrayList<>();
			
			if ("json".equals(itemType[0])){
				for (int i=0; i<items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);
					String path = JsonHelper.getValue(item, "image", "");
					String name = JsonHelper.getValue(item, "text", "");
					long time = JsonHelper.getValueAsLong(item, "time", 0l);
					
					// Each image path is resolved against the workspace before it reaches the
					// viewer; name and time fall back to "" and 0.
					String absolutePath = fileAccessor.getWorkspaceFilePath(path);
					ImageItem image = new ImageItem(absolutePath, name, time);
					list.add(image);
				}
			} else {
				for (int i=0; i<items.length(); i++) {
					String path = (String) items.get(i);
					String name = "";
					long time = 0l;
					
					String absolutePath = fileAccessor.getWorkspaceFilePath(path);
					ImageItem image = new ImageItem(absolutePath, name, time);
					list.add(image);
				}
			}
	
			AdapterManager adapterManager = AdapterManager.getInstance();
			ImageViewer viewer = (ImageViewer) adapterManager
					.loadAdapter(FileProxy.this, ImageViewer.class);
			// fn receives the viewer's outcome, which is also where the instantiate observer is
			// removed.
			viewer.open(list, index, canDelete, fn);
		} catch (Exception e){
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			fn.callback(ICallback.ERROR, errorMsg);
		}
    }
    
    //
    // 重新加载图片
    //
    @JavascriptInterface
    public void reloadImageViewer(String params) {
    	try {
			// paths / path
    		ISubject subject = NotificationManager.getSubject();
			JSONObject json = JsonHelper.parser(params);
			// "paths" takes priority: it is a JSON array string, e.g. '["a.png","b.png"]' posts
			// two update notifications and then returns, so "path" is ignored.
			String s = JsonHelper.getValue(json, "paths", "");
			if (s.length() > 0) {
				JSONArray paths = JsonHelper.parserArray(s);
				int len = paths.length();
				for (int i=0; i<len; i++) {
					String path = paths.optString(i);
					subject.asyncNotifyObserver("notification_image_update", path);
				}
				return;
			}
			
			// Otherwise a single update notification is posted for path, even when it is empty.
			s = JsonHelper.getValue(json, "path", "");
			subject.asyncNotifyObserver("notification_image_update", s);
    	} catch (Exception e) {
    		// Failures are only logged; this method sends no result to JavaScript.
    		String errorMsg = e.getMessage();
    		logger.error(errorMsg, e);
    	}
    }
    
    //------------------------- Private --------------------------------
	
	private boolean isNull(String s) {
		// Returns true for "" or "undefined" in any letter case, e.g. "Undefined"; a null argument
		// throws NullPointerException.
		if (s.length()==0 || "undefined".equalsIgnoreCase(s)) {
			return true;
		}
		return false;
	}
}
