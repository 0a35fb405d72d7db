/*
 * Collects device and app details on the UI thread, fetches feedback info from the server on a
 * background thread, and back on the UI thread caches the response and passes any positive count
 * to a listener. mParams and mCurrentDay are filled in onPreExecute and read in the later
 * callbacks, so they depend on AsyncTask running its steps in that order. A preset request flag is
 * sent until a response with preset data has been stored for the current day.
 */
package com.belvilor.android.vertical_szhj.feedback;

import android.os.AsyncTask;
import android.os.Build;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener is optional; when none is set, the fetched count is dropped after the response is
 * cached.
 */
public class FetchFeedbackInfoTask extends AsyncTask<Void, Void, String> {

    private OnFetchedFeedbackInfoListener listener;
    private String mCurrentDay;
    private ParamBuilder mParams;

    public interface OnFetchedFeedbackInfoListener {
        void onFetchedInfo(int count);
    }

    public void setFetchedListener(OnFetchedFeedbackInfoListener l) {
        this.listener = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mParams = new ParamBuilder();
        mParams.append("platform", "and");
        mParams.append("appName", Config.PACKAGE_ID);
        mParams.append("net", NetworkUtil.getNetMode());
        mParams.append("sysInfo", Build.VERSION.RELEASE);
        mParams.append("mobileInfo", Build.BRAND + "_" + Build.MODEL);
        mParams.append("version", Application.getInstance().getVersionName());
        mParams.append("appVersion", WaquApplication.getInstance().getVersionName());

        // 当天尚未同步过预设数据时，请求中带上此参数
        mCurrentDay = DateUtil.getYearConcatDay();
        // The stored day is compared with today's string; for example, a value saved yesterday or
        // none at all adds fetchPreset, and once onPostExecute saves today's value, later runs
        // that day omit it.
        String synchTime = PrefsUtil.getStringPrefs("fb_info_synch_time", "");
        if (StringUtil.isNull(synchTime) || !synchTime.equals(mCurrentDay)) {
            mParams.append("fetchPreset", "1");
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        // Any failure in building the URL or in the request is logged and leaves result null,
        // which onPostExecute ignores.
        try {
            result = ServiceManager.getNetworkService().getSync(
                    WaquAPI.parseGetUrl(mParams.getParamList(), WaquAPI.FETCH_FEEDBACK_INFO));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (!StringUtil.isNull(result)) {
            // The response and the sync day are saved only when the body mentions a preset key, so
            // a reply without presets makes the next run today ask again.
            if (result.contains("appPreset") || result.contains("videoPreset")) {
                PrefsUtil.saveStringPrefs(Constants.FLAG_FETCH_FEEDBACK_INFO, result);
                PrefsUtil.saveStringPrefs("fb_info_synch_time", mCurrentDay);
            }
            try {
                JSONObject json = new JSONObject(result);
                // optInt yields 0 when count is missing or not numeric, so no callback is made in
                // that case.
                int infoCount = json.optInt("count");
                if (infoCount > 0 && listener != null) {
                    listener.onFetchedInfo(infoCount);
                }
            } catch (JSONException e) {
                // Malformed JSON only skips the callback; any caching above has already happened.
                LogUtil.e(e);
            }
        }
    }
}
