package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.service.RetainFocusService;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The host's part, as Android would do it: starts the stand-in server, points the app's settings at
 * it, launches the manifest's launcher activity and starts each activity that the app asks for.
 */
public class AppHost {
	public final StandInServer server;
	public final cmApp app;
	/** The activity on top: the last one started that is not finishing. */
	public Activity current;
	private final List<Activity> started = new ArrayList<>();

	public AppHost(int port) throws Exception {
		server = StandInServer.start(port);
		app = (cmApp) RuntimeEnvironment.getApplication();
		// A device with its storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: the app's static state starts afresh, with this install's own databases.
		cmApp.hasShowTutorialPage = Boolean.FALSE;
		cmApp.currentLocation = null;
		com.pelnobex.campusm.fragment.CalendarSelect.hasrun = false;
		Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?,?>) roots.get(null)).clear();
		closeDatabases();
		app.dh = new DataHelper(app);
		app.loadState();
		// Android creates a bound service and hands its binder to the connection.
		for (Class<? extends Service> c : Arrays.asList(UploadQueueService.class, RetainFocusService.class)) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c),
					Robolectric.buildService(c).create().get().onBind(null));
		}
		FragmentHolder.setNotAuthorisingOnStartUp(false);
		for (String key : app.defaults.stringPropertyNames()) {
			app.defaults.setProperty(key, app.defaults.getProperty(key).replace("http://127.0.0.1:8765", server.getBaseURL()));
		}
	}

	/** The app's databases open afresh, as in a new process. */
	public static void closeDatabases() throws Exception {
		for (Class<?> c : new Class<?>[] {DataHelper.class, FileManager.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType().getSimpleName().equals("OpenHelper")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Launches the launcher activity and lets the app settle. */
	public Activity launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		started.add(current = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
		return settle();
	}

	/** Runs the main looper and starts the activities asked for until nothing happens for a while. */
	public Activity settle() throws Exception {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			// the app's clock goes on as the real one does, so that delayed posts run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				started.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
				quietSince = System.currentTimeMillis();
			}
			for (Activity a : started) {
				current = a.isFinishing() ? current : a;
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return current;
	}

	/** Runs the services the app started, as Android would. */
	public void runServices() throws Exception {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
		}
		settle();
	}

	/** Waits until the activity reached is of the given class, or the time is up. */
	public <T extends Activity> T waitFor(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!type.isInstance(current) && System.currentTimeMillis() < end) {
			settle();
		}
		return type.cast(current);
	}

	/**
	 * From the launch to the home screen as a guest, through the app's own screens: the profile
	 * groups, "Visitors", the tutorial (each page's Next), then the home screen.
	 */
	public FragmentHolder toHomeAsGuest() throws Exception {
		launch();
		LinearLayout groups = (LinearLayout) waitFor(SelectProfileGroup.class).findViewById(R.id.profilelist);
		for (int i = 0; i < groups.getChildCount(); i++) {
			View item = groups.getChildAt(i);
			if ("Visitors".equals(((TextView) item.findViewById(R.id.tvTitle)).getText().toString())) {
				item.performClick();
			}
		}
		return throughTutorial();
	}

	/** Taps the tutorial's Next on each page, then waits for the home screen. */
	public FragmentHolder throughTutorial() throws Exception {
		TutorialPage tutorial = waitFor(TutorialPage.class);
		View next = tutorial.getSupportActionBar().getCustomView().findViewById(R.id.tvNext);
		while (!tutorial.isFinishing()) {
			next.performClick();
			settle();
		}
		return waitFor(FragmentHolder.class);
	}

	public void stop() {
		server.stop();
	}
}
