/*
 * Binds related videos into recycled row views through a tag-held ViewHolder and logs an analytics
 * view event each time a row is bound. Binding casts the context to PlayActivity for the refer
 * value. Saved events are batched: once the DAO returns five or more, each is marked sent and one
 * joined event is reported.
 */
package com.belvilor.android.vertical_szhj.player;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.PlayActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.AbsListAdapter;

import io.vov.vitamio.utils.StringUtils;

import java.util.List;

public class HorizontalRelationVideosAdapter extends AbsListAdapter<Video> {

	public HorizontalRelationVideosAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getView expects a position inside the current list; the list itself comes from
		// AbsListAdapter.
		Video video = getList().get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_horizontal_relation_video, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView
					.findViewById(R.id.video_title);
			holder.videoIv = (ImageView) convertView
					.findViewById(R.id.video_list_thumbnail);
			holder.durationTv = (TextView) convertView
					.findViewById(R.id.tv_duration);
			holder.emtpyTv = (TextView) convertView
					.findViewById(R.id.tv_right_empty);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleTv.setText(Html.fromHtml(video.title));
		ImageUtil.loadVideoImg(video, holder.videoIv);
		// Duration is taken as seconds and turned into milliseconds as a long, e.g. 90 becomes
		// 90000, which avoids int overflow for long videos.
		holder.durationTv.setText(StringUtils.generateTime(
				video.duration * 1000L));
		// Only the last row shows the trailing spacer, e.g. with 5 items only position 4; a
		// recycled view is reset to GONE elsewhere.
		holder.emtpyTv.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
		// This runs on every bind, so scrolling back over a row records it again; the cast throws
		// if the adapter was built with a non-PlayActivity context.
		analyticsScanedWids(video, ((PlayActivity) mContext).getRefer(), position);
		return convertView;
	}
	
	protected void analyticsScanedWids(Video video, String refer, int position) {
		LdwEvent le = new LdwEvent(video.wid, video.ctag, video.hashCode(), refer);
		le.position = position;
		List<LdwEvent> ldws = LdwEventDao.getInstance().saveCountOf(le);
		// Each event in the batch adds "wid#ctag#attr~", e.g. two events give
		// "w1#c1#a1~w2#c2#a2~", after being flagged sent and updated.
		if (ldws.size() >= 5) {
			StringBuilder sb = new StringBuilder();
			for (LdwEvent ldw : ldws) {
				ldw.isSend = 1;
				LdwEventDao.getInstance().update(ldw);
				sb.append(ldw.wid).append("#");
				sb.append(ldw.ctag).append("#");
				sb.append(CommonUtil.generalVideoAttr(ldw.position, 0, 0, 0)).append("~");
			}
			// 上报视频列表日志
			Analytics.getInstance().event("ldw", "wids:"
					+ sb.toString(), "refer:" + refer);
		}
	}
	
	/**
	 * Holds the four child views looked up once per inflated row so rebinding skips findViewById.
	 */
	class ViewHolder {
		private ImageView videoIv;
		private TextView titleTv;
		private TextView durationTv;
		private TextView emtpyTv;
	}
}
