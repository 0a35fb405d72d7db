/*
 * Shows the home recommendation feed as an autoplaying video list, fetched 5 videos at a time.
 * requestLoadData starts a LoadDataTask, which builds its URL from the last page kept in
 * mVideoContent. Its onPostExecute appends videos and ads to the shared adapter, saves the page's
 * wids and last_post to prefs, and updates the status view and footer. During a first load,
 * mHandler also acts as a timer: a delayed REQUEST_FIRST message opens a dialog offering
 * downloaded videos unless a page with videos removes that message first, and a REQUEST_PV message
 * starts playback. onAttach must run before onCreateView, because the adapter and the dialog use
 * mContext.
 */
package com.belvilor.android.vertical_szhj.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.RecomVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;
import com.belvilor.android.vertical_szhj.ui.widget.ScrollOverListView;

import java.util.ArrayList;
import java.util.List;

public class RecomFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener ,LoadStatusView.OnLoadErrorListener{

	/**
	 * These load types double as mHandler message codes: REQUEST_FIRST fires the slow-network tip
	 * and REQUEST_PV starts playback.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_PV = 1;

	private RecomVideoListAdapter mAdapter;
	public AutoPlayListView mListView;
	private LoadStatusView mStatusView;
	/**
	 * Holds the last page that had videos; its last_post becomes the start of the next request,
	 * and while it is null the request has no start.
	 */
	private VideosContent mVideoContent;
	/**
	 * Built once and then reused, so later timeouts only show it again.
	 */
	private AlertDialog mTimeoutDialog;
	/**
	 * Set in onAttach by a cast, so the host activity must be a MainActivity.
	 */
	private MainActivity mContext;

	public static BaseFragment getInstance() {
		return new RecomFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_recom, null);
        
		mListView = (AutoPlayListView) view.findViewById(R.id.video_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.lsv_context);
		
