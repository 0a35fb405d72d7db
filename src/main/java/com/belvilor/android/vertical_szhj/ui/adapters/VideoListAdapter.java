/*
 * Binds rows of a plain video list and leaves filling each row to a subclass. getView inflates
 * list_item_video once per row, caches its child views in a ViewHolder stored as the row's tag,
 * and shows or hides the edit overlay from the shared mEdit flag. It then calls the subclass's
 * setVideoInfo. setEditModel changes that flag and asks the list to redraw, so every visible row
 * picks up the new overlay state. Subclasses also share mEditList, mListener, the item menu popup
 * and the batched view analytics in analyticsScanedWids.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.popwindow.AdapterItemMenuPopupWindow;
import com.belvilor.android.vertical_szhj.ui.widget.roundimage.CircularImage;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoListAdapter<T> extends AbsListAdapter<T> {

	/**
	 * Read on every getView call to set the edit overlay; change it through setEditModel so rows
	 * already on screen are redrawn.
	 */
	protected boolean mEdit = false;
	/**
	 * getEditList hands out this same list object, so callers and subclasses read and change the
	 * adapter's own selection.
	 */
	protected List<Video> mEditList = new ArrayList<>();
	protected OnSelectDeleteListener mListener;
	protected AdapterItemMenuPopupWindow mItemMenuPopWindow;
	/**
	 * Child views looked up once when a row is inflated, so a recycled row skips every
	 * findViewById call.
	 */
	class ViewHolder {
		public TextView titleTv;
		public ImageView videoIv;
		public TextView watchCountTv;
		public TextView pubTimeTv;
		public TextView durationTv;
		public TextView topicTv;
		public ImageButton videoMenu;
		public ImageView sourceType;
		public ImageView topicImg;
		public TextView mOfflineTv;
		public ImageView mOfflineImg;
		public ImageView mOfflineAniImg;
		public View mEditModel;
		public ImageView mImgEdit;
	}
	
	public VideoListAdapter(Context context) {
		super(context);
		// Built once per adapter with this adapter passed in, and shared by all rows.
		mItemMenuPopWindow = new AdapterItemMenuPopupWindow(context, this);
	}

	/**
	 * Stores one view event; once the store returns 5 or more events, each is marked sent, saved
	 * back, and all are reported in one "ldw" event as "wid#ctag#attr~" entries, each with its own
	 * stored attributes.
	 */
	protected void analyticsScanedWids(Video v, String refer, int position, int offline, int keep) {
		LdwEvent ldwInfo = new LdwEvent(v.wid, v.ctag, v.hashCode(), refer);
		ldwInfo.position = position;
		ldwInfo.offlineable = offline;
		ldwInfo.keepable = keep;
		List<LdwEvent> ldwEvents = LdwEventDao.getInstance().saveCountOf(ldwInfo);
		if (ldwEvents.size() >= 5) {
			StringBuilder sw = new StringBuilder();
			for (LdwEvent info : ldwEvents) {
				info.isSend = 1;
				LdwEventDao.getInstance().update(info);
				sw.append(info.wid).append("#");
				sw.append(info.ctag).append("#");
				sw.append(CommonUtil.generalVideoAttr(info.position, info.offlineable, info.keepable, 0)).append("~");
			}
			Analytics.getInstance().event("ldw", "wids:" + sw.toString() ,"refer:" + refer);
		}
	}

	public void setEditModel(boolean model) {
		mEdit = model;
		// The redraw makes the list call getView again for each visible row, and getView is where
		// mEdit is turned into the overlay's visibility.
		notifyDataSetChanged();
	}

	public boolean getEditModel() {
		return mEdit;
	}

	public List<Video> getEditList() {
		return mEditList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the layout_* attributes on the layout's root are
			// not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_video, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView.findViewById(R.id.video_title);
			holder.videoIv = (ImageView) convertView.findViewById(R.id.video_list_thumbnail);
			holder.watchCountTv = (TextView) convertView.findViewById(R.id.tv_watch_count);
			holder.pubTimeTv = (TextView) convertView.findViewById(R.id.tv_pub_time);
			holder.durationTv = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.topicTv = (TextView) convertView.findViewById(R.id.tv_topic);
			holder.videoMenu = (ImageButton) convertView.findViewById(R.id.iv_video_menu);
			holder.sourceType = (ImageView) convertView.findViewById(R.id.iv_tag);
			holder.topicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
			holder.mOfflineTv = (TextView) convertView.findViewById(R.id.tv_offline);
			holder.mOfflineImg = (ImageView) convertView.findViewById(R.id.img_offline);
			holder.mOfflineAniImg = (ImageView) convertView.findViewById(R.id.img_offline_nai);
			holder.mEditModel = convertView.findViewById(R.id.v_edit_model);
			holder.mImgEdit = (ImageView) convertView.findViewById(R.id.img_edit);
			// Stored as the tag so the else branch can recover the holder when the list hands this
			// row back for reuse.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on fresh and recycled rows alike, so a reused row never keeps the overlay state of
		// the item it showed before.
		if (mEdit) {
			holder.mEditModel.setVisibility(View.VISIBLE);
		} else {
			holder.mEditModel.setVisibility(View.GONE);
		}

		// Runs after the overlay is set, so the subclass sees the row in its final edit state.
		setVideoInfo(convertView, position, holder);
		final View offlineImg = holder.mOfflineImg;
		// The listener is replaced on every bind, so a recycled row forwards to its own offline
		// icon and not to one from an earlier item.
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
		return convertView;
	}

	/**
	 * Subclasses fill the title, thumbnail, counts and offline views for the item at this
	 * position, using the holder's cached views.
	 */
	public abstract void setVideoInfo(View convertView,int position, ViewHolder holder);

	public static interface OnSelectDeleteListener {
		public void select();
	}

	public void setOnSelectDeleteListener(OnSelectDeleteListener l) {
		mListener = l;
	}

}
