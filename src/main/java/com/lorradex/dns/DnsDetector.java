/*
 * Decides whether a failed request looks like a DNS problem and packs the facts into an immutable
 * DetectResult. detect runs its gates in order: the config switch, the error code, an active
 * private DNS setting, and a host that HostCheck reports as local. The first gate that fails
 * returns null. Only when all of them pass does buildResult create a result with detected set to
 * true, so callers can treat null as not detected.
 */
package com.lorradex.dns;

import android.text.TextUtils;

import com.lorradex.config.AppConfig;

import java.net.URL;

/** DNS异常检测器：同时符合3条件判定 */
@com.lorradex.annotation.Tag(value = {0, 1, 549, 21})
public final class DnsDetector 
{
	/** DNS异常检测结果 */
	@com.lorradex.annotation.Tag(value = {0, 1, 549, 214})
	public static final class DetectResult 
	{
		 public final boolean detected;
		 public final String host;
		 public final String resolvedIp;
		 public final String privateDns;
		 public final int errorCode;
		 public final String exceptionName;

		public DetectResult(boolean detected
		, String host 
		, String resolvedIp 
		, String privateDns 
		, int errorCode 
		, String exceptionName) 
		{
			this.detected = detected;
			this.host = host;
			this.resolvedIp = resolvedIp;
			this.privateDns = privateDns;
			this.errorCode = errorCode;
			this.exceptionName = exceptionName;
		}
	}
	/** 检测DNS异常。返回检测结果，若不满足返回null */
	public static DetectResult detect(String url, int httpCode, Throwable e) 
	{
		try 
		{
			if (AppConfig.getInstance().getDnsDetectSwitch() == 0) 
			{
				return null;
			}
			//错误码是否满足 601/602/603
			if (!isDnsErrorCode(httpCode)) 
			{
				return null;
			}
			//是否开启私有DNS(APIVersion≥28)
			if (!PrivateDnsUtil.isPrivateDnsActive()) 
			{
				return null;
			}
			//是否请求内网域名。非内网域名时不满足条件，返回null
			String host = new URL(url).getHost();
			if (TextUtils.isEmpty(host)) 
			{
				return null;
			}
			if (!HostCheck.isHostLocal(host)) 
			{
				return null;
			}
			//返回DNS异常值
			return buildResult(host, httpCode, e, "", PrivateDnsUtil.getPrivateDnsServerName());
		} 
		catch (Throwable ex) 
		{
		}
		return null;
	}
	
	public static DetectResult buildResult(String host, int httpCode, Throwable e, String resolvedIp, String privateDns) 
	{
		String reqHost = extractHost(host);
		// A null throwable is stored as an empty name rather than null.
		String exceptionName = e == null ? "" : e.getClass().getSimpleName();
		return new DetectResult(true, reqHost, resolvedIp, privateDns, httpCode, exceptionName);
	}
	
	private static String extractHost(String request) 
	{
		if (TextUtils.isEmpty(request)) 
		{
			return "";
		}
		try 
		{
			URL url = new URL(request);
			String host = url.getHost();
			if (!TextUtils.isEmpty(host)) 
			{
				return host;
			}
		} 
		catch (Throwable e) 
		{
		}
		return request;
	}
	private static boolean isDnsErrorCode(int httpCode) 
	{
		return httpCode == 601 || httpCode == 602 || httpCode == 603;
	}

}
