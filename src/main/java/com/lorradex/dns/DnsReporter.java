/*
 * Sends detected DNS failures as a logged event, throttled to at most one report per 60 seconds.
 * scheduleReport queues the work on TaskExecutor. The task checks the time since lastReportTime
 * and then takes reportLock by compare-and-set, so two tasks never report at once. Attempts
 * dropped by either gate are counted in reportCount, which the next report sends and resets.
 * dnsIndex rotates through the configured report addresses.
 */
package com.lorradex.dns;

import android.text.TextUtils;

import com.lorradex.config.AppConfig;
import com.lorradex.dns.DnsDetector.DetectResult;
import com.lorradex.log.ErrorLogger;
import com.lorradex.task.NamedTask;
import com.lorradex.executor.TaskExecutor;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** DNS上报器 */
@com.lorradex.annotation.Tag(value = {0, 1, 549, 32})
public final class DnsReporter 
{
	/** 最小上报间隔(ms) */
	private static final long MIN_REPORT_INTERVAL = 60 * 1000;

	// Time of the last report that passed both gates; the initial 0 lets the first report through.
	public static volatile long lastReportTime = 0;
	public static final AtomicInteger reportLock = new AtomicInteger(0);
	public static final AtomicInteger getReportLock() 
	{
		return reportLock;
	}
	
	public static final AtomicInteger reportCount = new AtomicInteger(0);
	public static final AtomicInteger getReportCount() 
	{
		return reportCount;
	}
	public static final AtomicInteger dnsIndex = new AtomicInteger(0);

	/** 提交DNS上报 */
	public static void scheduleReport(final DetectResult result) 
	{
		if (result == null || !result.detected) 
		{
			return;
		}
		try 
		{
			TaskExecutor.execute(new NamedTask("dns_report") 
			{
				@Override
				public void run() 
				{
					long currentTime = System.currentTimeMillis();
					//当前时间和上次上报时间,确保至少间隔60秒
					if ((currentTime - getLastReportTime()) < MIN_REPORT_INTERVAL) 
					{
						//记录次数
						getReportCount().incrementAndGet();
						return;
					}
					//获得上报锁.0:表示未申报 1:表示正在申报
					if ((!getReportLock().compareAndSet(0, 1))) 
					{
						//记录次数
						getReportCount().incrementAndGet();
						return;
					}
					try 
					{
						// The time is stored before sending, so a report that fails still holds
						// off others for the full interval.
						setLastReportTime(currentTime);
						reportDirect(result);
					} 
					finally 
					{
						// Released in finally so an exception from reportDirect cannot leave the
						// lock at 1 and block every later report.
						getReportLock().set(0);
					}
				}
			});
		} 
		catch (Throwable e) 
		{
		}
	}
	/** 直接上报 */
	public static void reportDirect(final DetectResult result) 
	{
		sendDnsException(result);
	}
	/** 直接上报模式 */
	private static void sendDnsException(DetectResult result) 
	{
		try 
		{
			String server = AppConfig.getInstance().getServerUrl();
			String dns = pickDnsServer();
			if (!TextUtils.isEmpty(server) && !TextUtils.isEmpty(dns)) 
			{
				ErrorLogger.logEvent("dns_exception", buildEventExtra(result), false, dns);
			}
		} 
		catch (Throwable e) 
		{
			// A failure advances the rotation, so the next report tries the next address.
			dnsIndex.incrementAndGet();
		}
	}

	private static String pickDnsServer() 
	{
		String servers = AppConfig.getInstance().getReportIps();
		if (!TextUtils.isEmpty(servers)) 
		{
			String[] items = servers.split(",");
			// A value made only of commas, such as ",", splits to zero items and falls back to the
			// fixed address.
			if (items.length == 0) 
			{
				return "203.0.113.10";
			}
			// Round-robin pick: with "a,b,c" and dnsIndex at 4, 4 % 3 gives index 1, so "b" is
			// used and dnsIndex becomes 5.
			int index = dnsIndex.getAndIncrement() % items.length;
			if (index >= items.length) 
			{
				index = 0;
			}
			String target = items[index];
			if (target != null && !TextUtils.isEmpty(target.trim())) 
			{
				return target.trim();
			}
		}
		return "203.0.113.10";
	}

	private static JSONObject buildEventExtra(DetectResult result) 
	{
		JSONObject json = new JSONObject();
		try 
		{
			json.put("err_code", result.errorCode);
			json.put("req_host", result.host);
			json.put("resolved_ip", result.resolvedIp);
			json.put("private_dns", TextUtils.isEmpty(result.privateDns) ? "active" : result.privateDns);
			json.put("exception", result.exceptionName == null ? "" : result.exceptionName);
			// Sends the dropped attempts plus this one and resets the counter; after three
			// throttled attempts this sends 4.
			json.put("count", reportCount.getAndSet(0) + 1);
			return json;
		} 
		catch (Throwable e) 
		{
		}
		return null;
	}

	public static long getLastReportTime() 
	{
		return lastReportTime;
	}
	public static long setLastReportTime(long time) 
	{
		return lastReportTime = time;
	}
}