		// With an adapter that already exists but has no rows, no load is started below, so the
		// recreated view shows the network error state instead of an empty list.
		if(mAdapter != null && CommonUtil.isEmpty(mAdapter.getList())){
			mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
		}
		// Only the first view creation loads data; later views reuse the adapter and its rows
		// without fetching again, and the adapter follows the list of the current view.
		if(mAdapter == null){
			mAdapter = new RecomVideoListAdapter(mContext, "phome");
			
			requestLoadData(REQUEST_FIRST);
		}
		mAdapter.setAbsView(mListView);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);
        
		return view;
	}
	
	@Override
	public void refreshData() {
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onFragmentResume() {
		Analytics.getInstance().onPageStart("phome");
		if(mListView != null){
			// mListView stays null until onCreateView runs, so a resume before the view exists
			// does nothing.
			mListView.playCurrentVideo();
		}
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("phome");
		if(mListView != null){
			mListView.stopPlayVideo();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (MainActivity) activity;
	}

	@Override
	public void onMore() {
		// REQUEST_PV makes onPostExecute end the list's load-more state rather than touch the
		// status view.
		requestLoadData(REQUEST_PV);
	}

	/**
	 * Pull-down refresh does nothing; the feed only grows through onMore.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onError() {
		// A retry from the status view reruns the first load, which shows the loading state again
		// and rearms the slow-network timer.
		requestLoadData(REQUEST_FIRST);	
	}
	
	
	/**
	 * refresh adapter
	 */
	public void refreshAdapter(){
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * data load judgment
	 */
	private Handler mHandler = new Handler(){
		// Runs on the looper of the thread that constructed the fragment. A REQUEST_FIRST message
		// arrives only if no first page with videos removed it in time, and REQUEST_PV is posted
		// 100 ms after such a page.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_FIRST:
				loadDataErrorTip();
				break;
			case REQUEST_PV:
				mListView.playCurrentVideo();
				break;
			}
		};
	};
	
	/**
	 * tips to user for slow network
	 */
	private void loadDataErrorTip() {
		// Skip when the activity is gone or TAB_LOCAL, the tab the confirm button switches to, is
		// already selected.
		if(mContext == null || mContext.isFinishing() || mContext.getSelectTab() == MainActivity.TAB_LOCAL){
			return;
		}
		// The tip appears only when getDownloadedList(true) returns at least one item.
		if(ZeromVideoDao.getInstance().getDownloadedList(true).size() == 0){
			return;
		}
		// An existing dialog is shown again rather than rebuilt, so its negative label keeps the
		// connection state from the time it was first built.
		if(mTimeoutDialog != null){
			if(!mTimeoutDialog.isShowing()){
				mTimeoutDialog.show();	
			}
			return;
		}
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(mContext);
		localBuilder.setMessage("目前网络不畅，是否观看本地视频");
		localBuilder.setPositiveButton(mContext.getString(R.string.action_confirm),new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					mContext.setSelectTab(MainActivity.TAB_LOCAL);
					Analytics.getInstance().event("hsz");
				}
			});
		// The label is chosen once, at build time. The click checks the connection again and
		// reloads only when offline; while connected it just closes the dialog and the pending
		// request carries on.
		localBuilder.setNegativeButton(NetworkUtil.isConnected(mContext)?"继续等待":"重新加载",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					if(!NetworkUtil.isConnected(mContext)){
						requestLoadData(REQUEST_FIRST);
					}
					// Logs w:1 or w:0 for the connection state at click time.
					Analytics.getInstance().event("hwl", "w:"+(NetworkUtil.isConnected(mContext)?"1":"0"));
				}
			});

		if(!mContext.isFinishing()){
			mTimeoutDialog = localBuilder.show();
		}
	}

	/*=====================异步数据加载 start====================*/
	/**
	 * loading data
	 * 
	 */
	private final class LoadDataTask extends AsyncTask<String, Void, String> {

		private int mLoadType = REQUEST_PV ;

		public LoadDataTask(int loadType){
			mLoadType = loadType;
		}

		/**
		 * convert list
		 */
		private List<Object> toObjectList(List<?> list) {
			// An empty input returns null, not an empty list. Otherwise the elements are copied
			// into a List<Object> so that videos and ads can both be passed to addAll.
			List<Object> objects = null;
			if (CommonUtil.isEmpty(list)) {
				return objects;
			}
			objects = new ArrayList<Object>();
			for (Object object : list) {
				objects.add(object);				
			}
			return objects;
		}

		/**
		 * builds the request url
		 */
		private String getRequestUrl() {
			ParamBuilder paramBuilder = new ParamBuilder();
			// Paging is 5 items; start is last_post of the last page with videos. The first
			// request has no start.
			paramBuilder.append("size", 5);
			if(mVideoContent != null)
				paramBuilder.append("start", mVideoContent.last_post);
			if(mLoadType == REQUEST_FIRST){
				// The saved wids are joined with a trailing tilde, e.g. "12~34~". An empty string
				// is sent when nothing has been saved yet.
				paramBuilder.append("scanned", PrefsUtil.getStringPrefs(Constants.FLAG_LATEST_RECOM_WIDS, ""));
			}
			
			return WaquAPI.parseGetUrl(paramBuilder.getParamList(), WaquAPI.PREVIOUS_VIDEOS);
		}
		
		@Override
		protected void onPreExecute() {
			if(mLoadType == REQUEST_FIRST){
				mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
				// The slow-network tip fires after 5000 ms when connected and after 100 ms when
				// offline, so an offline user sees it almost at once.
				mHandler.sendEmptyMessageDelayed(REQUEST_FIRST, NetworkUtil.isConnected(mContext)?5000:100);
			}
		}
		
		@Override
		protected String doInBackground(String... strings) {	
			String url = getRequestUrl();
			System.out.println("url = "+url);
			// Runs on a worker thread; its result goes to onPostExecute on the main thread.
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String json) {
			// The loading state ends before the result is checked, so it also clears on failure;
			// the else branch below then picks empty or error.
			if(mLoadType == REQUEST_FIRST){
				mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			}else if(mLoadType == REQUEST_PV){
				mListView.loadMoreComplete();
			}
			// Only a page with videos replaces mVideoContent, so after a failed or empty response
			// the next request still continues from the last page shown.
			VideosContent content = JsonUtil.fromJson(json, VideosContent.class);
			if(content != null  && !CommonUtil.isEmpty(content.datas)){
				mVideoContent = content;
				if(mLoadType == REQUEST_FIRST){
					mHandler.removeMessages(REQUEST_FIRST);
				}
				StringBuilder wids = new StringBuilder();
				for(ScanVideo wv:mVideoContent.datas){
					wids.append(wv.wid).append("~");
				}
				// Each page with videos overwrites this, so scanned on the next first load lists
				// only that page's wids.
				PrefsUtil.saveStringPrefs(Constants.FLAG_LATEST_RECOM_WIDS, wids.toString());
				
				PrefsUtil.saveStringPrefs(Constants.FLAG_RECOM_LAST_POST, mVideoContent.last_post);
				
				// Videos are added before ads, after the rows already present; nothing is cleared
				// here.
				mAdapter.addAll(toObjectList(mVideoContent.datas));
				if(!CommonUtil.isEmpty(mVideoContent.getAds()))
					mAdapter.addAll(toObjectList(mVideoContent.getAds()));
				
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
				// A page with videos closes a dialog that is still open.
				if(mTimeoutDialog != null && mTimeoutDialog.isShowing()){
					mTimeoutDialog.dismiss();
				}
				
				// Autoplay after the first page only while TAB_RECOM is selected. mHandler runs
				// playCurrentVideo 100 ms later.
				if(mLoadType == REQUEST_FIRST && mContext.getSelectTab() == MainActivity.TAB_RECOM)
					mHandler.sendEmptyMessageDelayed(REQUEST_PV, 100);
			}else{
				if(mLoadType == REQUEST_FIRST){
					// Connected with no videos shows the empty state; offline shows the network
					// error.
					mStatusView.setStatus(NetworkUtil.isConnected(mContext)?LoadStatusView.Status.STATUS_EMPTY:LoadStatusView.Status.STATUS_NET_ERROR);
				}
				// The footer is hidden after any failed or empty page, whatever the load type.
				mListView.setHideFooter();
			}
		}
	}

	@Override
	public void destroy() {
		// Stops playback when the host tears the fragment down; the null check covers a fragment
		// whose view was never created.
		if(mListView != null){
			mListView.stopPlayVideo();
		}
	}
	
	/**
	 * 请求数据
	 * 
	 * @param loadType 加载类型
	 */
	public void requestLoadData(int loadType) {
		// Each call starts a new task. Tasks share mVideoContent, and each page with videos
		// overwrites it.
		new LoadDataTask(loadType).execute();
	}
	/*=====================异步数据加载 end====================*/
}
