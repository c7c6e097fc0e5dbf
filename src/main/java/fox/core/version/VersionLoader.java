/*
 * Checks for, or applies, the update of one named app against a reachable version server. Both
 * entry points find an address, build a name-based task through UpdateTaskParser, resolve it and
 * run check. checkOnly stops there and reports download totals; update goes on to update the task.
 * update wraps the caller's IProcess in UpdateProgressContext so that progress steps add up.
 */
package fox.core.version;

import fox.core.IProcess;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.app.ProgressContext;
import fox.ninetales.engine.FXAppType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionLoader {

	private static VersionLoader instance = new VersionLoader();
	
	public static VersionLoader getInstance(){
		return instance;
	}
	
	private static Logger logger = LoggerFactory.getLogger(VersionLoader.class);
	
	/**
	 * Progress values go to the caller's IProcess unchanged: 0, then 20, then 80 at the end, or
	 * 100 when no address answers.
	 */
	public UpdateStatus checkOnly(String name, FXAppType appType, IProcess processContext) {
	    processContext.work("获取版本服务地址", 0.0);
		String address = VersionAddress.getInstance().checkAndGet();
		if(address == null){
		    String errorMsg = "无有效版本服务地址";
		    processContext.work(errorMsg, 100.0);
		    return new UpdateStatus(UpdateStatus.NOT_CONNECT,errorMsg);
		}
		
		processContext.work("检查版本", 20.0);
		IUpdateTask updateTask = UpdateTaskParser.parseTaskForName(name, appType);
		updateTask.setAddress(address);
		updateTask.resolve();
		
		UpdateStatus status = updateTask.check();
		int code = status.getCode();
		// A NEED_UPDATE result is replaced by a fresh status carrying needDownloadCount and
		// needDownloadSize from the task; other results pass through as check returned them.
		if(code == UpdateStatus.NEED_UPDATE){
		    processContext.work("检查版本完成", 80.0);
	        
			int sumCount = updateTask.getNeedDownloadCount();
            long sumSize = updateTask.getNeedDownloadSize();
            
			UpdateStatus updateStatus = new UpdateStatus(UpdateStatus.NEED_UPDATE,"");
			updateStatus.setData("needDownloadCount", sumCount);
			updateStatus.setData("needDownloadSize", sumSize);
			return updateStatus;		    
		}
		else{
		    processContext.work("检查版本完成", 80.0);
		    return status;
		}
	}
	
	public UpdateStatus update(String name, FXAppType appType, String versionAddress, IProcess processContext){
		UpdateProgressContext context = new UpdateProgressContext(processContext);
		context.work("获取版本服务地址", 0.0);
		
		// A caller-supplied address is only pinged and never rotated through; null falls back to
		// the shared address list.
		String address = versionAddress;
		if(address == null) {
		    address = VersionAddress.getInstance().checkAndGet();
		}
		else {
	        boolean check = VersionAddress.getInstance().check(versionAddress);
	        if(!check) address = null;
		}
		
		if(address == null){
		    String errorMsg = "无有效版本服务地址";
		    context.work(errorMsg, 100.0);
		    return new UpdateStatus(UpdateStatus.NOT_CONNECT,errorMsg);
		}
		
		IUpdateTask updateTask = UpdateTaskParser.parseTaskForName(name, appType);
		updateTask.setAddress(address);
    	updateTask.resolve();
    	
		UpdateStatus status = updateTask.check();
		int code = status.getCode();
		if(code == UpdateStatus.NEED_UPDATE){
			return updateTask.update(context);
		}else {
		    context.work("更新完成", 100.0);
	        return status;
		}
	}
	
	private class UpdateProgressContext extends ProgressContext{
		
		private IProcess handler;
		
		public UpdateProgressContext(IProcess handler){
			this.handler = handler;
		}
		
		@Override
		public void setName(String name) {
			if(name != null){
				this.name = name;
			}
			handler.work(this.name, sum);
		}
		
		/**
		 * Adds each step to the running sum and clamps the sum to 0..100 before reporting, so
		 * work("a", 0) followed by work("b", 100) reports 0 and then 100.
		 */
		@Override
		public void work(String name,double work) {
			this.name = name;
			sum += work;
			
			if(sum < 0){
				sum = 0;
			}
			else if(sum > 100){
				sum = 100;
			}
			handler.work(this.name, sum);
		}

		/**
		 * Reports 100 under the current name whatever status is passed; success and cancel differ
		 * only in that status.
		 */
		@Override
		public void done(FXProgressStatus status) {
			FXProgressStatus[] statuses = new FXProgressStatus[] {status};
			handler.work(name, 100.0);
		}

		public void success(){
			done(FXProgressStatus.SUCCESS);
		}
		
		public void cancel(){
			done(FXProgressStatus.FAIL);
		}
	}
}
