/*
 * Checks the Setting screen's validation and summaries and the mm:ss formatter without running a
 * session. Each settings check feeds a value to the preference's change listener, as its dialog
 * would. It then reads the stored preference or the summary.
 */
package com.garberia.qigong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules the app rests on: the settings' checks and summaries, and the time labels. */
public class RulesTest extends Host {

	@Test
	public void breathTimesOutOfRangeOrNotNumbersAreRefused() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Each row holds the preference key, the stored key, a value just below and one just above
		// the allowed range, then its inclusive bounds: inhaleF 0.7 to 2, exhaleF 2.5 to 4,
		// inhaleL 3 to 10 and exhaleL 5 to 20.
		String[][] cases = { { "etpInhaleF", "inhaleF", "0.6", "2.1", "0.7", "2" },
				{ "etpExhaleF", "exhaleF", "2.4", "4.1", "2.5", "4" },
				{ "etpInhaleL", "inhaleL", "2.9", "10.1", "3", "10" },
				{ "etpExhaleL", "exhaleL", "4.9", "20.1", "5", "20" } };
		for (String[] c : cases) {
			Preference preference = setting.findPreference(c[0]);
			float old = prefs.getFloat(c[1], 0);
			for (String refused : new String[] { c[2], c[3], "1.x" }) {
				ShadowToast.reset();
				assertFalse(change(preference, refused));
				// A refusal shows a toast and leaves the stored value as it was.
				assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入正确的"));
				assertEquals(old, prefs.getFloat(c[1], 0), 0);
			}
			for (String bound : new String[] { c[4], c[5] }) {
				assertTrue(change(preference, bound));
				assertEquals(Float.parseFloat(bound), prefs.getFloat(c[1], 0), 0);
			}
		}
	}

	@Test
	public void listSummariesAndUnchangedClose() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Preference music = setting.findPreference("lpMusic");
		assertEquals("导引音：导引音一", music.getSummary());
		for (String[] c : new String[][] { { "2", "导引音二" }, { "0", "关闭" } }) {
			assertTrue(change(music, c[0]));
			assertEquals("导引音：" + c[1], music.getSummary());
		}
		Preference time = setting.findPreference("lpExerciseTime");
		assertTrue(change(time, "0"));
		assertEquals("时间：关闭", time.getSummary());
		assertEquals(0, prefs.getInt("timeSelect", 20));

		// A screen closed without changes returns RESULT_CANCELED and restarts no service.
		Setting unchanged = Robolectric.buildActivity(Setting.class).setup().get();
		unchanged.finish();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void timeToString() {
		// Negative seconds show as 00:00, and minutes never wrap into hours: 3725 = 62 * 60 + 5.
		assertEquals("00:00", StringUtil.timeToString(-1));
		assertEquals("00:59", StringUtil.timeToString(59));
		assertEquals("01:00", StringUtil.timeToString(60));
		assertEquals("62:05", StringUtil.timeToString(3725));
	}
}
