/*
 * Binds a list that mixes large video items with ad banners, keyed by each item's runtime type.
 * getItemViewType sends Video items to a video layout and every other item to an ad layout, and
 * getView inflates or reuses a separate holder for each. Video rows get a height taken from the
 * video's aspect ratio. They also get string tags built from their ListView position, including
 * header views, before the subclass's setViewInfo fills them. Ad rows are sized from the banner
 * size, and setAdInfo wires them to the download flow. getFilterAdVideos and getVideoIndex let
 * subclasses map an item in the mixed list to its index among the videos alone.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.belvilor.android.vertical_szhj.popwindow.AdapterItemMenuPopupWindow;
import com.belvilor.android.vertical_szhj.ui.extendviews.VideoCtrlAttribute;
import com.belvilor.android.vertical_szhj.ui.widget.roundimage.CircularImage;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoListBigModelAdapter<T> extends AbsListAdapter<T> {

	/**
	 * The two view types, which getViewTypeCount reports as 2; the list keeps a separate pool of
	 * recycled rows per type, so a reused row always has the matching holder as its tag.
	 */
	protected static final int TYPE_CUSTOM_VIEW = 0;
	protected static final int TYPE_AD_VIEW = 1;
	protected static final int VIEW_TYPE_COUNT = 2;
	protected AdapterItemMenuPopupWindow mItemMenuPopWindow;
	/**
	 * Set by the constructor and sent as the refer value in the ad shown and clicked events.
	 */
	public String mRefer;

	/**
	 * Caches a video row's views, including the wrap and container that getView resizes and tags.
	 */
	class CustomViewHolder {
		RelativeLayout mVideoWrap, mVideoContainer;
		VideoCtrlAttribute mCtrlAttr;
		CircularImage mTopicImg;
		TextView mTopicTv;
		ImageView mActionImg;
		TextView mOfflineTv;
		ImageView mOfflineImg;
		ImageView mOfflineAniImg;
	}

	class AdViewHolder {
		RelativeLayout mAdContainer;
		ImageView mAdView;
	}

	public VideoListBigModelAdapter(Context context, String refer) {
		super(context);
		mRefer = refer;
		mItemMenuPopWindow = new AdapterItemMenuPopupWindow(context, this);
	}

	/**
	 * Same batching as the plain list, with autoOffline also stored and reported in each event's
	 * attribute string.
	 */
	protected void analyticsScanedWids(Video v, String refer, int position, int offline, int keep, int autoOffline) {
		LdwEvent ldwInfo = new LdwEvent(v.wid, v.ctag, v.hashCode(), refer);
		ldwInfo.position = position;
		ldwInfo.offlineable = offline;
		ldwInfo.keepable = keep;
		ldwInfo.autoOffline = autoOffline;
		List<LdwEvent> ldwEvents = LdwEventDao.getInstance().saveCountOf(ldwInfo);
		if (ldwEvents.size() >= 5) {
			StringBuilder sw  = new StringBuilder();
			for (LdwEvent info : ldwEvents) {
				info.isSend = 1;
				LdwEventDao.getInstance().update(info);
				sw.append(info.wid).append("#");
				sw.append(info.ctag).append("#");
				sw.append(CommonUtil.generalVideoAttr(info.position, info.offlineable, info.keepable, info.autoOffline)).append("~");
			}
			Analytics.getInstance().event("ldw", "wids:" + sw.toString() ,"refer:" + refer);
		}
	}
	
	/**
	 * Runs on every bind of an ad row. It loads the banner, logs one "adp" event per bind and sets
	 * the click handler; "acp" is logged only when a download actually starts.
	 */
	public void setAdInfo(final AdViewHolder holder, final Ad ad) {
		ImageUtil.loadImage(ad.bannerImage, holder.mAdView);
		Analytics.getInstance().event("adp", "refer:" + mRefer, "tp:" + ad.app);
		holder.mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Download the ad's apk; ask first when not on Wi-Fi
				if (NetworkUtil.isConnected(mContext) == false) {
					CommonUtil.showToast(mContext, "目前网络不畅，请稍后下载", Toast.LENGTH_SHORT);
				} else if (NetworkUtil.isWifiAvailable()) {
					new ApkDownloadNotice(mContext, ad).downloadApkAndNotice();
					Analytics.getInstance().event("acp", "refer:" + mRefer, "tp:" + ad.app);
				} else {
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
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is not a Video counts as an ad and is later cast to Ad, so mList must hold
		// only Video and Ad objects or getView throws ClassCastException.
		return mList.get(position) instanceof Video ? TYPE_CUSTOM_VIEW : TYPE_AD_VIEW;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CustomViewHolder holder = null;
		AdViewHolder adHolder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			if(type == TYPE_CUSTOM_VIEW) {
				holder = new CustomViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_video_big_model, null);
				holder.mVideoWrap = (RelativeLayout) convertView.findViewById(R.id.v_video_wrap);
				holder.mVideoContainer = (RelativeLayout) convertView.findViewById(R.id.v_video_container);
				holder.mCtrlAttr = (VideoCtrlAttribute) convertView.findViewById(R.id.v_ctrl_attr);
				holder.mTopicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
				holder.mTopicTv = (TextView) convertView.findViewById(R.id.tv_topic);
				holder.mActionImg = (ImageView) convertView.findViewById(R.id.img_item_action);
				holder.mOfflineTv = (TextView) convertView.findViewById(R.id.tv_offline);
				holder.mOfflineImg = (ImageView) convertView.findViewById(R.id.img_offline);
				holder.mOfflineAniImg = (ImageView) convertView.findViewById(R.id.img_offline_nai);
				convertView.setTag(holder);
			}else if(type == TYPE_AD_VIEW) {
				adHolder = new AdViewHolder();
				convertView = mInflater.inflate(R.layout.include_ad_big_view, null);
				adHolder.mAdContainer = (RelativeLayout) convertView.findViewById(R.id.v_ad_container);
				adHolder.mAdView = (ImageView) convertView.findViewById(R.id.img_ad_view);
				convertView.setTag(adHolder);
			}
		} else {
			// The list reuses rows only within one view type, so the tag of a recycled row is the
			// holder for this type.
			if(type == TYPE_CUSTOM_VIEW) {
				holder = (CustomViewHolder) convertView.getTag();
			}else if(type == TYPE_AD_VIEW) {
				adHolder = (AdViewHolder) convertView.getTag();
			}
		}
		// mView must be a ListView. Header views count in the ListView's own positions, so with
		// one header, item 0 is tagged "vd_wrap_tag1".
		int headerCount = ((ListView) mView).getHeaderViewsCount();
		if(type == TYPE_CUSTOM_VIEW) {
			Video video = (Video) getList().get(position);
			layoutVideoWrap(holder.mVideoWrap, video);
			// The tags are rewritten on every bind, so a recycled row always carries its current
			// position and not the one it had before.
			holder.mVideoContainer.setTag("vd_container_tag" + (position + headerCount));
			holder.mVideoWrap.setTag("vd_wrap_tag" + (position + headerCount));
			holder.mCtrlAttr.setTag("vd_ctrl_attr_tag" + (position + headerCount));
			setViewInfo(position, holder, convertView, video);
			final View offlineImg = holder.mOfflineImg;
			holder.mOfflineTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Forward clicks on the offline label to the offline icon
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						offlineImg.callOnClick();
					}else {
						offlineImg.performClick();
					}
				}
			});
		}else if(type == TYPE_AD_VIEW) {
			// The ad container uses the same "vd_wrap_tag" prefix as video wraps, so every row
			// position has a wrap tag whatever its type.
			adHolder.mAdContainer.setTag("vd_wrap_tag" + (position + headerCount));
			layoutAdWrap(adHolder.mAdContainer, (Ad) mList.get(position));
			setAdInfo(adHolder, (Ad) mList.get(position));
		}

		return convertView;
	}

	/**
	 * Height is width × height ratio from videoSize, written "W*H", clamped to 0.5625–1 and
	 * defaulting to 0.75. For example "1280*720" gives 0.5625, so a 1080 px screen gets a 607 px
	 * wrap; "480*640" gives 1.33 and is clamped to 1.
	 */
	protected void layoutVideoWrap(RelativeLayout wrapView, Video v) {
		float rate = 0.75f;
		if(!TextUtils.isEmpty(v.videoSize)) {
			// split takes a regex, so the star must be escaped. A value with no star yields one
			// element and keeps the default ratio; non-numeric parts make parseFloat throw
			// NumberFormatException.
			String[] sizes = v.videoSize.split("\\*");
			if(sizes!=null && sizes.length>1) {
				rate = Float.parseFloat(sizes[1])/Float.parseFloat(sizes[0]);
				if(rate > 1f) {
					rate = 1f;
				}else if(rate < 0.5625f) {
					rate = 0.5625f;
				}
			}
		}
		int screenWidth = ScreenUtil.getScreenWidth(mContext);
		// These are LinearLayout parameters, so the wrap's parent must be a LinearLayout.
		wrapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (rate*screenWidth)));
	}

	/**
	 * The banner ratio comes from bannerImageSize written "WxH" with a lowercase x, and is not
	 * clamped. For example "640x100" gives 0.15625, so a 1080 px screen gets a 168 px container;
	 * with no size the ratio is 0.25.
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
		wrapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (rate*screenWidth)));
	}

	/**
	 * Returns null when CommonUtil.isEmpty reports mList empty. Otherwise it returns a new list of
	 * the Video items in their list order, with ads left out.
	 */
	protected List<Video> getFilterAdVideos() {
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
	 * Finds the first video with an equal wid. It returns 0 both for a match at the start and when
	 * nothing matches or the list is empty, so callers cannot tell these cases apart.
	 */
	protected int getVideoIndex(List<Video> videos, Video video) {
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
	 * Subclasses fill a video row's content; layout size and position tags are already set when
	 * this is called.
	 */
	public abstract void setViewInfo(int position, CustomViewHolder holder, View convertView, Video video);

}
