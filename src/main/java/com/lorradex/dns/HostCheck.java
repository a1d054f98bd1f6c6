/*
 * Wraps HostUtils.isHostLocal so that any error it throws counts as not local and returns false
 * instead of propagating.
 */
package com.lorradex.dns;

/** 内网域名判断工具 */
@com.lorradex.annotation.Tag(value = {0, 1, 549, 17})
public final class HostCheck 
{
	/** 是否为内网域名 */
	public static boolean isHostLocal(String host) 
	{
		return checkHostLocal(host);
	}
	/** 调用 HostUtils.isHostLocal 判断内网域名 */
	public static boolean checkHostLocal(String host) 
	{
		try 
		{
			return com.lorradex.net.HostUtils.isHostLocal(host);
		} 
		catch (Throwable e) 
		{
		}
		return false;
	}
}
