/*
 * Loads an optional push-messaging service by reflection and bridges it to native code through
 * opaque handles. startServiceIfExist must run first: it stores the service, and once the service
 * reports its sender ID, keeps the native handle from PushNotifications.init. Intent, registration
 * and connection calls reach the service only when it was loaded, and results return to native
 * code as named events on a handle. stop releases the native handle and resets it to 0.
 */
package com.obvavia.cloudmessagingservices;

import android.content.Context;
import android.content.Intent;

import com.obvavia.Application;
import com.obvavia.StringUtil;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.PushNotifications;

public class CloudMessagingServices
{
	public final static Product PUSH_NOTIFICATION_SERVICE = Product.CATAPUSH;

	/** Provides the possible products for using as a notification service */
	public enum  Product
	{
		NONE,
		AZURE,
		CATAPUSH,
		MSAPPCENTER,
		AZURENOTIFICATIONHUB
	}

	public static void startServiceIfExist()
	{
		Context context = Application.getAppContext();
		try {
			final String GCMServiceClassName = "com.obvavia.cloudmessagingservices.GCMService";
			// The class is looked up by name and its static create(Context) is invoked with a null
			// target, so if the class is absent this throws and the catch leaves the service null.
			mGCMService =(IGCMService) Class.forName(GCMServiceClassName).getMethod("create",
					Context.class).invoke(null, context);

			if (null != mGCMService)
			{
				mGCMService.init(new IGCMService.OnGCMServiceInitedListener() {

					@Override
					public void onInited(String senderId)
					{
						// Until this callback runs, mNativeServicePtr stays 0, and that is the
						// handle _processNotificationMessage passes.
						mNativeServicePtr = initPushNotificationService(senderId);
					}
				});
			}
		}
		catch(Exception e) {
			Application.trace("GCM service is not supported; exception: "+ e +"; error msg:" + e.getMessage());
		}

	}

	public static void	stop() {
		deInitPushNotificationService(mNativeServicePtr);
		// After this, later notification events carry 0 instead of the released handle.
		mNativeServicePtr = 0;
	}

	/**
	 * Extract the notification message from the intent.
	 * If it exists, process the message.
	 *
	 * @param context the Context of the caller.
	 * @param intent the Intent that triggered the creation of the current Activity.
	 */
	public static void processMessagingIntentIfExist(Context context, Intent intent)
	{
		if (mGCMService != null)
		{
			String message = mGCMService.processMessagingIntentIfExist(intent);
			// Messages that StringUtil.isNullOrEmpty rejects are not forwarded.
			if (!StringUtil.isNullOrEmpty(message, true))
			{
				_processNotificationMessage(message);
			}
		}
	}

	public static IGCMService currentService() {
		return mGCMService;
	}

	public static void NI_registerService(final String username, final long contextPtr) {
		if (mGCMService!=null) {
			mGCMService.registerToAppServer(username, false,
					new IGCMService.OnRegisterToAppServerFinished() {
						@Override
						public void onFinished(boolean success, boolean needDeregister, String error) {
							// Register and deregister report through the same event, always with
							// an empty device token; needDeregister is not passed on.
							onRegisterServiceCompleted(contextPtr, success, "", error);
						}
					});
		}
	}

	public static void NI_deregisterService(final String username, final long contextPtr) {
		if (mGCMService!=null) {
			mGCMService.registerToAppServer(username, true,
					new IGCMService.OnRegisterToAppServerFinished() {
						@Override
						public void onFinished(boolean success, boolean needDeregister, String error) {
							onRegisterServiceCompleted(contextPtr, success, "", error);
						}
					});
		}
	}

	public static void NI_connect(final String catapushUri, final String username, final String userKey) {
		if (mGCMService!=null) {
			mGCMService.connectToAppServer(catapushUri, username, userKey);
		}
	}

	/**
	 * Process one-way notification.
	 *
	 * @param message Message to process.
	 */
	private static void _processNotificationMessage(String message) { NativeRuntime.event(mNativeServicePtr, "processNotificationMessage", message); }

	public static long initPushNotificationService(String senderId) { return PushNotifications.init(senderId); }
	public static void deInitPushNotificationService(long nativePtr) { PushNotifications.deInit(nativePtr); }
	public static void onRegisterServiceCompleted(long contextPtr, boolean success, String deviceToken, String error) { NativeRuntime.event(contextPtr, "onRegisterServiceCompleted", success, deviceToken, error); }
	public static String getDeviceInstallationId() { return PushNotifications.installationId(); }

	/**
	 * Both fields are static, so the whole process shares one service and one native handle.
	 */
	private static IGCMService mGCMService = null;
	private static long mNativeServicePtr = 0;
}
