/*
 * Shows a drop-down popup listing topics in two sections: cached liked topics, and cached
 * recommended topics with any liked ones removed. The outer class owns a focusable PopupWindow and
 * listens for its dismissal. The inner view inflates the layout, builds the adapter, and handles
 * clicks on the background, the "more" footer and list items. Each showing rebuilds the data first
 * and then animates in. On dismissal, the ids the adapter collected as scanned are sent in an
 * "ldc" analytics event and then cleared.
 */
package com.belvilor.android.vertical_szhj.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.ui.BaseActivity;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;
import com.belvilor.android.vertical_szhj.ui.TopicsActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.LikeTopicsAdapter;
import com.belvilor.android.vertical_szhj.ui.widget.pinnedlistview.PinnedHeaderListView;

import java.util.List;

public class TopicLikePopupWindow implements PopupWindow.OnDismissListener {
	private BaseActivity mContext;
	private PopupWindow mLikeListPopupWindow;
	
	public PopupLikeListView mPopupListView;
	
	public TopicLikePopupWindow(BaseActivity context) {
		mContext = context;
		mPopupListView = new PopupLikeListView(mContext);
		// Window height is the screen height less 72dp converted to pixels. True makes it
		// focusable.
		mLikeListPopupWindow = new PopupWindow(mPopupListView,
				LinearLayout.LayoutParams.MATCH_PARENT, 
				ScreenUtil.getScreenHeight(mContext) - ScreenUtil.dip2px(mContext, 72f), true);
		mLikeListPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap)null));
		mLikeListPopupWindow.setAnimationStyle(0);
		// Listening for dismissal lets the analytics flush run however the window closes: outside
		// touch, back key, or the explicit dismiss calls below.
		mLikeListPopupWindow.setOnDismissListener(this);
	}
	
	public void showPopLikeListView(View anchor) {
		mPopupListView.mListViewBg.setVisibility(View.GONE);
		mPopupListView.mListViewArea.setVisibility(View.GONE);
        // Rebuilds the adapter from the current caches before the window shows. This replaces the
        // previous adapter, so onDismiss later reads the newest one.
        mPopupListView.refreshData();
		mLikeListPopupWindow.showAsDropDown(anchor, 0, 0);
		//View区域动画
		AlphaAnimation alphaAn = new AlphaAnimation(0f, 1f);
		alphaAn.setDuration(260);
		mPopupListView.mListViewBg.setVisibility(View.VISIBLE);
		mPopupListView.mListViewBg.startAnimation(alphaAn);
		//列表展开动画
		TranslateAnimation transAn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
		// Together with the translation above, the list slides in from a full parent width to the
		// right over 300 ms while the background fades in over 260 ms.
		transAn.setDuration(300);
		mPopupListView.mListViewArea.setVisibility(View.VISIBLE);//开始设置为不可见的，需要显示时，再设置为可见
		mPopupListView.mListViewArea.startAnimation(transAn);
	}
	
	@Override
	public void onDismiss () {
		// Reports only when an adapter exists and its scanned-id string is non-empty. Clearing
		// afterwards keeps the same ids from being reported again on the next dismissal.
		if (mPopupListView != null && mPopupListView.mLikeTopicAdapter != null 
				&& !TextUtils.isEmpty(mPopupListView.mLikeTopicAdapter.getScanedCids())) {
			Analytics.getInstance().event("ldc", "cids:" + mPopupListView.mLikeTopicAdapter.getScanedCids());
			mPopupListView.mLikeTopicAdapter.clearScanedCids();
		}
	}
	
	public class PopupLikeListView extends LinearLayout implements View.OnClickListener{
	
		public PinnedHeaderListView mLikeTopicsListView;
		public LikeTopicsAdapter mLikeTopicAdapter;
		public View mListViewBg;
		public View mListViewArea;
		public View mFooterView;
		
		/**
		 * initView must run first, because initData sets its adapter on the list view that
		 * initView looks up.
		 */
		public PopupLikeListView(Context context) {
			super(context);
			initView();
			initData();
		}
		
		public void initView() {
			LayoutInflater.from(getContext()).inflate(R.layout.include_popup_like_list, this);

			mFooterView = findViewById(R.id.tv_more);

			mLikeTopicsListView = (PinnedHeaderListView) findViewById(R.id.lv_like_topic);
			
			mListViewArea = findViewById(R.id.list_area);
			mListViewBg = findViewById(R.id.v_bg);
			mListViewBg.setOnClickListener(this);
			mFooterView.setOnClickListener(this);

			// This listener is PinnedHeaderListView's own type, which passes a section and a
			// position within that section instead of a flat index.
			mLikeTopicsListView.setOnItemClickListener(new PinOnItemClickListener());
		}
		
		public void initData () {
			// Duplicates are removed directly from the list object returned by
			// getCachedRecomTopics.
			List<Topic> mLikeTopics = TopicLike.getCachedLikeTopics();
			List<Topic> mRecomTopics = TopicLike.getCachedRecomTopics();
			//本地和数据端叠加部分，去重处理
			for (int i=0; i<mLikeTopics.size(); i++) {
				Topic lt = mLikeTopics.get(i);
				for (int j=0; j<mRecomTopics.size(); j++) {
					if (mRecomTopics.get(j).cid.equals(lt.cid)) {
						mRecomTopics.remove(j);
						j--;
					}
				}
			}
			mLikeTopicAdapter = new LikeTopicsAdapter(TopicLikePopupWindow.this.mContext);
			// Gives the adapter a reference back to this popup.
			mLikeTopicAdapter.setLikePw(TopicLikePopupWindow.this);
			mLikeTopicAdapter.setLikedList(mLikeTopics);
			mLikeTopicAdapter.setRecomList(mRecomTopics);
			mLikeTopicsListView.setAdapter(mLikeTopicAdapter);
			
		}
		
		public void refreshData () {
			initData();
		}
		
		@Override
		public void onClick(View view) {
			// Every click closes the popup first, including a tap on the background. Only the
			// footer also opens the topics screen and logs "ldcmc".
			mLikeListPopupWindow.dismiss();
			TopicLikePopupWindow.this.mContext.onPopupWindowAction(false);
			if (view == mFooterView) {
				TopicsActivity.invoke(TopicLikePopupWindow.this.mContext);
				Analytics.getInstance().event("ldcmc");
			}
		}
		
		private class PinOnItemClickListener extends PinnedHeaderListView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int section, int position, long id) {
				Topic topic = null;
				// Section 0 is the liked list and any other section is the recommended list.
				// Position indexes into the chosen list.
				if (section == 0) {
					topic = mLikeTopicAdapter.getLikedList().get(position);
				} else  {
					topic = mLikeTopicAdapter.getRecomList().get(position);
				} 
				TopicVideosActivity.invoke(TopicLikePopupWindow.this.mContext, topic);
				mLikeListPopupWindow.dismiss();
				TopicLikePopupWindow.this.mContext.onPopupWindowAction(false);
				
				// Logs the chosen topic's cid after the screen is launched and the popup is
				// dismissed.
				Analytics.getInstance().event("ldcc", "tid:" + topic.cid);
			}

			/**
			 * Section header clicks are ignored.
			 */
			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view,
					int section, long id) {
				
			}
		}
	}

}
