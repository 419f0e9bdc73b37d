/*
 * Caches map positions on a background task as soon as the service is created, then records when
 * maps and locations were last updated and stops itself. The static cmApp.locDownloading flag is
 * checked and set before the fetch and cleared afterwards, so a start while a fetch is running
 * does no work. A null task result marks that skipped case and false a failed fetch. Only true
 * writes to the database. Binding hands back the running instance.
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

public class LocationUpdateService extends Service{

	cmApp app;
	LocationStartCaching cacher;

	public class LocationUpdateServiceBind extends Binder {
		LocationUpdateService getService() {        
			return LocationUpdateService.this;
		}
	}
	private final IBinder mBinder = new LocationUpdateServiceBind();

	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.app = (cmApp)this.getApplication();
		
		if(this.app != null){
			this.cacher = new LocationStartCaching();
			
			// From API 11 a plain execute() runs tasks one at a time, so the thread pool is named
			// to let this fetch run beside other tasks. The NewApi lint is silenced because of
			// this runtime check.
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
	
	private class LocationStartCaching extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// null means another download was already running
			Boolean b = null;
			
			if(!cmApp.locDownloading.isDownloading()){
				cmApp.locDownloading.setDownloading(true);
				
				// Runs on the worker thread. The flag is already set at this point, so later
				// starts take the null branch.
				b = LocationUpdateService.this.app.getCachedMapPositions(LocationUpdateService.this.app.getApplicationContext());
			}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result != null && result){
				SimpleDateFormat formater 			= new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
				SimpleDateFormat currentTimeFormater= new SimpleDateFormat("dd MMM yyyy", Locale.UK);
				
				// Both stored strings reformat the server timestamps from startupData into day,
				// short UK month name, year and 24-hour time. The download day is written without
				// the time.
				String lastLocationUpdateString		= formater.format(DateHelper.getCalFromString(LocationUpdateService.this.app.startupData.get("latestLocationsLastUpdated")).getTime());
				String lastMapUpdateString			= formater.format(DateHelper.getCalFromString(LocationUpdateService.this.app.startupData.get("latestMapsLastUpdated")).getTime());
				
				//Insert into Database
				LocationUpdateService.this.app.dh.insertLastDownload(LocationUpdateService.this.app.profileId, lastMapUpdateString, currentTimeFormater.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString("Map"));
				LocationUpdateService.this.app.dh.insertLastDownload(LocationUpdateService.this.app.profileId, lastLocationUpdateString, currentTimeFormater.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString("Location"));
			}
			
			cmApp.locDownloading.setDownloading(false);

			// Stops the service once the result is handled, whatever it was.
			LocationUpdateService.this.stopSelf();
		}
	}
}
