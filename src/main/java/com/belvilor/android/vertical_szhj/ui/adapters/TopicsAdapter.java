/*
 * Lists topics with their image, name and like count, lets the user like or unlike a topic that
 * has no children, and records which topic cids have been drawn. Liking updates TopicLike, the
 * topic's liked flag and the MyTopic table together and then redraws the list; unliking first asks
 * for confirmation. Drawn cids collect in a ~-separated buffer that callers read with
 * getScanedCids and reset with clearScanedCids.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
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
import com.belvilor.android.vertical_szhj.ui.widget.roundimage.CircularImage;

public class TopicsAdapter extends AbsListAdapter<Topic>  {

	/**
	 * Each entry is a cid followed by ~, e.g. 12~3~; it grows across binds until cleared.
	 */
	private StringBuilder scanedCids = new StringBuilder();

	public OnExpandListener mExpandListener;

	public TopicsAdapter(Context context) {
		super(context);
	}
	
	public void clearScanedCids() {
		// Empties the buffer in place and keeps the same builder object.
		this.scanedCids.delete(0, scanedCids.length());
	}
	
	public String getScanedCids() {
		return scanedCids.toString();
	}

	public interface OnExpandListener {
		public void onExpand(int groupPosition, Topic topic);
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.mExpandListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// Views are looked up once per inflated row and cached in the tag, so a reused row skips
		// findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_topics, null);
			mHolder = new ViewHolder();
			mHolder.topicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
			mHolder.topicName = (TextView) convertView.findViewById(R.id.tv_topic_name);
			mHolder.topicLikeImg = (ImageView) convertView.findViewById(R.id.img_like);
			mHolder.topicLikeCount = (TextView) convertView.findViewById(R.id.tv_like);
			mHolder.topicMoreImg = (ImageView) convertView.findViewById(R.id.img_more);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		final Topic mTopic = mList.get(position);
		mHolder.topicName.setText(mTopic.name);
		// Like count with a unit character appended.
		mHolder.topicLikeCount.setText(mTopic.likeCount + "人");
		String url = String.format(WaquAPI.TOPIC_IMG_URL, mTopic.cid);
		ImageUtil.loadImage(url, mHolder.topicImg);
		
		boolean liked = TopicLike.topicIsLiked(mTopic.cid);
		if(liked){
			mHolder.topicLikeImg.setImageResource(R.drawable.ic_big_liked);
		}else{
			mHolder.topicLikeImg.setImageResource(R.drawable.ic_big_like);
		}
		
		// Topics with children show the more arrow and no like controls, so only leaf topics can
		// be liked from this list.
		if(CommonUtil.isEmpty(mTopic.children)){
			mHolder.topicMoreImg.setVisibility(View.GONE);
			mHolder.topicLikeCount.setVisibility(View.VISIBLE);
			mHolder.topicLikeImg.setVisibility(View.VISIBLE);
		}else{
			mHolder.topicMoreImg.setVisibility(View.VISIBLE);
			mHolder.topicLikeImg.setVisibility(View.GONE);
			mHolder.topicLikeCount.setVisibility(View.GONE);
		}
		mHolder.topicLikeImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				// Liked state is read again at tap time rather than taken from the bind, since an
				// earlier tap may have changed it.
				boolean liked = TopicLike.topicIsLiked(mTopic.cid);
				if(liked){
					// Unliking waits for the dialog's confirm button; the icon, TopicLike, the
					// flag and the MyTopic row change only then.
					MAlertDialog.showAlert(mContext, "" , R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ImageView)view).setImageResource(R.drawable.ic_big_like);
							TopicLike.doUnlike(mTopic.cid);
							mTopic.liked = false;
							MyTopicDao.getInstance().delete(new MyTopic(mTopic));
							// Rebinding makes every visible icon match TopicLike again.
							notifyDataSetChanged();
						}
					});
				}else {
					((ImageView)view).setImageResource(R.drawable.ic_big_liked);
					// Liking happens at once without a dialog and saves or updates the MyTopic
					// row.
					TopicLike.doLike(mTopic.cid);
					mTopic.liked = true;
					MyTopicDao.getInstance().saveOrUpdate(new MyTopic(mTopic));
					notifyDataSetChanged();
				}
			}
		});
		// A cid is appended only when the buffer does not already hold it as a whole entry, so
		// redrawing a row does not add it again.
		if(!("~" + scanedCids).contains("~" + mTopic.cid + "~")){
			scanedCids.append(mTopic.cid).append("~");
		}
		return convertView;
	}
	
	class ViewHolder {
		CircularImage topicImg;
		TextView topicName;
		ImageView topicLikeImg;
		ImageView topicMoreImg;
		TextView topicLikeCount;
	}
}
