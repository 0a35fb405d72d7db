/*
 * Asks a server whether a newer app version exists and, if one is reported, shows a dialog that
 * can start the download. It also registers a database upgrade hook that migrates older local
 * schemas and data. checkBackgroundDate builds a GET query and passes any HTTP 200 body to
 * checkUpdate. checkUpdate asks the update service to parse that body and builds the dialog from
 * the result. updateBefore attaches the listener that alters tables by stored schema version,
 * copies cached video files, and copies favorite and downloaded rows into the keep table.
 */
package com.belvilor.android.vertical_szhj.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.support.ConnectionSource;
import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.db.Database;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.update.PartnerVertion;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateUtil {
	/**
	 * Sends the version check asynchronously; fromSettings is only carried through to checkUpdate,
	 * where it decides whether a "no update" result is reported to the user.
	 */
	public static void checkBackgroundDate(final Activity context, final boolean fromSettings) {
		ParamBuilder pb = new ParamBuilder();
		pb.append("app", Config.CLIENT_TAG);
		pb.append("versionCode", Application.getInstance().getVersionCode());
		// A launch count that was never stored is sent as 0; updateBefore deletes this preference
		// on every database upgrade, so the count restarts after an upgrade.
		pb.append("launchCount", PrefsUtil.getIntPrefs(Constants.FLAG_APP_LAUNCH_COUNT, 0));
		// PackageInfo.firstInstallTime and lastUpdateTime exist only from API 9, so older devices
		// send the query without these two parameters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			addInstallTime(pb, context);
		}
		ServiceManager.getNetworkService().get(
				WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.UPDATE_URL),
				new RequestListener() {

					@Override
					public void onComplete(int status, String response) {
						// Any other status is dropped silently, so a failed check shows nothing
						// even when it was started from settings.
						if (status == 200) {
							checkUpdate(context, response, fromSettings);
						}
					}
				});
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void addInstallTime(ParamBuilder pb, Activity context) {
		try {
			PackageInfo pi = Application
					.getInstance()
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			pb.append("firstInstallTime", pi.firstInstallTime);
			pb.append("lastUpdateTime", pi.lastUpdateTime);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the two time parameters are left out but the request is
			// still sent.
			LogUtil.e(e);
		}
	}

	public static void checkUpdate(final Activity context, String updateStr, final boolean fromSettings) {
		// A null result is treated as "no newer version": it skips the dialog and, for a check
		// from settings, falls through to the toast.
		final PartnerVertion result = ServiceManager.getUpdateService().checkVersionSync(updateStr);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (result != null) {
			// The dialog is not cancelable, so the back key cannot dismiss it and the user has to
			// press one of the two buttons.
			builder.setCancelable(false).setTitle("升级提示");
			LinearLayout fLayout=new LinearLayout(context);
			fLayout.setOrientation(LinearLayout.VERTICAL);

			//真正要显示的视图
			ScrollView sv=new ScrollView(context);
			ViewGroup.LayoutParams layoutParamSv=new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT ,
					ViewGroup.LayoutParams.MATCH_PARENT);
			sv.setLayoutParams(layoutParamSv);

			TextView tv=new TextView(context);
			// The description may carry a literal backslash followed by n, which is turned into a
			// real line break; for example the text a\nb is shown as two lines, a and b.
			tv.setText(result.description.replace("\\n", "\n"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(20, 20, 20, 20);

			ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(layoutParams);
			sv.addView(tv);
			fLayout.addView(sv);

			builder.setView(fLayout);

			builder.setPositiveButton(R.string.action_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ServiceManager
									.getUpdateService()
									.preDownload(
											context,
											R.layout.download_notification,
											R.id.down_pb,
											R.id.down_tv,
											R.id.down_img,
											R.drawable.app_icon,
											context.getString(R.string.update_failure),
											context.getString(R.string.update_success),
											context.getString(R.string.downloading),
											R.drawable.app_icon,
											context.getClass());
							// For a mandatory update the activity is finished right after the
							// download is handed to the update service, so the user cannot keep
							// using this screen.
							if (result.mustUpdate) {
								context.finish();
							}
						}
					}).setNegativeButton(R.string.action_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Declining a mandatory update also finishes the activity; declining
							// an optional one only closes the dialog.
							if (result.mustUpdate) {
								context.finish();
							}
						}
					});

			// Showing a dialog on an activity that is already finishing would attach a window to a
			// dying activity, so the dialog is skipped in that case.
			if(!context.isFinishing()) {
				builder.create().show();
			}
		} else if (fromSettings) {
			// Shown only for a manual check from settings; a background check that finds no update
			// stays silent.
			CommonUtil.showToast(context, "当前已经是最新版本", Toast.LENGTH_LONG);
		}
	}

	/**
	 * 处理更新前的一些初始工作.
	 */
	public static void updateBefore() {
		ServiceManager.getDatabaseManager()
				.openDatabase(Config.DEFAULT_DATABASE)
				.setOnUpgradeListener(new Database.DatabaseOnUpgradeListener() {
							@Override
							public void onUpgrade(ConnectionSource connectionSource, SQLiteDatabase sqLiteDatabase) {
								// Runs for both package branches, so every upgrade clears the
								// stored launch count.
								PrefsUtil.delete(Constants.FLAG_APP_LAUNCH_COUNT);
								if (Config.PACKAGE_ID.equals("general_child")) {
									// The ldw columns are added only when the stored version is
									// below 5, and the headline columns only when it is below 11.
									// Both checks are independent, so a version-3 database gets
									// both blocks.
									if (sqLiteDatabase.getVersion() < 5) {
										// All four statements share one try block, so if one ALTER
										// fails, for example because the column already exists,
										// the statements after it are skipped and only a log entry
										// remains.
										try {
											// TABLE: ldw
											String sql = "ALTER TABLE ldw ADD position INTEGER";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE ldw ADD offlineable INTEGER";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE ldw ADD keepable INTEGER";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE ldw ADD autoOffline INTEGER";
											sqLiteDatabase.execSQL(sql);
										} catch (Exception e) {
											LogUtil.e(e);
										}
									}

									if (sqLiteDatabase.getVersion() < 11) {
										try {
											String sql = "ALTER TABLE v_topic ADD headline BOOLEAN";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE my_topic ADD headline BOOLEAN";
											sqLiteDatabase.execSQL(sql);
										} catch (Exception e) {
											LogUtil.e(e);
										}
									}
								} else {
									// Databases older than 30 are not migrated. The whole database
									// is deleted and app_inited is reset to false. For example,
									// version 25 is deleted, while version 35 takes the migration
									// branch below.
									if (sqLiteDatabase.getVersion() < 30) {
										PrefsUtil.saveBooleanPrefs("app_inited", false);
										Application.getInstance().deleteDatabase(Config.DEFAULT_DATABASE);
									} else if (sqLiteDatabase.getVersion() < 40) {
										// Each of these five tables receives the same five
										// columns; see updateVideoBaseColumn.
										updateVideoBaseColumn(sqLiteDatabase, "v_fav");
										updateVideoBaseColumn(sqLiteDatabase, "v_downloads");
										updateVideoBaseColumn(sqLiteDatabase, "v_his");
										updateVideoBaseColumn(sqLiteDatabase, "s_video");
										updateVideoBaseColumn(sqLiteDatabase, "z_video");

										// update for v_download
										try {
											String sql = "ALTER TABLE v_downloads ADD downloadStatus INTEGER";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE v_downloads ADD tryCount INTEGER";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE v_downloads ADD scaned INTEGER";
											sqLiteDatabase.execSQL(sql);
										} catch (Exception e) {
											LogUtil.e(e);
										}

										// update for z_video
										try {
											String sql = "ALTER TABLE z_video ADD downloadStatus INTEGER";
											sqLiteDatabase.execSQL(sql);
											sql = "ALTER TABLE z_video ADD tryCount INTEGER";
											sqLiteDatabase.execSQL(sql);
										} catch (Exception e) {
											LogUtil.e(e);
										}

										// The file copy runs first, then the favorite rows and
										// then the download rows are copied into the keep table.
										// moveDownload2Keep's per-video FileHelper check therefore
										// runs after the copy.
										moveVideoFiles();
										moveFav2Keep();
										moveDownload2Keep();
									}

									// This block also runs for versions 30 to 39 that already
									// passed the migration above. Tracing it: version 35 gets the
									// ldw and headline columns as well, version 41 gets only these
									// two blocks, and version 42 gets only the headline columns.
									if (sqLiteDatabase.getVersion() >= 30 && sqLiteDatabase.getVersion() < 43) {
										if (sqLiteDatabase.getVersion() < 42) {
											try {
												// TABLE: ldw
												String sql = "ALTER TABLE ldw ADD position INTEGER";
												sqLiteDatabase.execSQL(sql);
												sql = "ALTER TABLE ldw ADD offlineable INTEGER";
												sqLiteDatabase.execSQL(sql);
												sql = "ALTER TABLE ldw ADD keepable INTEGER";
												sqLiteDatabase.execSQL(sql);
												sql = "ALTER TABLE ldw ADD autoOffline INTEGER";
												sqLiteDatabase.execSQL(sql);
											} catch (Exception e) {
												LogUtil.e(e);
											}
										}
										if (sqLiteDatabase.getVersion() < 43) {
											try {
												String sql = "ALTER TABLE v_topic ADD headline BOOLEAN";
												sqLiteDatabase.execSQL(sql);
												sql = "ALTER TABLE my_topic ADD headline BOOLEAN";
												sqLiteDatabase.execSQL(sql);
											} catch (Exception e) {
												LogUtil.e(e);
											}
										}
									}

								}
							}

							// Builds one KeepVideo per favorite row. The keep DAO is called only
							// when the list is non-empty, so an empty favorites table writes
							// nothing.
							private void moveFav2Keep() {
								List<FavVideo> favVideos = FavVideoDao.getInstance().getAll(FavVideo.class);
								List<KeepVideo> keepVideos = new ArrayList<KeepVideo>(favVideos.size());
								for (FavVideo fv : favVideos) {
									keepVideos.add(new KeepVideo(fv));
								}
								if (!CommonUtil.isEmpty(keepVideos)) {
									KeepVideoDao.getInstance().save(keepVideos);
								}
							}

							// Every downloaded row becomes a KeepVideo. When
							// FileHelper.downloadRealDownVideo returns true for its wid, the row
							// is also marked with keepDownload 2 and the downloaded status.
							private void moveDownload2Keep() {
								List<DownloadVideo> downloadVideos = DownloadVideoDao.getInstance().getAll(DownloadVideo.class);
								List<KeepVideo> keepVideos = new ArrayList<KeepVideo>(downloadVideos.size());
								for (DownloadVideo dv : downloadVideos) {
									KeepVideo kv = new KeepVideo(dv);
									if (FileHelper.downloadRealDownVideo(dv.wid)) {
										kv.keepDownload = 2;
										kv.downloadStatus = DownloadableVideo.STATUS_DOWNLOADED;
									}
									keepVideos.add(kv);
								}
								if (!CommonUtil.isEmpty(keepVideos)) {
									KeepVideoDao.getInstance().save(keepVideos);
								}
							}

							private void moveVideoFiles() {
								// Without mounted external storage the cached files are left where
								// they are, and the row copies still run afterwards.
								if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
									File sdCardDir = Environment.getExternalStorageDirectory();
									// The source is the app's cache under external storage, for
									// example sdcard/Android/data/package name/cache/videos/. The
									// second copy uses the real_downloads folder next to it.
									String videosPath = sdCardDir + "/Android/data/" + Application.getInstance().getPackageName() + "/cache/videos/";
									FileHelper.copyDir(videosPath, FileHelper.getOfflineDir(), true);
									videosPath = sdCardDir + "/Android/data/" + Application.getInstance().getPackageName() + "/cache/real_downloads/";
									FileHelper.copyDir(videosPath, FileHelper.getRealDownloadsDir(), true);
								}
							}

							// The table name is concatenated straight into the SQL. As in the
							// other blocks, the first failing ALTER skips the remaining columns
							// for that table but not for the next table.
							private void updateVideoBaseColumn(SQLiteDatabase sqLiteDatabase, String tableName) {
								try {
									String sql = "ALTER TABLE " + tableName + " ADD hotness TEXT";
									sqLiteDatabase.execSQL(sql);
									sql = "ALTER TABLE " + tableName + " ADD ctag TEXT";
									sqLiteDatabase.execSQL(sql);
									sql = "ALTER TABLE " + tableName + " ADD predl BOOLEAN";
									sqLiteDatabase.execSQL(sql);
									sql = "ALTER TABLE " + tableName + " ADD loop BOOLEAN";
									sqLiteDatabase.execSQL(sql);
									sql = "ALTER TABLE " + tableName + " ADD slow BOOLEAN";
									sqLiteDatabase.execSQL(sql);
								} catch (Exception e) {
									LogUtil.e(e);
								}
							}
						}
				);
	}
}
