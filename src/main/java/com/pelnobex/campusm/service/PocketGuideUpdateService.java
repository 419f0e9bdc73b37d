/*
 * Caches the pocket guide on a background task started in onCreate. The task is guarded by the
 * static cmApp.pgDownloading flag, so a start during a running fetch returns null and does
 * nothing. Back on the main thread the flag is cleared. A true result then stores the server's
 * last pocket-guide update time and today's date in the database before the service stops itself.
 * Binding returns the same instance through its binder.
 */
package com.pelnobex.campusm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PocketGuideUpdateService extends Service{

	cmApp app;
	StartCaching cacher;

	public class PocketGuideUpdateServiceBind extends Binder {
		PocketGuideUpdateService getService() {        
			return PocketGuideUpdateService.this;
		}
	}
	private final IBinder mBinder = new PocketGuideUpdateServiceBind();

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.app = (cmApp)this.getApplication();
		
		if(this.app != null){
			this.cacher = new StartCaching();
			
			// The named executor keeps this task off the serial default queue used from API 11.
			if(Build.VERSION.SDK_INT >= 11){
				this.cacher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				this.cacher.execute();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	private class StartCaching extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// null means another download was already running
			Boolean b = null;
			
			if(!cmApp.pgDownloading.isDownloading()){
				cmApp.pgDownloading.setDownloading(true);
				b = PocketGuideUpdateService.this.app.getCachedPocketGuide();
			}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared for every result, including a failed fetch, so a later start can try again.
			cmApp.pgDownloading.setDownloading(false);
			
			if(result != null && result){
				SimpleDateFormat formater 			= new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
				// Stored as day, short UK month name, year and 24-hour time. The third argument
				// below keeps only the day.
				String lastUpdateString				= formater.format(DateHelper.getCalFromString(PocketGuideUpdateService.this.app.startupData.get("latestPocketGuideLastUpdated")).getTime());
				SimpleDateFormat currentTimeFormater= new SimpleDateFormat("dd MMM yyyy", Locale.UK);

				//Insert into DB
				PocketGuideUpdateService.this.app.dh.insertLastDownload(PocketGuideUpdateService.this.app.profileId, 
																lastUpdateString, 
																currentTimeFormater.format(Calendar.getInstance().getTime()), 
																DataHelper.getDatabaseString("PocketGuide"));
			}

			PocketGuideUpdateService.this.stopSelf();
		}
	}
}
