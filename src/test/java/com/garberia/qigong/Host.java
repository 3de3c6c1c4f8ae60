/*
 * Gives each test a real MainService and ActivityMain wired together the way Android would, since
 * Robolectric does not bind services by itself. Tests must call openMain before any helper that
 * reads a, sc or service. Time should move only through step or await, which advance the service's
 * real-time timer and the main looper together.
 */
package com.garberia.qigong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import com.garberia.qigong.dao.IPlayback;
import com.garberia.qigong.dao.MainService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Robolectric does the host's part: it creates, starts and binds MainService and draws the bar once. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	Application app;
	SharedPreferences prefs;
	ServiceController<MainService> sc;
	IPlayback service;
	ActivityController<ActivityMain> main;
	ActivityMain a;

	@Before
	public void shortBreaths() {
		// These statics outlive a single test, so each test resets them to start not playing with
		// the bar shown.
		MainService.isNotPlay = true;
		ActivityMain.isShowBar = true;
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("Setting", 0);
		// One-second breaths keep a full cycle well inside await's four seconds.
		prefs.edit().putFloat("inhaleF", 1f).putFloat("exhaleF", 1f)
				.putFloat("inhaleL", 1f).putFloat("exhaleL", 1f).commit();
	}

	@After
	public void stopService() {
		// sc stays null for tests that never open the main screen.
		if (sc != null)
			sc.destroy();
	}

	/** Starts and binds the real service, then opens the main screen as Android does. */
	void openMain(Intent intent) {
		sc = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		// Robolectric does not call onBind for a bound service, so the real binder is taken here
		// and registered for ActivityMain's bindService call.
		IBinder binder = sc.get().onBind(null);
		service = IPlayback.Stub.asInterface(binder);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), binder);
		main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		a = main.get();
		// Lets the service-connection callback run on the main looper before the bar is drawn.
		step();
		BreathView bv = a.findViewById(R.id.bvShow);
		bv.draw(new Canvas(Bitmap.createBitmap(bv.getWidth(), bv.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** 40 ms of real time for the service's timer, 100 ms for the main looper. */
	static void step() {
		try {
			// The service's timer runs on real time, not on the looper, so it needs a real sleep.
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Steps until the condition holds, at most about four seconds. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		// 100 steps with a 40 ms sleep each give about four seconds; the last check is returned,
		// so success on the final step still counts.
		for (int i = 0; i < 100 && !condition.call(); i++)
			step();
		return condition.call();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int background(int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** What a preference's dialog does with the value typed or picked. */
	static boolean change(Preference preference, String value) {
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only the object's own class, not fields inherited from a
		// superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Moves the service's clock, in 100 ms ticks, so that later parts of a session come at once. */
	void setTime(int ticks) throws Exception {
		Field f = MainService.class.getDeclaredField("rTime");
		f.setAccessible(true);
		f.setInt(sc.get(), ticks);
	}
}
