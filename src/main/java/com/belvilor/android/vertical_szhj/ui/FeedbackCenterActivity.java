/*
 * Loads the conversation with a GET and posts new messages from a background task, both keyed by
 * the device MAC address as sid. A receiver registered in onCreate reloads the conversation on
 * each polling broadcast; a successful post also reloads it. mMsgs backs the adapter and is
 * rewritten in place on each load.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 意见反馈: the conversation with the service (reading it marks the replies read on the server)
 * and the form that sends a new message. The conversation reloads when message polling finds news.
 */
public class FeedbackCenterActivity extends BaseActivity implements View.OnClickListener {

	private EditText mContentEt;
	private EditText mContactEt;
	/**
	 * Each row is a map with the keys who and content, which the SimpleAdapter binds to text1 and
	 * text2. This list object must stay the one the adapter holds, so it is cleared and refilled,
	 * never replaced.
	 */
	private List<Map<String, String>> mMsgs = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;
	private BroadcastReceiver mPollingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadSession();
		}
	};

	public static void invoke(Context context) {
		context.startActivity(new Intent(context, FeedbackCenterActivity.class));
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.layer_feedback_center);
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_feedback);
		mContentEt = (EditText) findViewById(R.id.et_feedback_content);
		mContactEt = (EditText) findViewById(R.id.et_feedback_contact);
		// The contact field is pre-filled from preferences; onClick saves it on every send.
		mContactEt.setText(PrefsUtil.getStringPrefs(Constants.FLAG_FEEDBACK_CONTACT, ""));
		mAdapter = new SimpleAdapter(this, mMsgs, android.R.layout.simple_list_item_2,
				new String[] {"who", "content"}, new int[] {android.R.id.text1, android.R.id.text2});
		((ListView) findViewById(R.id.lv_feedback)).setAdapter(mAdapter);
		findViewById(R.id.btn_feedback_send).setOnClickListener(this);
		registerReceiver(mPollingReceiver, new IntentFilter(Constants.ACTION_FB_CENTER_POLLING));
		loadSession();
	}

	private static String getSessionUrl() {
		ParamBuilder pb = new ParamBuilder();
		pb.append("sid", DeviceUtil.getMacAddress());
		return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.FEEDBACK_SESSION);
	}

	private void loadSession() {
		ServiceManager.getNetworkService().get(getSessionUrl(), new RequestListener() {
			@Override
			public void onComplete(int status, String response) {
				// A reply is shown only when its status is 200 and the activity is not finishing,
				// since the request can complete after the screen has closed.
				if (status == 200 && !isFinishing()) {
					showSession(response);
				}
			}
		});
	}

	/**
	 * Shows the "datas" messages in order, each marked as the user's or as a reply.
	 */
	private void showSession(String response) {
		try {
			JSONArray datas = new JSONObject(response).optJSONArray("datas");
			// A response that is not a JSON object throws before the clear, so the old rows stay.
			// A missing datas array gives an empty list. A non-object element stops the loop and
			// leaves the rows parsed so far without notifying the adapter.
			mMsgs.clear();
			for (int i = 0; datas != null && i < datas.length(); i++) {
				JSONObject msg = datas.getJSONObject(i);
				Map<String, String> row = new HashMap<String, String>(2);
				// A message with reply true is labelled as a reply; any other message, including
				// one without the flag, is labelled as the user's.
				row.put("who", getString(msg.optBoolean("reply") ? R.string.feedback_reply : R.string.feedback_me));
				row.put("content", msg.optString("content"));
				mMsgs.add(row);
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onClick(View v) {
		final String content = mContentEt.getText().toString().trim();
		if (StringUtil.isNull(content)) {
			CommonUtil.showToast(this, R.string.feedback_empty, Toast.LENGTH_SHORT);
			return;
		}
		String contact = mContactEt.getText().toString().trim();
		// The contact is saved before the request, so it is kept even when the post fails.
		PrefsUtil.saveStringPrefs(Constants.FLAG_FEEDBACK_CONTACT, contact);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("sid", DeviceUtil.getMacAddress());
		params.put("content", content);
		params.put("contact", contact);
		params.put("platform", "and");
		params.put("appName", Config.PACKAGE_ID);
		params.put("version", Application.getInstance().getVersionName());
		// The post runs off the main thread, and its result is checked back on the main thread.
		// Success means the reply text contains "true". Only then is the content field cleared, so
		// a failed message stays in the field to be sent again.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				HttpRequester requester = new HttpRequester();
				requester.setParams(params);
				return ServiceManager.getNetworkService().post(WaquAPI.FEEDBACK, requester);
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null && result.contains("true")) {
					mContentEt.setText("");
					loadSession();
				} else {
					CommonUtil.showToast(FeedbackCenterActivity.this, R.string.net_error, Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate and happens before super.onDestroy.
		unregisterReceiver(mPollingReceiver);
		super.onDestroy();
	}

	@Override
	public String getRefer() {
		return "pfeedback";
	}
}
