package uk.co.zenvovik.premierleague.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools
{

	private static String LOG_TAG = ServiceTools.class.getCanonicalName();

	/**
	 * isServiceRunning
	 *
	 * @param serviceClass
	 * @return returns a boolean whether the service is running or not.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so none is missed through a capped
		// list.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			// Only the class name is compared, not the package of the component.
			if (service.service.getClassName().equals(serviceClass.getName()))
			{
				return true;
			}
		}
		return false;
	}

	
	
}
