/*
 * Gathers details about the running app and device. App label and package name come from the
 * Context given to the constructor, the network country from an Activity's telephony service, and
 * the current date-time, manufacturer, model and SDK level from platform calls. getDeviceUniqueId
 * stores a random UUID in shared preferences so that later calls return the same value. Several
 * getters catch exceptions and return placeholder text instead of throwing.
 */
package com.ralvelor.nfclib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;

public class DeviceDetails{

	public Context ctxDevice;
	public DeviceDetails(Context ctx)
	{
		ctxDevice= ctx;
	}
	
	public String getCountryLocation(Activity ctx)
	{
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkCountryIso();
	}
	
	public String getDate()
	{
		DateFormat df = DateFormat.getDateTimeInstance();
		Calendar cal = Calendar.getInstance();
		String currentDate = df.format(cal.getTime());
		return currentDate;
	}
	
	public String getAppDetails(){		
		int strId = ctxDevice.getApplicationInfo().labelRes;
		// When the app declares no label resource, labelRes is 0, so the package name is returned
		// instead of doing a resource lookup.
		return strId != 0 ? ctxDevice.getString(strId) : ctxDevice.getApplicationInfo().packageName;
	 
	}
	
	public String getApplicationName() {
	    final PackageManager pm = ctxDevice.getPackageManager();
	    ApplicationInfo ai;

	    try {
	        ai = pm.getApplicationInfo(ctxDevice.getPackageName(), 0);
	    } catch (final Exception e) {
	        ai = null;
	    }

	    String applicationName = "(unknown)";
	    try {
	        applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) :
	                "(unknown)");
	    } catch (final Exception ignore) {
	    }

	    return applicationName;
	}
	
	public String getPackageName() {
		String packageName = "(unknown)";
    	try {
    		packageName =ctxDevice.getApplicationInfo().packageName;
    	} catch (final Exception ignore) {
    	}

    	return packageName;
	}
	
	public String getDeviceUniqueId()
	{
		String devID = null;
		try {
		   SharedPreferences devicePrefs = ctxDevice.getSharedPreferences("device_detail_prefs", 0);
		   devID = devicePrefs.getString("dev_id", null);
		   // A UUID is made only when no "dev_id" entry exists yet; commit writes it
		   // synchronously, so the next call reads the stored value.
		   if (devID == null){

		       devID = UUID.randomUUID().toString();
		       devicePrefs.edit().putString("dev_id", devID).commit();

		   }
		} catch (final Exception ignore) {
		}

		// If preferences access throws before devID is set, the placeholder is returned.
		return devID == null ? "(unknown device)" : devID;
	}
	
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Example: manufacturer "maker" and model "maker M1" give "Maker M1"; model "M1" also
		// gives "Maker M1".
		if (model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer)+ " "+ model;
		}
	}
	
	private static String capitalizeFirst(String s) {
		if (s == null || s.length() == 0) {
			
			return "";
		}
		char first = s.charAt(0);
		// Only the first character is changed; a string that already starts in uppercase comes
		// back as it is.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	public String getSdkVersion(){
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
}
