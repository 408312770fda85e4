package com.obvavia.cloudmessagingservices;

import android.content.Intent;

/**
 * This is the contract the push service implementation fulfils. CloudMessagingServices only
 * reaches that implementation through this interface.
 */
public interface IGCMService
{
	public interface OnGCMServiceInitedListener
	{
		/**
		 * The sender id passed here is handed straight to native push initialisation.
		 */
		public void onInited(String senderId);
	}
	
	public abstract void init(OnGCMServiceInitedListener listener);	
	/**
	 * Returns the notification text carried by the intent. Callers treat null or blank as nothing
	 * to process.
	 */
	public abstract String processMessagingIntentIfExist(Intent intent);
	public abstract void receiveMessage(Object message);
	
	/**
	 * The callback that will be called once the registration process finishes
	 */
	public interface OnRegisterToAppServerFinished
	{
		/**
		 * Called once registration/unregistration to app server finish
		 * @param success whether the operation succeeded, or not
		 */
		public void onFinished(boolean success, boolean needUnregister, String message);
	}

	/**
	 * Register to or unregister from the App server
	 * @param username the user name to register or unregister
	 * @param isUnregistering true to unregister, false to register
	 * @param listener the listener what will be called when registration finishes
	 */
	public abstract void registerToAppServer(String username, boolean isUnregistering, OnRegisterToAppServerFinished listener);

	/**
	 * Connect to App server
	 */
	public abstract void connectToAppServer(final String catapushUri, final String username, final String userKey);


	/**
	 * Called by push service to update token for product
	 */
	public abstract void updateGCMToken(String token);
}
