/*
 * Reads the private DNS state of the active network from its LinkProperties, which the platform
 * exposes from API 28. Both public methods share getActiveLinkProperties. They answer false or
 * null when the API level is lower, when any lookup step yields nothing, or when a call throws.
 */
package com.lorradex.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import com.lorradex.config.AppConfig;

/** LinkProperties直接判断工具 */
@com.lorradex.annotation.Tag(value = {0, 1, 549, 45})
public final class PrivateDnsUtil 
{

	/** 判断是否开启私有DNS */
	public static boolean isPrivateDnsActive() 
	{
		//9.0才支持。
		if (Build.VERSION.SDK_INT < 28) 
		{
			return false;
		}
		try 
		{
			LinkProperties props = getActiveLinkProperties();
			return props != null && props.isPrivateDnsActive();
		} 
		catch (Throwable e) 
		{
		}
		return false;
	}
	
	
	/** 获取当前网络的私有DNS服务器 */
	public static String getPrivateDnsServerName() 
	{
		//9.0才支持。
		if (Build.VERSION.SDK_INT < 28) 
		{
			return null;
		}
		try 
		{
			LinkProperties props = getActiveLinkProperties();
			if (props == null) 
			{
				return null;
			}
			// Null unless private DNS is set to a specific server name (strict mode).
			return props.getPrivateDnsServerName();
		} 
		catch (Throwable e) 
		{
		}
		return null;
	}
	/** 获得当前网络的LinkProperties */
	private static LinkProperties getActiveLinkProperties() 
	{
		Context context = AppConfig.getContext();
		if (context == null) 
		{
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) 
		{
			return null;
		}
		Network network = cm.getActiveNetwork();
		if (network == null) 
		{
			return null;
		}
		return cm.getLinkProperties(network);
	}
}
