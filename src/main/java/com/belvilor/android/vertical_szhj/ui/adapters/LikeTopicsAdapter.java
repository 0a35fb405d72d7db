/*
 * Feeds a pinned list with two sections: section 0 holds the topics the user likes, section 1
 * recommended topics, and each row shows an image, a name, a like count and a like toggle. Tapping
 * the toggle either asks for confirmation and then unlikes the topic, removing it from the liked
 * list and deleting its stored record, or likes it at once and saves the record. Both branches
 * then refresh the popup's list through mLikePw, so setLikePw has to be called before any toggle
 * is tapped. While rows are bound, each topic cid is collected into a "~"-terminated string that
 * callers read with getScanedCids and reset with clearScanedCids.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.dialog.MAlertDialog;
import com.belvilor.android.vertical_szhj.popwindow.TopicLikePopupWindow;
import com.belvilor.android.vertical_szhj.ui.widget.pinnedlistview.SectionedBaseAdapter;
import com.belvilor.android.vertical_szhj.ui.widget.roundimage.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐话题适配器
 */
public class LikeTopicsAdapter extends SectionedBaseAdapter {

	private List<Topic> mLikedList;
	private List<Topic> mRecomList;
	private Context mContext;
	private LayoutInflater mInflater;
	private TopicLikePopupWindow mLikePw;
	/**
	 * Cids of the topic rows bound so far, each followed by "~", for example "12~34~".
	 */
	private StringBuilder scanedCids;

	public LikeTopicsAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mLikedList = new ArrayList<Topic>();
		this.mRecomList = new ArrayList<Topic>();
		scanedCids = new StringBuilder();
	}

	public void clearScanedCids() {
		// Empties the builder in place, so later appends reuse the same instance.
		scanedCids.delete(0, scanedCids.length());
	}

	public String getScanedCids() {
		return scanedCids.toString();
	}

	/**
	 * Appends to the current rows instead of replacing them, so passing the same topics twice
	 * shows each of them twice.
	 */
	public void setLikedList(List<Topic> likedList) {
		mLikedList.addAll(likedList);
	}

	public List<Topic> getLikedList() {
		return mLikedList;
	}

	/**
	 * Also appends, like setLikedList.
	 */
	public void setRecomList(List<Topic> recomList) {
		mRecomList.addAll(recomList);
	}

	public List<Topic> getRecomList() {
		return mRecomList;
	}

	public void setLikePw(TopicLikePopupWindow likePw) {
		this.mLikePw = likePw;
	}

	/**
	 * Rows are read straight from the two lists in getItemView, so the item and id lookups are not
	 * used for binding.
	 */
	@Override
	public Object getItem(int section, int position) {
		return null;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return 2;
	}

	@Override
	public int getCountForSection(int section) {
		// Section 0 maps to the liked list and section 1 to the recommended list; any other index
		// gives 0 rows.
		if (section == 0) {
			return mLikedList != null ? mLikedList.size() : 0;
		} else if (section == 1) {
			return mRecomList != null ? mRecomList.size() : 0;
		}
		return 0;
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_like_channel, null);
			holder = new ViewHolder();
			holder.topicName = (TextView) convertView.findViewById(R.id.tv_like_channel_name);
			holder.topicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
			holder.topicLike = (ImageView) convertView.findViewById(R.id.img_like);
			holder.topicLikCount = (TextView) convertView.findViewById(R.id.tv_like_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Topic clickedTopic;
		// Any section other than 0 reads the recommended list.
		if (section == 0) {
			clickedTopic = mLikedList.get(position);
		} else {
			clickedTopic = mRecomList.get(position);
		}

		if (clickedTopic != null) {
			String turl = String.format(WaquAPI.TOPIC_IMG_URL, clickedTopic.cid);
			ImageUtil.loadImage(turl, holder.topicImg);
			holder.topicName.setText(clickedTopic.name);
			holder.topicLikCount.setText(String.valueOf(clickedTopic.likeCount));
			if (clickedTopic.liked) {
				holder.topicLike.setImageResource(R.drawable.ic_big_liked);
			} else {
				holder.topicLike.setImageResource(R.drawable.ic_big_like);
			}

			holder.topicLike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Liked state is read from TopicLike when the toggle is clicked, not from the
					// liked flag used when the row was bound.
					boolean isLiked = TopicLike.topicIsLiked(clickedTopic.cid);
					if (isLiked) {
						// Unliking needs confirmation in the dialog, while liking happens
						// immediately.
						MAlertDialog.showAlert(mContext, "", R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								TopicLike.doUnlike(clickedTopic.cid);
								clickedTopic.liked = false;
								// Only section 0 loses the topic; an entry for it in the
								// recommended list stays where it is.
								mLikedList.remove(clickedTopic);
								((ImageView) v).setImageResource(R.drawable.ic_big_like);

								MyTopicDao.getInstance().delete(new MyTopic(clickedTopic));

								//更新范围
								mLikePw.mPopupListView.refreshData();
							}
						});
					} else {
						TopicLike.doLike(clickedTopic.cid);
						clickedTopic.liked = true;
						((ImageView) v).setImageResource(R.drawable.ic_big_liked);
						MyTopicDao.getInstance().saveOrUpdate(new MyTopic(clickedTopic));

						//更新范围
						mLikePw.mPopupListView.refreshData();
					}
				}
			});
			// Each cid is recorded once, however often a recycled row rebinds it. The check looks
			// for the whole "~"-delimited entry in the joined string.
			if (!("~" + scanedCids).contains("~" + clickedTopic.cid + "~")) {
				// Example: binding cids 12 and then 34 gives "12~34~". Rebinding 12 adds nothing
				// because "~12~34~" contains "~12~". Cid 1 is checked as "~1~", which does not
				// match inside 12, so it is still added.
				scanedCids.append(clickedTopic.cid).append("~");
			}
		}
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (section == 0) {
			// With no liked topics, the first header is an empty View, so no heading is shown
			// above an empty section.
			if (CommonUtil.isEmpty(mLikedList)) {
				convertView = new View(mContext);
			} else {
				convertView = mInflater.inflate(R.layout.include_add_topic_section, null);
				((TextView) convertView).setText("我喜欢的主题");
			}
		} else if (section == 1) {
			convertView = mInflater.inflate(R.layout.include_add_topic_section, null);
			((TextView) convertView).setText("推荐的主题");
		}
		return convertView;
	}

	class ViewHolder {
		TextView topicName, topicLikCount;
		CircularImage topicImg;
		ImageView topicLike;
	}
}
