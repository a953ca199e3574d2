/*
 * Downloads an APK over HTTP for each start request, saves it under the external storage directory
 * and shows its progress in a notification. onStart passes the url, notification id and name to
 * startDownload, which posts the notification, records 0% in progressMap and hands the transfer to
 * a five-thread pool. Worker threads send progress, completion or error messages to
 * DownloadHandler, which runs on the looper captured in onCreate and updates, replaces or cancels
 * the notification. On completion the file is installed only if
 * VersionUpdateService.isSignedLikeThisApp accepts it. The notification, remoteViews and url
 * fields hold whatever the latest start request set.
 */
package com.ralretor.backup.model.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.ralretor.backup.ui.activity.HomeActivity;
import com.ralretor.ui.activity.R;

import toast.ToastUtil;
import app.util.NetworkUtils;
import app.util.ApkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载新版本安装包，并在通知栏显示下载进度
 */
public class NewVersionDownloadService extends Service {
	
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;
	private String url;
	private DownloadHandler handler;
	private boolean cancelled=false;
	private Context context;
	/**
	 * Up to five downloads can run at the same time, each on its own pool thread.
	 */
	private ExecutorService executor=Executors.newFixedThreadPool(5);
	@SuppressLint("UseSparseArrays") 
	public Map<Integer,Integer> progressMap=new HashMap<Integer,Integer>();
	// 消息类型
	private final int MSG_COMPLETE = 2;
	private final int MSG_PROGRESS = 3;
	private final int MSG_ERROR = 4;
	private static final String CHANNEL_ID = "new_version_download";
    public NewVersionDownloadService() {
     
    }
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override   
	public void onStart(Intent intent, int startId) {	
		super.onStart(intent, startId);
 		// Stored in a field and read by startDownload straight afterwards, so each start request
 		// replaces the previous url.
 		url = intent.getStringExtra("url");
 		// A missing notificationId extra falls back to 0.
 		startDownload(intent.getIntExtra("notificationId", 0)	,intent.getStringExtra("name"));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		// From Android O a notification must name an existing channel; low importance keeps
		// progress updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
		}
		// onCreate runs on the main thread, so this handler applies worker messages on the main
		// looper, where toasts and notification updates are posted.
		handler = new DownloadHandler(Looper.myLooper(), this);
		context = this;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Uses the channel-aware constructor on O and above, and the plain one on older releases.
	 */
	private Notification.Builder newBuilder(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new Notification.Builder(ctx, CHANNEL_ID);
		}
		return new Notification.Builder(ctx);
	}
	@SuppressLint("WrongConstant")
	private void startDownload(int notificationId,String name) {
		// With no network only a toast is shown and nothing is stored in progressMap, so a later
		// start with the same id still proceeds.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			ToastUtil.show(context, "网络连接不可用，请检查~~~");
		} else{ 
			// A second start for an id that is already downloading is ignored.
			if(!progressMap.containsKey(notificationId)){
				long when = System.currentTimeMillis();
				notification = new Notification(R.drawable.download_anim, "正在下载更新：" + name,when); 
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_update_ver); 	 
				// FLAG_IMMUTABLE is required for PendingIntents on recent Android releases.
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						notificationId, new Intent(), PendingIntent.FLAG_IMMUTABLE);
				notification = newBuilder(context)
				.setAutoCancel(true) 
				.setContentTitle(name)
				.setContentText("0%")
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.download_anim)
				.setWhen(System.currentTimeMillis())
				.build();
				// The custom layout replaces the builder's standard view so that the progress bar
				// and text set on remoteViews are what the user sees.
				notification.contentView = remoteViews;
				notification.contentIntent = contentIntent; 
				// Seeding 0 lets the progress loop subtract the last reported percent from the
				// first read onward.
				progressMap.put(notificationId,0);
				notificationManager.notify(notificationId, notification);
				downloadApk(url,notificationId,name);
			}
		}
	}
	private void downloadApk(final String downloadUrl,final int notificationId,final String name) { 
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File apkFile=null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse resp = httpClient.execute(new HttpGet(downloadUrl));
					// Any status other than 200 is reported as a network error without creating a
					// file.
					if (resp.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = resp.getEntity();
						long length = entity.getContentLength();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {
							File storageDir = new File(Environment.getExternalStorageDirectory(),"/txbf");
							if(!storageDir.exists()&&!storageDir.isDirectory()){
								storageDir.mkdir();
							}
							File storageDir1 = new File(Environment.getExternalStorageDirectory(),"/txbf/download");
							if(!storageDir1.exists()&&!storageDir1.isDirectory()){
								storageDir1.mkdir();
							}
							// The file name comes from the notification id, and an old file with
							// that name is deleted so each download starts empty.
							apkFile = new File(Environment.getExternalStorageDirectory(),"/txbf/download/tmp_"+notificationId+".apk");
							if(apkFile.exists()){
								apkFile.delete(); 
							}
							apkFile.createNewFile();
							BufferedInputStream bis = new BufferedInputStream(is);
							fileOutputStream = new FileOutputStream(apkFile);
							BufferedOutputStream bos = new BufferedOutputStream(
									fileOutputStream);
							int currentPro=0;
							int nowPro=0;
							long temp = 0;
							byte[] b = new byte[1024];
							int charb = -1;
							while ((charb = bis.read(b)) != -1) {
								if(cancelled){
									break;
								}
								bos.write(b, 0, charb);
								temp += charb;
								// Example: 51200 of 1024000 bytes gives (51200/1024000)*100 = 5.
								currentPro = (int) (((double) temp / (double) length) * 100);
								// Only a rise of at least one whole percent since the last report
								// triggers an update. If the last report was 5 and the new value
								// is still 5 it is skipped, while 6 is sent, so there are at most
								// about a hundred updates.
								nowPro=currentPro-progressMap.get(notificationId);
								if(nowPro>=1){
									// Pauses 50 ms per reported step, which adds roughly five
									// seconds over a full download.
									Thread.sleep(50);
									// The progress bar is changed here on the worker thread; the
									// handler then sets the text views and re-posts the
									// notification.
									remoteViews.setProgressBar(R.id.pb, 100, currentPro, false);
									progressMap.put(notificationId, (int)currentPro);
									//通知栏进度交给handler异步更新
									Message message=handler.obtainMessage(MSG_PROGRESS,currentPro);
									Bundle data = new Bundle();
								    data.putString("name", name);
									message.setData(data);
									message.arg1=notificationId;
									handler.sendMessage(message);
								}
							} 
							bos.flush();
							bos.close();
							fileOutputStream.flush();
							fileOutputStream.close();
							is.close();  
							bis.close(); 
						}
						// The completion message carries the downloaded File in obj and the name
						// in its Bundle.
						if(!cancelled){
							Message message=handler.obtainMessage(MSG_COMPLETE,apkFile);
							message.arg1=notificationId;
							Bundle data = new Bundle();
	                        data.putString("name", name);
	                        message.setData(data);
							handler.sendMessage(message);
						} else{
							apkFile.delete();
						}
					} else{
				    	Message message=handler.obtainMessage(MSG_ERROR,name+"下载失败：网络异常");
				    	message.arg1=notificationId;
				    	handler.sendMessage(message);
				    }
 				} catch (ClientProtocolException e) {
					if(apkFile!=null&&apkFile.exists()){
						apkFile.delete();
					} 
					Message msg =handler.obtainMessage(MSG_ERROR,name+"下载失败：网络异常");
					msg.arg1=notificationId;
 					handler.sendMessage(msg);
				} catch (IOException e) {
					if(apkFile!=null&&apkFile.exists()){
						apkFile.delete();
					}
					Message msg = handler.obtainMessage(MSG_ERROR,name+"下载失败：文件传输异常");
					msg.arg1=notificationId;
 					handler.sendMessage(msg);
				} catch (Exception e) {
					  if(apkFile!=null&&apkFile.exists()){
						apkFile.delete();
					  }
					Message msg =handler.obtainMessage(MSG_ERROR,name+"下载失败,"+e.getMessage());
					msg.arg1=notificationId;
 					handler.sendMessage(msg);
				}	
			}
		});
	}
	class DownloadHandler extends Handler {
		private Context context;
		public DownloadHandler(Looper looper, Context context) {
			super(looper);
			this.context = context;
		}
		@SuppressLint("WrongConstant")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				PendingIntent contentIntent;
				switch (msg.what) {
				case 0:
					ToastUtil.show(context, msg.obj.toString());
					progressMap.remove(msg.arg1);
					break;
				case MSG_COMPLETE:
					contentIntent = PendingIntent.getActivity(NewVersionDownloadService.this,msg.arg1,new Intent(), PendingIntent.FLAG_IMMUTABLE);
					notification = newBuilder(context)
					.setAutoCancel(true) 
					.setContentTitle(msg.getData().getString("name")+"下载完成")
					.setContentText("100%")
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_download)
					.setWhen(System.currentTimeMillis())
					.build();
 					// The "complete" notification is posted and then cancelled at once, and the id
 					// is freed before the install step.
 					notificationManager.notify(msg.arg1, notification);
 					progressMap.remove(msg.arg1);
 					notificationManager.cancel(msg.arg1);
 					// An APK that fails the signature comparison is deleted and reported as a
 					// failed download instead of being installed.
 					if (VersionUpdateService.isSignedLikeThisApp(context, (File) msg.obj)) {
 						ApkUtil.installApk((File)msg.obj,context);
 					} else {
 						((File) msg.obj).delete();
 						ToastUtil.show(context, msg.getData().getString("name")+"下载失败");
 					}
					break;
				case MSG_PROGRESS:
					contentIntent = PendingIntent.getActivity(NewVersionDownloadService.this, msg.arg1,new Intent(NewVersionDownloadService.this,HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);	
					remoteViews.setTextViewText(R.id.state, "正在下载更新："+msg.getData().getString("name"));
					// The percent shown comes from progressMap, which the worker updated just
					// before sending, not from msg.obj.
					remoteViews.setTextViewText(R.id.progress,
							progressMap.get(msg.arg1)+ "%");
					notificationManager.notify(msg.arg1, notification);
					break;
				case MSG_ERROR:
					// Frees the id so the same download can be retried, and removes its progress
					// notification.
					ToastUtil.show(context, msg.obj.toString());
					progressMap.remove(msg.arg1);
					notificationManager.cancel(msg.arg1);
					break;
				default:
					break;
				}
			}
		}
	}
	
}
