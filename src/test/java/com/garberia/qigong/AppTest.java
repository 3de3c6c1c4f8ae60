/*
 * Runs the app as a user does, on top of Host's real MainService bound to ActivityMain. Each test
 * sets preferences, opens the main screen, clicks buttons, and then polls with await until the
 * service's timer and the labels agree. Service times count 100 ms ticks, and labels show mm:ss.
 * MainService.isNotPlay and ActivityMain.UPDATE show whether a session is playing, paused or
 * ended.
 */
package com.garberia.qigong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.PowerManager;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.garberia.qigong.dao.MainService;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;

/** The app as its users run it: one test for each thing they do. */
public class AppTest extends Host {

	@Test
	public void start() throws Exception {
		// The Enter click's intent is reused for openMain, so the main screen opens as the start
		// screen asked; tvInhale reads 1.0 because Host stores 1 s breaths.
		ActivityFirst first = Robolectric.buildActivity(ActivityFirst.class).setup().get();
		assertEquals(0, ((ViewGroup) first.findViewById(R.id.admogo_layout)).getChildCount());
		first.findViewById(R.id.IbtnEnter).performClick();
		Intent enter = shadowOf(first).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), enter.getComponent().getClassName());
		openMain(enter);
		assertEquals("1.0", text(R.id.tvInhale));
		System.out.println("Enter opened the main screen: inhale " + text(R.id.tvInhale) + " s, " + text(R.id.txtSpeed));
		first.findViewById(R.id.IbtnAbout).performClick();
		assertEquals(WebAbout.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void about() throws Exception {
		WebAbout about = Robolectric.buildActivity(WebAbout.class).setup().get();
		String url = shadowOf((WebView) about.findViewById(R.id.wbabout)).getLastLoadedUrl();
		assertEquals("file:///android_asset/info.htm", url);
		InputStream page = app.getAssets().open("info.htm");
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("</html>"));
		System.out.println("About opened " + url);
	}

	@Test
	public void breathing() throws Exception {
		openMain(null);
		BreathView bar = a.findViewById(R.id.bvShow);
		Paint[] paints = (Paint[]) field(bar, "paints");
		// An activity that is only created and never started has no binder yet, so its Play click
		// must leave the service stopped.
		ActivityMain early = Robolectric.buildActivity(ActivityMain.class).create().get();
		early.findViewById(R.id.IbtnPlay).performClick(); // before its binder arrives: ignored
		assertTrue(MainService.isNotPlay);
		a.findViewById(R.id.IbtnPlay).performClick();
		assertTrue(await(() -> bar.getDrawH() > 1));
		// paints[1] is red while the bar grows (inhale) and turns blue while it shrinks (exhale);
		// each await checks both the direction and the colour.
		assertEquals(Color.RED, paints[1].getColor());
		float low = bar.getDrawH();
		assertTrue(await(() -> bar.getDrawH() > low && paints[1].getColor() == Color.RED));
		assertTrue(await(() -> paints[1].getColor() == Color.BLUE));
		float high = bar.getDrawH();
		assertTrue(await(() -> bar.getDrawH() < high && paints[1].getColor() == Color.BLUE));
		assertEquals("1.0", text(R.id.tvInhale));
		assertEquals("1.0", text(R.id.tvExhale));
		// With a 1 s inhale and a 1 s exhale, a breath takes 2 s, so the speed label reads 60 / 2
		// = 30 per minute.
		assertEquals("30.0次/分钟", text(R.id.txtSpeed));
		assertTrue(await(() -> text(R.id.txtCurrent).compareTo("00:01") >= 0));
		// Elapsed plus txtTotal equals 1200 s, the default 20 minutes, so txtTotal shows the time
		// left, for example 00:01 and 19:59.
		assertEquals(1200, seconds(text(R.id.txtCurrent)) + seconds(text(R.id.txtTotal)));
		assertTrue(await(() -> ((SeekBar) a.findViewById(R.id.progress)).getProgress() > 0));
	}

	/**
	 * Parses mm:ss with exactly two minute digits; for example, 62:05 gives 62 * 60 + 5 = 3725.
	 */
	static int seconds(String time) {
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
	}

	@Test
	public void pauseAndResume() throws Exception {
		openMain(null);
		View play = a.findViewById(R.id.IbtnPlay);
		play.performClick();
		assertTrue(await(() -> text(R.id.txtCurrent).equals("00:01")));
		play.performClick();
		assertEquals(R.drawable.play, background(R.id.IbtnPlay));
		// Pausing must freeze the clock: two reads taken 300 ms apart have to match.
		int time = service.getTime();
		Thread.sleep(300);
		assertEquals(time, service.getTime());
		// While paused, the elapsed label blinks, going blank and then back to the frozen time;
		// time / 10 turns ticks into seconds.
		assertTrue(await(() -> text(R.id.txtCurrent).isEmpty()));
		assertTrue(await(() -> text(R.id.txtCurrent).equals(StringUtil.timeToString(time / 10))));
		play.performClick();
		assertEquals(R.drawable.pause, background(R.id.IbtnPlay));
		assertTrue(await(() -> service.getTime() > time + 2));
		assertFalse(MainService.isNotPlay);
	}

	@Test
	public void ramp() throws Exception {
		prefs.edit().putFloat("inhaleF", .5f).putFloat("exhaleF", .5f)
				.putFloat("inhaleL", 1f).putFloat("exhaleL", 1.5f).commit();
		// The service starts from the inhaleF and exhaleF values, 0.5 s each.
		openMain(null);
		assertEquals(.5f, service.getInhale(), 0);
		assertEquals(.5f, service.getExhale(), 0);
		a.findViewById(R.id.IbtnPlay).performClick();
		// 3000 ticks is 300 s; the asserted values fit a straight ramp over 6000 ticks: inhale 0.5
		// + 0.5 * 0.5 = 0.75 and exhale 0.5 + 1 * 0.5 = 1.0.
		setTime(3000);
		assertTrue(await(() -> service.getInhale() != .5f));
		assertEquals(.75f, service.getInhale(), .01f);
		assertEquals(1f, service.getExhale(), .01f);
		// Past 6000 ticks both times rest at their final values, and the speed is 60 / (1 + 1.5) =
		// 24 breaths per minute.
		setTime(6100);
		assertTrue(await(() -> service.getExhale() == 1.5f));
		assertEquals(1f, service.getInhale(), 0);
		assertEquals(24f, service.getSpeed(), 0);
	}

	@Test
	public void timeLimitEndsSession() throws Exception {
		prefs.edit().putInt("timeSelect", 1).commit();
		openMain(null);
		a.findViewById(R.id.IbtnPlay).performClick();
		assertEquals(60, service.getDuration());
		// timeSelect 1 gives a 60 s limit; 590 ticks is 59 s, so a second later the session ends
		// with UPDATE 3, playback stopped and the clock reset to zero.
		setTime(590);
		assertTrue(await(() -> a.UPDATE == 3));
		assertTrue(MainService.isNotPlay);
		assertEquals(R.drawable.play, background(R.id.IbtnPlay));
		Thread.sleep(300);
		assertEquals(0, service.getTime());
	}

	@Test
	public void noTimeLimitHasNoEnd() throws Exception {
		prefs.edit().putInt("timeSelect", 0).commit();
		openMain(null);
		// With timeSelect 0 there is no limit, so the elapsed label, the total label and the
		// progress bar stay hidden both before and during playing.
		Runnable rowHidden = () -> {
			for (int id : new int[] { R.id.txtCurrent, R.id.txtTotal, R.id.progress })
				assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
		};
		rowHidden.run();
		a.findViewById(R.id.IbtnPlay).performClick();
		rowHidden.run();
		setTime(100000);
		assertTrue(await(() -> service.getTime() > 100005));
		assertFalse(MainService.isNotPlay);
	}

	@Test
	public void guidanceSounds() throws Exception {
		prefs.edit().putInt("musicSelect", 2).commit();
		openMain(null);
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) field(field(sc.get(), "player"), "soundPool"));
		a.findViewById(R.id.IbtnPlay).performClick();
		assertTrue(await(() -> pool.wasResourcePlayed(R.raw.music2)));
		assertTrue(pool.wasResourcePlayed(R.raw.music20));
		assertFalse(pool.wasResourcePlayed(R.raw.music1) || pool.wasResourcePlayed(R.raw.music10));
		prefs.edit().putInt("musicSelect", 0).commit();
		// A new start command makes the service read musicSelect again; with it switched off, no
		// guide sound plays, so await runs its full time and returns false.
		sc.startCommand(0, 2);
		pool.clearPlayed();
		assertFalse(await(() -> !pool.getResourcePlaybacks(R.raw.music2).isEmpty()
				|| !pool.getResourcePlaybacks(R.raw.music20).isEmpty()));
	}

	@Test
	public void settings() throws Exception {
		openMain(null);
		a.findViewById(R.id.IbtnSetting).performClick();
		// Settings open for a result; closing after changes returns RESULT_OK and starts
		// MainService again so it reloads the values.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
		Preference time = setting.findPreference("lpExerciseTime");
		assertEquals("时间：20 分钟", time.getSummary());
		assertTrue(change(time, "10"));
		Preference inhale = setting.findPreference("etpInhaleF");
		assertTrue(change(inhale, "1.8"));
		assertEquals("吸气：1.8 秒", inhale.getSummary());
		setting.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric only records that start, so the command is delivered to the running service
		// by hand before the result goes back to the main screen.
		sc.startCommand(0, 2);
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
		step();
		assertEquals("1.8", text(R.id.tvInhale));
		assertEquals("10:00", text(R.id.txtTotal));
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void callPausesSession() throws Exception {
		openMain(null);
		TelephonyManager phone = a.getSystemService(TelephonyManager.class);
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			a.findViewById(R.id.IbtnPlay).performClick();
			assertFalse(MainService.isNotPlay);
			// A ringing call and an answered call must each pause with UPDATE 2; going idle
			// between rounds lets the next state count as a change.
			shadowOf(phone).setCallState(state);
			assertTrue(MainService.isNotPlay);
			assertEquals(R.drawable.play, background(R.id.IbtnPlay));
			assertEquals(2, a.UPDATE);
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		}
	}

	@Test
	public void leavingReleasesEverything() throws Exception {
		openMain(null);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		a.findViewById(R.id.IbtnPlay).performClick();
		// Destroying the main screen must release its wake lock, unbind once, stop the service and
		// leave it not playing.
		main.destroy();
		assertFalse(lock.isHeld());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(MainService.isNotPlay);
		// A call after that must leave UPDATE at 0, so the phone listener no longer acts on the
		// closed screen.
		shadowOf(a.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0, a.UPDATE);
	}
}
