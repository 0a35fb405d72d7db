/*
 * Item menu for a Video shown without a list adapter. It offers share, keep and, for videos not
 * yet kept, an offline row whose label follows the stored offline record. show first rebuilds the
 * rows from the stored keep and offline state, then runs the base animation and logs a "limc"
 * event. The offline row either hands the video to Offliner or reports progress from the stored
 * status by toast.
 */
package com.belvilor.android.vertical_szhj.popwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.Keeper;
import com.belvilor.android.vertical_szhj.components.Offliner;
import com.belvilor.android.vertical_szhj.share.Sharer;

/**
 * 不使用Adapter的item菜单按钮
 */
public class ItemMenuPopupWindow extends ActionPopupWindow implements View.OnClickListener {

    private Video mVideo;
    private String mRefer = "";
    /**
     * Created in resetMenuContainer during the base constructor; it must stay without an
     * initializer, or that initializer would reset it after super returns.
     */
    private TextView mOffline;

    public ItemMenuPopupWindow(Context context) {
        super(context);

        mTvShare.setOnClickListener(this);
        mTvKeep.setOnClickListener(this);
    }

    @Override
    protected void resetMenuContainer() {
        // Replaces the base rows with share, offline and keep; mOffline is wired here because this
        // runs before the subclass constructor body.
        mOffline = createMenuView(R.string.action_offline, R.drawable.ic_item_offlined);
        mOffline.setOnClickListener(this);

        mMenuItemViews.clear();
        mMenuItemViews.add(mTvShare);
        mMenuItemViews.add(mOffline);
        mMenuItemViews.add(mTvKeep);

        mMenuContainer.removeAllViews();
        for(View v : mMenuItemViews) {
            v.setVisibility(View.GONE);
            mMenuContainer.addView(v);
        }
    }

    @Override
    public void show() {
        // Must run before super.show so the reveal list matches the current keep and offline
        // state.
        setOfflineText();
        super.show();
        Analytics.getInstance().event("limc","wid:" + mVideo.wid, "refer:" + mRefer);
    }

    public void setOfflineText() {
        KeepVideo keepVideo = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", mVideo.wid);
        // The order here is share, keep, then offline, and the offline row is left out once the
        // video is kept.
        mMenuItemViews.clear();
        mMenuItemViews.add(mTvShare);
        mMenuItemViews.add(mTvKeep);

        if(keepVideo == null) {
            mMenuItemViews.add(mOffline);
            mTvKeep.setText(R.string.action_keep);
            OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", mVideo.wid);
            // With no offline record the row offers to go offline and shows ic_item_offlined; with
            // a record it reads as complete and shows ic_item_offiline.
            mOffline.setText(ov == null ? R.string.action_offline : R.string.video_offline_complete);
            mOffline.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(ov == null ? R.drawable.ic_item_offlined : R.drawable.ic_item_offiline), null);
        } else {
            mTvKeep.setText(R.string.video_keeped);
        }

        // Only listed views are re-added, so a row left out is taken out of the container, not
        // just hidden.
        mMenuContainer.removeAllViews();
        for(View v : mMenuItemViews) {
            v.setVisibility(View.GONE);
            mMenuContainer.addView(v);
        }
    }

    public void setVideo(Video video) {
        this.mVideo = video;
    }

    public void setRefer(String refer) {
        this.mRefer = refer;
    }

    @Override
    public void onClick(View view) {
        if (view == mTvShare) {
            Sharer.share((Activity) mContext, mVideo, mRefer, "");
        } else if(view == mOffline) {
            offlineVideo();
        } else if(view == mTvKeep) {
            // No adapter is passed, since this menu has none.
            Keeper.keep(mContext, null, mVideo, mRefer, true);
        }
        mPopupWindow.dismiss();
    }

    private void offlineVideo() {
        // When FileHelper.downloadOfflineVideo reports true for the wid, only the completion toast
        // shows.
        if(FileHelper.downloadOfflineVideo(mVideo.wid)) {
            CommonUtil.showToast(mContext, "已完成离线", Toast.LENGTH_SHORT);

        } else {
            OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", mVideo.wid);
            if(ov == null) {
                // With no offline record yet, the video goes to Offliner.offline without an
                // adapter.
                Offliner.offline(mContext, null, mVideo, mRefer);
            } else {
                // Status 0 or 1 shows an in-progress toast and STATUS_DOWNLOADED shows a
                // completion toast; any other status shows nothing.
                switch (ov.downloadStatus) {
                    case 0:
                    case 1:
                        CommonUtil.showToast(mContext, "离线中...", Toast.LENGTH_SHORT);
                        break;
                    case DownloadableVideo.STATUS_DOWNLOADED:
                        CommonUtil.showToast(mContext, "已完成离线", Toast.LENGTH_SHORT);
                        break;
                }
            }
        }
    }

}
