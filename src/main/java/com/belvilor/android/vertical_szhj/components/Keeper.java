/*
 * Saves a video into the keep store after the user picks, in a dialog, between keeping only its
 * play address and keeping the video file. Each save path writes a KeepVideo row and the video's
 * topics, removes any ZeromVideo and OfflineVideo rows with the same wid, broadcasts
 * ACTION_LOCAL_TO_REDUCE when isClean is set, toasts the outcome and refreshes the given adapter.
 * The file path then either finds the file already present or queues a download. doKeepVideo
 * instead hands the record cleanup and file work to KeepTask, which copies the file from the
 * offline directory on a background thread.
 */
package com.belvilor.android.vertical_szhj.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;

public class Keeper {

	/**
	 * 保存
	 */
	public static void keep(Context mContext, BaseAdapter adapter, Video video, String refer, boolean isClean) {
		// Looks up the wid first, so an already kept video only gets the toast, with no dialog and
		// no analytics event.
		KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);
		if (kv != null) {//这里进行一下判断，确保一定保存的是未保存的视频进行提示
			CommonUtil.showToast(mContext, "已保存", Toast.LENGTH_SHORT);
		} else {
			tipKeep(mContext, adapter, video, refer, isClean);
			// The likv event with type:0 marks that the choice dialog was shown; the two buttons
			// log type:1 for the address and type:2 for the file.
			Analytics.getInstance().event("likv", "wid:" + video.wid, "refer:" + refer, 
					"ctag:" + video.ctag, "type:0");
		}
	}
	
	/**
	 * 保存提示
	 */
	private static void tipKeep(Context mContext, BaseAdapter adapter, Video video, 
			String refer, boolean isClean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("您可以选择");
		builder.setNegativeButton("保存播放地址", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doKeepLinkVideo(mContext, adapter, video, refer, isClean);
				Analytics.getInstance().event("likv", "wid:" + video.wid, "refer:" + refer, 
						"ctag:" + video.ctag, "type:1");
			}
		});
		
		builder.setPositiveButton("保存视频文件", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// predl is cleared on the passed video before doKeepLongVideo builds its KeepVideo
				// from it.
				video.predl = false;
				doKeepLongVideo(mContext, adapter, video, refer, isClean);
				Analytics.getInstance().event("likv", "wid:" + video.wid, "refer:" + refer, 
						"ctag:" + video.ctag, "type:2");
			}
		});
		builder.show();
	}

	/**
	 * 保存视频地址
	 * @param mActivity
	 * @param adapter
	 * @param video
	 * @param refer
	 * @param isClean
	 */
	private static void doKeepLinkVideo(Context mActivity, BaseAdapter adapter, Video video, String refer, boolean isClean) {
        KeepVideo kv = new KeepVideo(video);
        // keepDownload 0 marks an address-only keep; the file paths below set 2 instead.
        kv.keepDownload = 0;
        KeepVideoDao.getInstance().save(kv);
        TopicDao.getInstance().saveTopics(video.wid, video.getTopics());

        //删除两份视频
		ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		// The same wid is removed from the ZeromVideo and OfflineVideo stores so the video sits in
		// just one local list; rows that are not found are skipped.
		OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		if(zv != null){
			ZeromVideoDao.getInstance().delete(zv);
		}
		if(ov != null){
			OfflineVideoDao.getInstance().delete(ov);
		}
		//如果是清掉下载文件
        if(isClean){
        	// With isClean set, the video is sent out in an ACTION_LOCAL_TO_REDUCE broadcast for
        	// whichever receiver handles its local files.
        	Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
        	intent.putExtra("video", video);
        	Application.getInstance().sendBroadcast(intent);
        }
        
        CommonUtil.showToast(mActivity, "已保存", Toast.LENGTH_SHORT);
        // adapter may be null, in which case no list is refreshed.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * 保存长视频
	 * @param mActivity
	 * @param adapter
	 * @param video
	 * @param refer
	 * @param isClean
	 */
	private static void doKeepLongVideo(Context mActivity, BaseAdapter adapter, Video video, String refer, boolean isClean) {
		 KeepVideo kv = new KeepVideo(video);
	     kv.keepDownload = 2;
	     KeepVideoDao.getInstance().save(kv);
	     TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
	     
	     //删除两份视频
		 ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		 OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		 if(zv != null){
			 ZeromVideoDao.getInstance().delete(zv);
		 }
		 if(ov != null){
			 OfflineVideoDao.getInstance().delete(ov);
		 }
		 //如果是清掉下载文件
         if(isClean){
         	Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
         	intent.putExtra("video", video);
         	Application.getInstance().sendBroadcast(intent);
         }
		 // When downloadRealDownVideo reports true, the file counts as already present and no
		 // download is queued. Otherwise the KeepVideo goes to DownloadHelper, and the toast
		 // depends only on whether Wi-Fi is up at this moment.
		 if(FileHelper.downloadRealDownVideo(video.wid)){//本地已经存在
			 CommonUtil.showToast(mActivity, "已保存", Toast.LENGTH_SHORT);
		 }else {
			 DownloadHelper.getInstance().download(kv);//下载
			 String tip = "";
			 if(NetworkUtil.isWifiAvailable()){
				 tip = "立即下载";
			 } else {
				 tip = "现在网络不畅,稍后下载";
			 }
			 CommonUtil.showToast(mActivity, tip, Toast.LENGTH_SHORT);
		 }
		 if (adapter != null) {
			 adapter.notifyDataSetChanged();
		 }
	}
	
	/**
	 * 保存视频,并异步拷贝本地离线文件
	 */
	private static void doKeepVideo(Context mActivity, BaseAdapter adapter, Video video, String refer, boolean isClean) {
		// The row is saved here, while record cleanup and file work are left to KeepTask, so the
		// adapter refresh below can run before that task finishes.
		KeepVideo kv = new KeepVideo(video);
		kv.keepDownload = 2;
		KeepVideoDao.getInstance().save(kv);
		TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
		
		// 存储到本地
		new KeepTask(mActivity, kv, isClean).execute();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 保存操作的异步执行
	 */
	private static class KeepTask extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Holds the kept video, the context for toasts and the clean flag. onPreExecute does the
		 * database and download work on the calling thread, and doInBackground only copies the
		 * file.
		 */
		private KeepVideo video;
		private Context context;
		private boolean isClean;
		
		public KeepTask(Context ctx,KeepVideo video, boolean isClean){
			this.video = video;
			this.context = ctx;
			this.isClean = isClean;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//删除两份视频
			ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
			OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
			if(zv != null){
				ZeromVideoDao.getInstance().delete(zv);
			}
			if(ov != null){
				OfflineVideoDao.getInstance().delete(ov);
			}
			//如果是清除掉其它下载目录的文件
            if(isClean){
            	Intent intent = new Intent(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
            	intent.putExtra("video", video);
            	Application.getInstance().sendBroadcast(intent);
            }
			
			//离线目录没有该视频就重新下载,否则直接拷贝过来
			if(!FileHelper.downloadOfflineVideo(video.wid)){
				// With no offline copy, the download is queued instead. Cancelling the task here,
				// before its background step starts, keeps doInBackground from running, so no copy
				// is attempted.
				DownloadHelper.getInstance().download(video);
				String tip = "";
				if(NetworkUtil.isWifiAvailable()){
					tip = "立即下载";
				} else {
					tip = "现在网络不畅,稍后下载";
				}
				CommonUtil.showToast(context, tip, Toast.LENGTH_SHORT);
				this.cancel(true);
			} else {//本地已经存着了,直接拷贝
				CommonUtil.showToast(context, "已保存", Toast.LENGTH_SHORT);
			}
		}
		
		//从离线目录拷贝到下载目录
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Copies the file for this wid from the offline directory into the real downloads
			// directory.
			FileHelper.copyVideoFile(FileHelper.getOfflineDir()
            		, FileHelper.getRealDownloadsDir(), video.wid, true);
			return null;
		}
	}
}
