/*
 * Startup step that brings the app up to date before it runs. start calls VersionRelease.release
 * when isVersionModified reports a change. If updates are enabled, it finds a reachable server and
 * runs the APK tasks and then the resource tasks through checkAndUpdate, each on its own progress
 * share. The final UpdateStatus becomes an action (exit, continue or restart), with a dialog on
 * network or update failure, and the boot context finishes with the matching FXProgressStatus.
 */
package fox.core.version;

import android.app.Activity;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.core.util.AlertDialog;
import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionReady extends FXBoot{

	private static Logger logger = LoggerFactory.getLogger(VersionReady.class);
	
	/**
	 * Runs the tasks in order on their own progress slices: resolve, then check, then update if
	 * needed. It returns at once on a failed resolve, a check result other than NEED_UPDATE or
	 * NOT_NEED_UPDATE, SUCCESS_AND_RESTART, or a failed necessary task. A failed optional task
	 * lets the loop go on, and the next task's status replaces its status. The result is the last
	 * task's status, or SUCCESS for an empty list.
	 */
	private UpdateStatus checkAndUpdate(String address, List<IUpdateTask> updateTaskList, FXProgressContext processContext, String label){
		int size = (updateTaskList == null) ? 0 : updateTaskList.size();
		
		FXProgressContext[] contexts = processContext.distribute(size);
		
		UpdateStatus status = new UpdateStatus(UpdateStatus.SUCCESS,"");
		for(int i=0;i<size;i++){
			String tip = String.format("%d/%d", i + 1, size);
			
			//对每个task分配进度处理器
			contexts[i].setName(String.format("开始%s更新任务(%s)", label, tip));
			IUpdateTask updateTask = updateTaskList.get(i);
			updateTask.setAddress(address);
			
			status = updateTask.resolve();
        	int code = status.getCode();
			if(code != UpdateStatus.SUCCESS){
				contexts[i].setName(String.format("%s更新任务失败(%s)", label, tip));
				return status;
			}
			
			status = updateTask.check();
			code = status.getCode();
			if(code == UpdateStatus.NOT_NEED_UPDATE){/*不需要更新*/
				contexts[i].setName(String.format("%s更新任务完成(%s)", label, tip));
			}
			else if(code == UpdateStatus.NEED_UPDATE){/*需要更新*/
				status = updateTask.update(contexts[i]);
				code = status.getCode();
				if(code == UpdateStatus.SUCCESS || code == UpdateStatus.IGNORE){
					contexts[i].setName(String.format("%s完成更新任务(%s)", label, tip));
				}
				else if(code == UpdateStatus.SUCCESS_AND_RESTART){
					contexts[i].setName(String.format("%s完成更新任务(%s)", label, tip));
					return status;
				}
				else{
					if(updateTask.getNecessary()){
						contexts[i].setName(String.format("%s更新任务失败(%s)", label, tip));
						return status;
					}
					// Suppose there are three tasks and the optional second one fails with
					// UPDATE_FAIL. It is recorded as IGNORE and the third task runs; if that task
					// needs no update, the result is NOT_NEED_UPDATE.
					if(code == UpdateStatus.UPDATE_FAIL || code == UpdateStatus.DELETE_FAIL){/*非必须任务更新失败，忽略*/
						status = new UpdateStatus(UpdateStatus.IGNORE, status.getMessage());
					}
				}
			}
			else{/*异常*/
				contexts[i].setName(String.format("%s更新任务失败(%s)", label, tip));
				return status;
			}
		}
		return status;
	}
	
	@Override
	public void start(FXInterface fxInterface, FXProgressContext context) {

		context.setName("初始化");
		
		Activity activity = fxInterface.getActivity();
		VersionRelease versionRelease = VersionRelease.getInstance();
		// The release step runs even when updates are disabled below.
		boolean result = versionRelease.isVersionModified(activity);
		if(result){
			//版本释放
			versionRelease.release(activity);
		}
		logger.debug("初始化完成");
		context.work("初始化完成", 10.0);
	
		ConfigPreference pref = ConfigPreference.getInstance();
		
    	boolean updateEnabled = pref.getBoolean("version", "updateEnabled", true);
    	if(!updateEnabled){
    		logger.warn("自动更新功能已经关闭");
    		context.work("版本更新完成", 90.0);
    		context.done(FXProgressStatus.SUCCESS);
    		return;
    	}
		
		context.setName("检查网络状态");	
		logger.debug("检查网络状态");
		VersionAddress versionAddress = VersionAddress.getInstance();
		// reset reloads and reshuffles the address list, so each start picks from the current
		// config.
		versionAddress.reset();
		
		String address = versionAddress.checkAndGet();
		UpdateStatus status;
		if(address == null){
			String msg = "网络异常";
			logger.warn(msg);
			context.work(msg, 90.0);
			status = new UpdateStatus(UpdateStatus.NOT_CONNECT, msg);
		}
		else{
			String msg = "检查网络状态完成";
			context.work(msg, 10.0);
			logger.debug(msg);
			
			//分配进度处理器
			FXProgressContext[] contexts = context.distribute(new int[]{20,80});
			
			//===============apk更新任务=============
			FXProgressContext apkContext = contexts[0];
			
			// APK tasks get the child context weighted 20; the apkUpdateTasks config key overrides
			// the default from resources.
			String defaultApkUpdateTasks = activity.getResources().getString(R.string.fox_core_version_apk_updateTasks);
			String updateConfig = pref.getString("version", "apkUpdateTasks", defaultApkUpdateTasks);
			List<IUpdateTask> apkUpdateTasks = UpdateTaskParser.parseUpdateTask(updateConfig, ApkUpdateTask.class);
			
			status = checkAndUpdate(address, apkUpdateTasks, apkContext, "APK");
			int code = status.getCode();
			// Resource tasks run only when the APK stage neither failed nor asked for a restart;
			// otherwise the APK status goes straight to the action mapping.
			if(code == UpdateStatus.SUCCESS || code == UpdateStatus.IGNORE || code == UpdateStatus.NOT_NEED_UPDATE){/*继续执行下面任务*/
				//===============h5更新任务=============
				FXProgressContext resourceContext = contexts[1];
				String defaultUpdateTasks = activity.getResources().getString(R.string.fox_core_version_updateTasks);
				updateConfig = pref.getString("version", "updateTasks", defaultUpdateTasks);
				List<IUpdateTask> updateTasks = UpdateTaskParser.parseUpdateTask(updateConfig, UpdateTask.class);
				
				status = checkAndUpdate(address, updateTasks, resourceContext, "资源");
			}
			
		}
		
		int action;
		
		String updatePolicy = pref.getString("version", "updatePolicy", "options");
		
    	int code = status.getCode();
    	// With updatePolicy "options" the dialog offers exit, ignore and retry as 0, 1 and 2; any
    	// other policy leaves out ignore. These values line up with the action branches below, so
    	// a returned 2 ends as SUCCESS_RESTART, the same as an update that needs a restart.
    	if(code == UpdateStatus.NOT_CONNECT){
    	    String[] buttonTexts = updatePolicy.equals("options")? new String[]{"退出","忽略","重试"} : new String[]{"退出","重试"};
            int[] buttonValues = updatePolicy.equals("options")? new int[]{0,1,2} : new int[]{0,2};
            action = AlertDialog.show(activity,"提示","更新失败,网络错误",buttonTexts,buttonValues);
    	}else if(code == UpdateStatus.UPDATE_FAIL){
    	    String[] buttonTexts = updatePolicy.equals("options")? new String[]{"退出","忽略","重试"} : new String[]{"退出","重试"};
            int[] buttonValues = updatePolicy.equals("options")? new int[]{0,1,2} : new int[]{0,2};
            action = AlertDialog.show(activity,"提示","更新失败," + status.getMessage(),buttonTexts,buttonValues);
    	}else if(code == UpdateStatus.SUCCESS){
    	    action = 1;
    	}else if(code == UpdateStatus.SUCCESS_AND_RESTART){
    	    action = 2;
    	}else if(code == UpdateStatus.SUCCESS_AND_EXIT) {
    	    action = 0;
    	}else if(code == UpdateStatus.NOT_NEED_UPDATE){
    	    action = 1;
    	}else{
    	    // Codes not listed above, such as IGNORE, continue as success.
    	    action = 1;
    	}
		
    	if(action == 0){
    		logger.debug("更新结果:退出");
    		context.done(FXProgressStatus.FAIL);
    	}
    	else if(action == 1){
    		logger.debug("更新结果:忽略更新、更新成功、不需要更新");
    		context.done(FXProgressStatus.SUCCESS);
    	}
    	else if(action == 2){
    		logger.debug("更新结果:重新启动");
    		context.done(FXProgressStatus.SUCCESS_RESTART);
    	}
    	else{
    	    logger.debug("更新结果:其它");
    	    context.done(FXProgressStatus.SUCCESS);
    	}
	}

	@Override
	public void stop(FXInterface fxInterface) {
		
	}
}
