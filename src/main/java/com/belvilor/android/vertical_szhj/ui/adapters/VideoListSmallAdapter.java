/*
 * Binds a list that mixes small video rows with ad banners, keyed by each item's runtime type.
 * getItemViewType sends Video items to the small video layout and every other item to the small ad
 * layout. getView inflates or reuses a per-type holder and passes video rows to the subclass's
 * setVideoInfo. Ad rows are sized to the screen width minus side margins and wired to the download
 * flow in setAdInfo. getFilterAdVideos and getVideoIndex are public here, so callers outside the
 * adapter can map a mixed-list item to its index among the videos alone.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.Ad;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ad.ApkDownloadNotice;
import com.belvilor.android.vertical_szhj.dialog.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoListSmallAdapter<T> extends AbsListAdapter<T> {

	/**
	 * The two view types, which getViewTypeCount reports as 2; the list recycles rows only within
	 * a type, so a reused row's tag always matches its holder class.
	 */
	protected static final int TYPE_CUSTOM_VIEW = 0;
	protected static final int TYPE_AD_VIEW = 1;
	protected static final int VIEW_TYPE_COUNT = 2;
	/**
	 * Set by the constructor and sent as the refer value in the ad shown and clicked events.
	 */
	public String mRefer;

	/**
	 * Cached views of a small video row, filled in by the subclass through setVideoInfo.
	 */
	class ViewHolder {
		public TextView titleTv;
		public ImageView videoIv;
		public TextView watchCountTv;
		public TextView pubTimeTv;
		public TextView durationTv;
		public ImageView videoLocal;
		public ViewGroup itemArea;
	}

	class AdViewHolder {
		RelativeLayout mAdContainer;
		ImageView mAdView;
	}

	public VideoListSmallAdapter(Context context, String refer) {
		super(context);
		mRefer = refer;
	}

	/**
	 * Like the other lists but stores only the position; each event's attribute string is built
	 * with its stored position and offline, keep and autoOffline all 0.
	 */
	protected void analyticsScanedWids(Video v, String refer, int position) {
		LdwEvent ldwInfo = new LdwEvent(v.wid, v.ctag, v.hashCode(), refer);
		ldwInfo.position = position;
		List<LdwEvent> ldwEvents = LdwEventDao.getInstance().saveCountOf(ldwInfo);
		if (ldwEvents.size() >= 5) {
			StringBuilder sw = new StringBuilder();
			for (LdwEvent info : ldwEvents) {
				info.isSend = 1;
				LdwEventDao.getInstance().update(info);
				sw.append(info.wid).append("#");
				sw.append(info.ctag).append("#");
				sw.append(CommonUtil.generalVideoAttr(info.position, 0, 0, 0)).append("~");
			}
			Analytics.getInstance().event("ldw", "wids:" + sw.toString() ,"refer:" + refer);
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is not a Video is treated as an ad and cast to Ad in getView, so mList
		// must hold only Video and Ad objects.
		return mList.get(position) instanceof Video ? TYPE_CUSTOM_VIEW : TYPE_AD_VIEW;
	}
	
	/**
	 * Runs on every bind of an ad row. It logs one "adp" event per bind, while "acp" is logged
	 * only when a download starts, straight away on Wi-Fi or after the dialog otherwise.
	 */
	public void setAdInfo(final AdViewHolder holder, final Ad ad) {
		ImageUtil.loadImage(ad.bannerImage, holder.mAdView);
		Analytics.getInstance().event("adp", "refer:" + mRefer, "tp:" + ad.app);
		holder.mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Download the ad's apk; ask first when not on Wi-Fi
				if(NetworkUtil.isConnected(mContext) == false) {
					CommonUtil.showToast(mContext, "目前网络不畅，请稍后下载", Toast.LENGTH_SHORT);
				}else if(NetworkUtil.isWifiAvailable()) {
					new ApkDownloadNotice(mContext, ad).downloadApkAndNotice();
					Analytics.getInstance().event("acp", "refer:" + mRefer, "tp:" + ad.app);
				}else {
					// The listener passed here starts the same download and logs the same "acp"
					// event as the Wi-Fi branch.
					MAlertDialog.showAlert(mContext, "", R.string.download_ad_apk_tip, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new ApkDownloadNotice(mContext, ad).downloadApkAndNotice();
							Analytics.getInstance().event("acp", "refer:" + mRefer, "tp:" + ad.app);
						}
					});
				}
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the holder for this row's type is set; the other stays null and is not used below.
		ViewHolder holder = null;
		AdViewHolder adHolder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			if(type == TYPE_CUSTOM_VIEW) {
				// Inflating with a null parent means the layout_* attributes on the layout's root
				// are not applied.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_video_small_model, null);
				holder = new ViewHolder();
				holder.itemArea = (ViewGroup) convertView.findViewById(R.id.v_item_area);
				holder.titleTv = (TextView) convertView.findViewById(R.id.video_title);
				holder.videoIv = (ImageView) convertView.findViewById(R.id.video_list_thumbnail);
				holder.watchCountTv = (TextView) convertView.findViewById(R.id.tv_watch_count);
				holder.pubTimeTv = (TextView) convertView.findViewById(R.id.tv_pub_time);
				holder.durationTv = (TextView) convertView.findViewById(R.id.tv_duration);
				holder.videoLocal = (ImageView) convertView.findViewById(R.id.img_local);
				convertView.setTag(holder);
			}else if(type == TYPE_AD_VIEW) {
				adHolder = new AdViewHolder();
				convertView = mInflater.inflate(R.layout.include_ad_small_view, null);
				adHolder.mAdContainer = (RelativeLayout) convertView.findViewById(R.id.v_ad_container);
				adHolder.mAdView = (ImageView) convertView.findViewById(R.id.img_ad_view);
				convertView.setTag(adHolder);
			}
		} else {
			if(type == TYPE_CUSTOM_VIEW) {
				holder = (ViewHolder) convertView.getTag();
			}else if(type == TYPE_AD_VIEW) {
				adHolder = (AdViewHolder) convertView.getTag();
			}
		}

		if(type == TYPE_CUSTOM_VIEW) {
			// Video rows get no size or position tags here, unlike the large list; everything is
			// left to the subclass.
			setVideoInfo(convertView, position, holder);
		}else if(type == TYPE_AD_VIEW) {
			Ad ad = (Ad) mList.get(position);
			layoutAdWrap(adHolder.mAdContainer, ad);
			setAdInfo(adHolder, ad);
		}

		return convertView;
	}

	/**
	 * Same "WxH" ratio and 0.25 default as the large list, but the width first loses twice
	 * ScreenUtil.dip2px(mContext, 10). For example, with a 1080 px screen and 30 px for that
	 * value, a "640x100" banner gets 0.15625 × 1020 = 159 px.
	 */
	protected void layoutAdWrap(RelativeLayout wrapView, Ad ad) {
		float rate = 0.25f;
		if(!TextUtils.isEmpty(ad.bannerImageSize)) {
			String[] sizes = ad.bannerImageSize.split("x");
			if(sizes!=null && sizes.length>1) {
				rate = Float.parseFloat(sizes[1])/Float.parseFloat(sizes[0]);
			}
		}
		int screenWidth = ScreenUtil.getScreenWidth(mContext);
		screenWidth = screenWidth-(ScreenUtil.dip2px(mContext, 10)*2);
		wrapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (rate*screenWidth)));
	}

	/**
	 * Returns null when CommonUtil.isEmpty reports mList empty. Otherwise it returns a new list of
	 * the Video items in order, with ads left out.
	 */
	public List<Video> getFilterAdVideos() {
		List<Video> videos = null;
		if(!CommonUtil.isEmpty(mList)) {
			videos = new ArrayList<Video>();
			for(int i=0; i<mList.size(); i++) {
				Object o = mList.get(i);
				if(o instanceof Video) {
					videos.add((Video)o);
				}
			}
		}
		return videos;
	}
	
	/**
	 * Matches on wid and returns the first hit. It returns 0 for no match or an empty list as
	 * well, which is the same result as a match at index 0.
	 */
	public int getVideoIndex(List<Video> videos, Video video) {
		if (!CommonUtil.isEmpty(videos)) {
			for (int i=0; i<videos.size(); i++) {
				if (videos.get(i).wid.equals(video.wid)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Subclasses bind the video at this position into the holder's cached views.
	 */
	public abstract void setVideoInfo(View convertView, int position, ViewHolder holder);

}
