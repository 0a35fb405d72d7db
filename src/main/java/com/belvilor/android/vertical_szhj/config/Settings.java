/*
 * Runs the app's startup sequence from sysInit in a fixed order. Local state is reset first, then
 * screen metrics are captured before initDownloadResolu reads ScreenUtil.DENSITY_DPI. Next come
 * the topic caches, offline data cleanup and the parser. After that it registers repeating alarms
 * and a download service, fetches remote settings, reports an installed promoted app and registers
 * uninstall handling. Most steps delegate to other components; the preference defaults are applied
 * only when no value is stored yet.
 */
package com.belvilor.android.vertical_szhj.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StrictMode;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.services.ZeromLoadQueueService;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.WParser;
import com.belvilor.android.framework.polling.AlarmSigner;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.Event;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.uninstall.AppUninstall;
import com.belvilor.android.vertical_szhj.components.EventFlushService;
import com.belvilor.android.vertical_szhj.components.LocalVideoUtils;
import com.belvilor.android.vertical_szhj.components.SettingsSync;
import com.belvilor.android.vertical_szhj.components.TopicLike;

public class Settings {

	/**
	 * 系统初始化
	 * @param context
	 */
	public static void sysInit(Context context) {
		//初始化数据
		initData();
		//屏幕分辨率信息
		ScreenUtil.setDisplay(context);
		//初始化分辨率
		initDownloadResolu();
		//话题缓存初始化
		refreshCachedTopics();
		//设置默认离线过期时间
		setDefaultOfflineExpireTime();
		//清理离线数据
		clearOfflineData();
		//清理wparser扫描过的id
		clearBeforeScandWids();
		//wparser 初始化
		WParser.getInstance().init();
		//注册事件上报
		registFlushEvents(context);
		//注册消息轮询
		registMessagePolling(context);
		//注册离线下载
		registZeromDownload(context);
		//获取远端的配置信息
		fetchRemoteSettings();
		//广告统计
		analyticsAdApp();
		//注册卸载事件及卸载清理数据服务
		registUnInstallEvent();
	}

	private static void initData() {
		// The first-launch guard: the flag is saved before the directories are deleted, so later
		// launches never wipe them here again.
		if (!PrefsUtil.getBooleanPrefs("app_inited", false)) {
			PrefsUtil.saveBooleanPrefs("app_inited", true);
			FileHelper.deleteDir(FileHelper.getImagesDir());
			FileHelper.deleteDir(FileHelper.getOfflineDir());
			FileHelper.deleteDir(FileHelper.getPreviewDir());
			FileHelper.deleteDir(FileHelper.getDownloadingDir());
			FileHelper.deleteDir(FileHelper.getRealDownloadsDir());
		}
		// Clears the exit flag on every startup, whether or not this is the first launch.
		PrefsUtil.saveBooleanPrefs(Constants.FLAG_APP_EXIT, false);
	}

	private static void initDownloadResolu() {
		String resolu = PrefsUtil.getStringPrefs("flag_download_resolu", "");
		if (StringUtil.isNull(resolu)) {
			// Runs only when no resolution is saved, so an existing choice is kept. For example,
			// 480 dpi picks SUPER and 240 dpi picks NORMAL.
			if(ScreenUtil.DENSITY_DPI >= 320){//高密度屏幕默认下载超清
				PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.SUPER.toString());
			}else{
				PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.NORMAL.toString());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void initStrictMode() {//用于检查未关闭的sqlite数据库及可关闭对象
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The policy logs each leaked SQLite or closeable object, then penaltyDeath ends the
			// process.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
		}
	}

	/**
	 * 初始化信息上报服务
	 * @param context
	 */
	public static void registFlushEvents(Context context) {
		// First run is 180000 ms (3 minutes) from now, then every 3 minutes.
		AlarmSigner.getInstance(context).setAlarmTimeForService(EventFlushService.class, System.currentTimeMillis() + 180000L, 180000L);
	}

	/**
	 * 预加载初始化
	 * @param context
	 */
	public static void registZeromDownload(Context context) {
		Application.getInstance().startService(new Intent(context, ZeromLoadQueueService.class));
	}

	/**
	 * 注册消息轮询
	 */
	public static void registMessagePolling(Context context) {
		// First broadcast comes one polling interval from now and then repeats at that interval.
		AlarmSigner.getInstance(context).setAlarmTimeForBroadcast("waqu_ra_action", System.currentTimeMillis() + Config.POLLING_INTERVAL, Config.POLLING_INTERVAL);
	}

	public static void refreshCachedTopics() {
		// Each refresh starts its own thread and returns at once, so sysInit does not wait for the
		// network.
		TopicLike.refreshTopicLikeCache();
		TopicLike.refreshTopicRecomCache();
	}

	public static void setDefaultOfflineExpireTime() {
		long expireTime = PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0);
		if (expireTime == 0) {
			// Sets the default only when the stored value is 0 or absent: 3*24*60*60*1000 =
			// 259,200,000 ms, which is 3 days.
			PrefsUtil.saveLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 3 * 24 * 60 * 60 * 1000l);
		}
	}

	/**
	 * 删除超出时效时间离线视频
	 */
	public static void clearOfflineData() {
		LocalVideoUtils.clearOfflineData();
	}

	/**
	 * 清理扫描过的video轮询事件
	 */
	public static void clearBeforeScandWids() {
		LdwEventDao.getInstance().cleanBySend();
	}

	public static void fetchRemoteSettings() {
		SettingsSync.fetchSettingsFromRemote();
	}

	public static void analyticsAdApp() {
		String app = PrefsUtil.getStringPrefs(Constants.FLAG_AD_INSTALL_APP, "");
		if (!StringUtil.isNull(app)) {
			try {
				// The package name is the fixed prefix plus the stored suffix. If that package is
				// not installed, getPackageInfo throws; the catch logs it and keeps the
				// preference, so the check runs again next launch.
				PackageInfo info = Application.getInstance().getPackageManager().getPackageInfo("com.belvilor.android." + app, 0);
				if (info != null) {
					Analytics.getInstance().event("aip", "tp:" + app);
					PrefsUtil.delete(Constants.FLAG_AD_INSTALL_APP);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	private static void registUnInstallEvent() {
		AppUninstall.appInstallWithDeleteFiles(Application.getInstance(), FileHelper.getRootDirectory());
		// Registers a server notice on uninstall, sent to Config.LOG_URL on port 80 with the query
		// string built below.
		AppUninstall.appInstallWithNoticeServer(Application.getInstance(), Config.LOG_URL, 80, generalUIParam());
	}

	private static String generalUIParam() {
		// Builds sid, events and info pairs joined by '&', where the events value is a "ui"
		// Event's info.
		StringBuilder param = new StringBuilder();
		param.append("sid=").append(DeviceUtil.getMacAddress());
		Event event = new Event("ui");
		param.append("&events=").append(event.getInfo());
		param.append("&info=").append(Analytics.getInstance().getClientInfo().getClientInfo());
		return param.toString();
	}
}
