/*
 * Gives the plugin layer phone access: "callPhone" asks for CALL_PHONE and then opens the dialer
 * or places a call, and any other action asks for READ_PHONE_STATE and then returns the device id,
 * subscriber id or line number from TelephonyManager. The static callback, listener and phone
 * number are shared with the inner PhoneListener. On the first callPhone the listener is
 * registered for call-state changes. When a call goes off hook and then back to idle, it completes
 * the stored callback with SUCCESS and "{}" and clears it.
 */
package fox.core.plugins.system;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供电话呼叫功能
 */
@SuppressWarnings("deprecation")
public class TelephonyNative implements INative {
	
	/**
	 * Logs exceptions from callPhone and from the call-state listener.
	 */
	private Logger logger = LoggerFactory.getLogger(TelephonyNative.class);

	/**
	 * Pending result for the latest callPhone, stored just before the call intent is sent and
	 * cleared by PhoneListener when the call ends; a newer callPhone overwrites one that has not
	 * finished.
	 */
	private static ICallback callback;
	/**
	 * Created and registered with TelephonyManager on the first callPhone; being static, it stays
	 * registered for later calls on any instance.
	 */
	private static PhoneListener phoneListener;
	/**
	 * Number from the latest callPhone, or null/empty when only the dialer was opened;
	 * PhoneListener compares it with the reported number.
	 */
	private static String phoneNumber;
	

	@Override
	public void call(final String action,final String param, final ICallback callbackContext,Cite cite) {
		// The activity is read only inside the grant callbacks, after the permission result
		// arrives.
		final FXInterface fxInterface = FXPlatform.getInstance().getInterface();
		// The match ignores case; every other action, unknown ones included, takes the
		// READ_PHONE_STATE branch, so an unknown action is reported only after that permission is
		// granted.
		if("callPhone".equalsIgnoreCase(action)){
			PermissionHelper.requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, "无权限访问电话模块",
				new PermissionCallback() {
					@Override
					public void onPermissionGranted(String[] permissions) {
						Context context = fxInterface.getActivity();
						callPhone(action, param, context, callbackContext);
					}
	
					@Override
					public void onPermissionDeclined(String[] permissions) {
						callbackContext.callback(ICallback.ERROR, "无权限打电话");
					}
			});
		}
		else{
			PermissionHelper.requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, "无权限访问电话模块",
				new PermissionCallback() {
					@Override
					public void onPermissionGranted(String[] permissions) {
						Context context = fxInterface.getActivity();
						invoke(action, param, context, callbackContext);
					}
	
					@Override
					public void onPermissionDeclined(String[] permissions) {
						callbackContext.callback(ICallback.ERROR, "无权限访问电话模块");
					}
			});
		}
	}

	/**
	 * Reads the requested value from TelephonyManager and passes it unchanged as SUCCESS; the M+
	 * and older branches differ only in the runtime permission check.
	 */
	public void invoke(String action, String param, Context context, ICallback callbackContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Checked again here because invoke is public and can be called without going through
			// call.
			if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED){
				if ("getIMEI".equalsIgnoreCase(action)) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					String imei = tm.getDeviceId();
					callbackContext.callback(ICallback.SUCCESS, imei);
				} else if ("getIMSI".equalsIgnoreCase(action)) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					String imsi = tm.getSubscriberId();
					callbackContext.callback(ICallback.SUCCESS, imsi);
				}else if("getNumber".equalsIgnoreCase(action)){
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					String number = tm.getLine1Number();
					callbackContext.callback(ICallback.SUCCESS, number);
				}else{
					callbackContext.callback(ICallback.ERROR, "unknown action");
				}
		
			}
			else{
				callbackContext.callback(ICallback.ERROR, "无权限访问电话模块");
			}
		}
		else{
			// Below M there is no runtime permission check.
			if ("getIMEI".equalsIgnoreCase(action)) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				callbackContext.callback(ICallback.SUCCESS, imei);
			} else if ("getIMSI".equalsIgnoreCase(action)) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String imsi = tm.getSubscriberId();
				callbackContext.callback(ICallback.SUCCESS, imsi);
			} else if ("getNumber".equalsIgnoreCase(action)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String number = tm.getLine1Number();
				callbackContext.callback(ICallback.SUCCESS, number);
			} else {
				callbackContext.callback(ICallback.ERROR, "unknown action");
			}
		}
	}

	private void callPhone(String action, String param, Context context, ICallback callbackContext) {
		// Done once, so repeated calls do not register several listeners that would each complete
		// the callback.
		if(phoneListener == null){
			phoneListener = new PhoneListener();
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		String argv = param;
		// An empty param becomes "{}", which parses to an object with no "number", so the dialer
		// opens.
		if (argv == null || argv.length() == 0) {
			argv = "{}";
		}
		try {
			JSONObject parameter = JsonHelper.parser(argv);
			
			phoneNumber = JsonHelper.getValue(parameter, "number", null);
			Intent intent = null;
			// With no number the dialer opens without tel: data, and the user dials by hand.
			if (phoneNumber == null || phoneNumber.length() == 0) {
				// 跳转到拨号界面，用户手动点击拨打
				intent = new Intent(Intent.ACTION_DIAL);  
			} else {
				// 直接拨打传入的电话号码
				intent = new Intent(Intent.ACTION_CALL);
				// For param {"number":"123"} the data becomes "tel:123".
				intent.setData(Uri.parse("tel:" + phoneNumber));
			}
			
			// 注册回调接口
			TelephonyNative.callback = callbackContext;
			
			FXPlatform.getInstance().getInterface().invoke(intent);
		} catch (Exception e) {
			// Parse or launch failures are logged and returned as ERROR with the exception
			// message.
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);

		}
	}
	
	/**
	 * 通话状态监听器
	 */
	@SuppressLint("InlinedApi")
	private class PhoneListener extends PhoneStateListener{

		private String incomeNumber;

		/**
		 * Set on OFFHOOK so that only an IDLE that follows an answered or dialled call completes
		 * the callback; IDLE events without it are ignored.
		 */
		private boolean offhook;
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			//有待回调说明用户执行了拨号操作了,否则不予理睬（系统多不给出拨出的号码，给出别的号码时也不予理睬）
			if(TelephonyNative.callback == null || (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(incomingNumber) && !phoneNumber.equalsIgnoreCase(incomingNumber))){
				return;
			}
			
			try{
				switch(state){
				case TelephonyManager.CALL_STATE_IDLE:
					//空闲状态（摘机后回到空闲即通话结束）
					if(offhook){
						// Trace: OFFHOOK sets offhook, then IDLE resets it and fires SUCCESS once.
						offhook = false;
						ICallback fn = TelephonyNative.callback;
						// Cleared before calling fn, so a later IDLE event finds no callback and
						// cannot complete the same call twice.
						TelephonyNative.callback = null;
						fn.callback(ICallback.SUCCESS, "{}");
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					//摘机,话机被人接起的状态
					offhook = true;
					// Logged only; off hook has no result of its own.
					Log.e("fox", "incomingNumber:" + incomingNumber);
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					//响铃
					Log.e("fox", "incomingNumber:" + incomingNumber);
					break;
				}
			}
			catch(IllegalStateException e){
				// An IllegalStateException from the callback is logged and not rethrown.
				logger.error(e.getMessage(), e);
			}

		}
		
	}
}
