/*
 * Item menu for entries held in an AbsListAdapter. It offers share, keep and delete, trims the
 * rows to suit the refer code of the calling screen, and acts on the chosen Video. The caller sets
 * the video, the refer and optionally a topic id, then calls show; show picks the rows, runs the
 * base animation and logs a "limc" event with the item's list index. Delete removes the item from
 * the adapter, drops its stored record and offline files according to the video type, and on
 * MainActivity restarts playback in the list view.
 */
package com.belvilor.android.vertical_szhj.popwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.Keeper;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.share.Sharer;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.AbsListAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;

/**
 * 使用Adapter的item菜单按钮
 */
public class AdapterItemMenuPopupWindow extends ActionPopupWindow implements View.OnClickListener {

    /**
     * Must be set before show, because its wid is read for the keep lookup and for analytics.
     */
    private Video mVideo;
    /**
     * Screen code that picks the rows; it must not be null, because setMenuItem calls equals on
     * it.
     */
    private String mRefer = "";
    private AbsListAdapter mAdapter;
    /**
     * Passed only to Sharer; it stays empty unless setTopicId is called.
     */
    private String mTopicId = "";

    public AdapterItemMenuPopupWindow(Context context, AbsListAdapter adapter) {
        super(context);
        this.mAdapter = adapter;

        // The base constructor has already built the three rows, so they can be wired here.
        mTvShare.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
        mTvKeep.setOnClickListener(this);
    }

    public void setVideo(Video video) {
        this.mVideo = video;
    }

    public void setRefer(String refer) {
        this.mRefer = refer;
    }

    public void setMenuItem() {
        // Rebuilds the full share, keep, delete list first, so rows removed for an earlier refer
        // come back.
        resetMenuContainer();
        // Removing a row only drops it from the reveal list; it stays in the container but GONE.
        // The codes phome, psearch, pplays, pto, ptr and ptop lose delete; phis and pzerom lose
        // keep; pfo and any other code keep all three rows.
        if(mRefer.equals("phome")) {
            mMenuItemViews.remove(mTvDelete);
        } else if(mRefer.equals("phis")) {
            mMenuItemViews.remove(mTvKeep);
        } else if(mRefer.equals("pzerom")){
            mMenuItemViews.remove(mTvKeep);
        } else if(mRefer.equals("psearch") || mRefer.equals("pplays")){
            mMenuItemViews.remove(mTvDelete);
        } else if(mRefer.equals("pto") || mRefer.equals("ptr")) {
            mMenuItemViews.remove(mTvDelete);
        } else if(mRefer.equals("pfo")) {
            //关注界面不删除
        }else if(mRefer.equals("ptop")) {
            mMenuItemViews.remove(mTvDelete);
        }

        // The keep row reads as already kept when a KeepVideo with the same wid is stored.
        KeepVideo keep = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", mVideo.wid);
        mTvKeep.setText(keep == null ? R.string.action_keep : R.string.video_keeped);
    }

    public void setTopicId(String tid) {
        this.mTopicId = tid;
    }

    @Override
    public void onClick(View view) {
        if (view == mTvShare) {
            // mContext must be an Activity here.
            Sharer.share((Activity) mContext, mVideo, mRefer, mTopicId);
        } else if (view == mTvDelete) {
            delete();
        } else if (view == mTvKeep) {
            Keeper.keep(mContext, mAdapter, mVideo, mRefer, true);
        }
        // Runs after every action, so each row click closes the menu.
        mPopupWindow.dismiss();
    }

    @Override
    public void show() {
        // The rows must be chosen before super.show, because it schedules reveals only for views
        // then in mMenuItemViews.
        setMenuItem();
        super.show();
        // p is the item's index in the adapter list, or -1 if the item is not in it.
        Analytics.getInstance().event("limc","wid:" + mVideo.wid, "refer:" + mRefer,"p:" + mAdapter.getList().indexOf(mVideo));
    }

    private void hate() {
        if (!CommonUtil.isEmpty(mVideo.getTopics())) {
            hateTopic(mVideo.getTopics().get(0));
        } else {
            hateVideo();
        }
    }

    private void hateVideo() {
        int position = mAdapter.getList().indexOf(mVideo);
        mAdapter.getList().remove(mVideo);
        mAdapter.notifyDataSetChanged();
        if(FileHelper.downloadOfflineVideo(mVideo.wid)) {
            FileHelper.deleteVideoForDir(mVideo.wid, FileHelper.getOfflineDir());

            ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", mVideo.wid);
            OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", mVideo.wid);
            if(zv != null || ov != null) {
                if(zv != null) {
                    ZeromVideoDao.getInstance().delete(zv);
                }
                if(ov != null) {
                    OfflineVideoDao.getInstance().delete(ov);
                }
                Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
                intent.putExtra("video", mVideo);
                Application.getInstance().sendBroadcast(intent);
            }
        } else {
            DownloadHelper.getInstance().delete(mVideo);
        }
        if (mContext instanceof MainActivity)
            ((AutoPlayListView) mAdapter.getAbsView()).playCurrentVideo();

        Analytics.getInstance().event("liut","wid:" + mVideo.wid, "refer:" + mRefer,"p:" + position);
    }

    private void hateTopic(final Topic topic) {
        Analytics.getInstance().event("ht", "type:0", "wid:" + mVideo.wid, "refer:" + mRefer, "tid:" + topic.cid, "ctag:" + mVideo.ctag);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.app_hate_topic, topic.name));
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Analytics.getInstance().event("ht", "type:1", "wid:" + mVideo.wid, "refer:" + mRefer, "tid:" + topic.cid, "ctag:" + mVideo.ctag);
            }
        });
        builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TopicLike.doHate(topic.cid);
                Analytics.getInstance().event("ht", "type:2", "wid:" + mVideo.wid, "refer:" + mRefer, "tid:" + topic.cid, "ctag:" + mVideo.ctag);
            }
        });
        builder.show();
    }

    /**
     * The item leaves the list and the list refreshes before any record or file is deleted. The
     * logged position is the item's index before it left.
     */
    private void delete() {
        int position = mAdapter.getList().indexOf(mVideo);
        mAdapter.getList().remove(mVideo);
        mAdapter.notifyDataSetChanged();

        // Only ZeromVideo and OfflineVideo set a directory. A HisVideo loses just its record, and
        // any other Video type loses neither a record nor files, only its list entry.
        String delDir = "";
        if(mVideo instanceof ZeromVideo) {
            delDir = FileHelper.getOfflineDir();
            ZeromVideoDao.getInstance().delete((ZeromVideo)mVideo);
        } else if(mVideo instanceof HisVideo) {
            delDir = "";
            HisVideoDao.getInstance().delete((HisVideo)mVideo);
        } else if(mVideo instanceof OfflineVideo) {
            delDir = FileHelper.getOfflineDir();
            OfflineVideoDao.getInstance().delete((OfflineVideo)mVideo);
        }

        if(!TextUtils.isEmpty(delDir)) {
            // Removes the video's files, found by wid, from the offline directory.
            FileHelper.deleteVideoForDir(mVideo.wid, delDir);
        }

        // On MainActivity the adapter's view must be an AutoPlayListView; playback restarts in it
        // after the list has changed.
        if (mContext instanceof MainActivity)
            ((AutoPlayListView) mAdapter.getAbsView()).playCurrentVideo();

        Analytics.getInstance().event("lid","wid:" + mVideo.wid, "refer:" + mRefer,"p:" + position);
    }
}
