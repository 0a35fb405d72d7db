/*
 * On each broadcast, fetches the latest feedback message for this device from the polling API in
 * the background. A non-blank reply is re-broadcast inside the app package to the feedback centre.
 */
package com.belvilor.android.vertical_szhj.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;

/**
 * 消息轮询(waqu_ra_action): 取最新的反馈消息, 有消息时广播给反馈中心
 */
public class MessagePollingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// goAsync keeps the broadcast alive after onReceive returns. result.finish() in
		// onPostExecute releases it, also when the reply is blank.
		final PendingResult result = goAsync();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				ParamBuilder pb = new ParamBuilder();
				// The device's Wi-Fi MAC address identifies it to the server as sid.
				pb.append("sid", DeviceUtil.getMacAddress());
				return ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.POLLING_MSG));
			}

			@Override
			protected void onPostExecute(String msg) {
				if (!StringUtil.isNull(msg)) {
					Intent polling = new Intent(Constants.ACTION_FB_CENTER_POLLING);
					polling.setPackage(context.getPackageName());
					polling.putExtra(Constants.EXTRA_POLLING_MSG, msg);
					context.sendBroadcast(polling);
				}
				result.finish();
			}
		}.execute();
	}
}
