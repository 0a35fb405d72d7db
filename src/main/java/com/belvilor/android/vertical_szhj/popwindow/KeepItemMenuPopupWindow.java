/*
 * Menu for a kept video listed in an AbsListAdapter. It offers share, un-keep and, when
 * FileHelper.downloadRealDownVideo reports true for the wid, a delete-file row. Un-keep drops the
 * stored KeepVideo, its files in the real downloads directory and its list entry. Delete-file
 * keeps the record and the list entry, sets keepDownload to 1 and removes only the files. show
 * rebuilds the rows, runs the base animation and logs a "limc" event.
 */
package com.belvilor.android.vertical_szhj.popwindow;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.share.Sharer;
import com.belvilor.android.vertical_szhj.ui.adapters.AbsListAdapter;

public class KeepItemMenuPopupWindow extends ActionPopupWindow implements View.OnClickListener {

    private KeepVideo mVideo;
    private String mRefer = "";
    private AbsListAdapter mAdapter;
    /**
     * Created during the base constructor by resetMenuContainer, so both must keep no initializer.
     */
    private TextView mUnKeep, mDeleteFile;

    public KeepItemMenuPopupWindow(Context context, AbsListAdapter adapter) {
        super(context);
        this.mAdapter = adapter;

        // Only share is wired here; the other two rows got their listeners when they were created.
        mTvShare.setOnClickListener(this);
    }

    @Override
    protected void resetMenuContainer() {
        mUnKeep = createMenuView(R.string.action_un_keep, R.drawable.ic_item_keep_cancel);
        mDeleteFile = createMenuView(R.string.action_delete_file, R.drawable.ic_item_delete);

        mUnKeep.setOnClickListener(this);
        mDeleteFile.setOnClickListener(this);

        mMenuItemViews.clear();
        mMenuItemViews.add(mTvShare);
        mMenuItemViews.add(mUnKeep);
        mMenuItemViews.add(mDeleteFile);

        mMenuContainer.removeAllViews();
        for(View v : mMenuItemViews) {
            v.setVisibility(View.GONE);
            mMenuContainer.addView(v);
        }
    }

    @Override
    public void show() {
        // Must come before super.show so that only the rows chosen here are revealed.
        setDeleteKeepFileText();
        super.show();
        Analytics.getInstance().event("limc","wid:" + mVideo.wid, "refer:" + mRefer);
    }

    public void setDeleteKeepFileText() {
        mMenuItemViews.clear();
        mMenuItemViews.add(mTvShare);
        mMenuItemViews.add(mUnKeep);

        if(FileHelper.downloadRealDownVideo(mVideo.wid)) {
            mMenuItemViews.add(mDeleteFile);
        }

        mMenuContainer.removeAllViews();
        for(View v : mMenuItemViews) {
            v.setVisibility(View.GONE);
            mMenuContainer.addView(v);
        }
    }

    public void setVideo(KeepVideo video) {
        this.mVideo = video;
    }

    public void setRefer(String refer) {
        this.mRefer = refer;
    }

    @Override
    public void onClick(View view) {
        if (view == mTvShare) {
            Sharer.share((Activity) mContext, mVideo, mRefer, "");
        } else if (view == mDeleteFile) {
            deleteFile();
        } else if (view == mUnKeep) {
            unKeep();
        }
        mPopupWindow.dismiss();
    }

    private void deleteFile() {
        // The record is updated before the files are removed; the item stays in the list and is
        // only redrawn.
        mVideo.keepDownload = 1;
        KeepVideoDao.getInstance().update(mVideo);
        FileHelper.deleteVideoForDir(mVideo.wid, FileHelper.getRealDownloadsDir());
        mAdapter.notifyDataSetChanged();
    }

    private void unKeep() {
        // Removes the record, then the files, then the list entry, so the adapter's list must be
        // modifiable.
        KeepVideoDao.getInstance().delete(mVideo);
        FileHelper.deleteVideoForDir(mVideo.wid, FileHelper.getRealDownloadsDir());
        mAdapter.getList().remove(mVideo);
        mAdapter.notifyDataSetChanged();
    }
}
