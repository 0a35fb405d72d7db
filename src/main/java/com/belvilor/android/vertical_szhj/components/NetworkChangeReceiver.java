/*
 * Reacts to each received broadcast by re-registering refresh, Zerom download and message polling.
 * On a connectivity change it also schedules a latest-video check and initializes the parser when
 * connected. It then starts background downloads on Wi-Fi and stops them otherwise.
 */
package com.belvilor.android.vertical_szhj.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.parser.WParser;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.config.Settings;

/**
 * 网络状态变化(数据流量<->wifi,有流量<->无流量)
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.d("---------------NetworkChangeReceiver.action: "+action);
        // These three registrations run for every received action, not only for connectivity
        // changes.
        Settings.registFlushEvents(context);//刷新
        Settings.registZeromDownload(context);//下载
        Settings.registMessagePolling(context);//消息轮询
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            changeNet(context);
        }
    }

    /**
     * 网络变化操作
     */
    private void changeNet(Context context) {
        latestVideoTip();
        if(NetworkUtil.isConnected(context)){
        	// 初始化解析器
        	WParser.getInstance().init();
        }
        // wifi下后台下载,否则停止下载
        if (NetworkUtil.isWifiAvailable()) {
        	Settings.registZeromDownload(context);
        } else {
        	// Off Wi-Fi, including when there is no network at all, running downloads are stopped.
        	DownloadHelper.getInstance().stop();
        }
    }

    /**
     * 检查提示
     */
    private void latestVideoTip() {
    	// Any pending check message is removed first, so rapid network changes leave one check
    	// that fires a minute after the last change.
    	WaquApplication.getInstance().mHandler.removeMessages(WaquApplication.MSG_CHECK_LATEST_VIDEO_TIP);
    	WaquApplication.getInstance().mHandler.sendEmptyMessageDelayed(WaquApplication.MSG_CHECK_LATEST_VIDEO_TIP,60000);//一分钟后执行
    }
}
