/*
 * Preference screen for the guide sound, exercise time and the starting and target inhale and
 * exhale lengths. Each listener checks the new value, updates the summary and commits it at once
 * to the private "Setting" SharedPreferences under its own key, marking isChanged. Wiring happens
 * in setPreferenceScreen, which runs inside addPreferencesFromResource, so onCreate must load
 * musicSelect, timeSelect and settings first. If anything was saved, finish returns RESULT_OK and
 * sends MainService a start request, which ActivityMain uses to resume its display.
 */
package com.garberia.qigong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Toast;

import com.garberia.qigong.dao.MainService;

/**
 * 设置界面
 */
public class Setting extends PreferenceActivity {

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private int musicSelect = 0, timeSelect;
	private EditTextPreference etpInhaleF, etpInhaleL, etpExhaleF, etpExhaleL;
	private ListPreference lpMusic, lpExerciseTime;

	private boolean isChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before addPreferencesFromResource, because that call invokes setPreferenceScreen,
		// which builds summaries from musicSelect, timeSelect and settings.
		settings = getSharedPreferences("Setting", MODE_PRIVATE);
		musicSelect = settings.getInt("musicSelect", 1);
		timeSelect = settings.getInt("timeSelect", 20);

		addPreferencesFromResource(R.xml.setting_pref);

		// Assigned after the screen is wired; the listeners touch editor only later, when a value
		// changes.
		editor = settings.edit();
	}

	@Override
	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		super.setPreferenceScreen(preferenceScreen);

		// 音乐
		lpMusic = (ListPreference) preferenceScreen.findPreference("lpMusic");
		// (index + 2) % 3 rotates the stored value into the array: 1 shows entry 0, 2 shows entry
		// 1 and 0 shows entry 2.
		lpMusic.setSummary("导引音："
				+ getResources().getStringArray(R.array.musicSelect)[(musicSelect + 2) % 3]);
		lpMusic.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Integer index = Integer.valueOf(newValue.toString());
				preference.setSummary("导引音："
						+ getResources().getStringArray(
								R.array.musicSelect)[(index + 2) % 3]);
				// isChanged makes finish report RESULT_OK; commit writes the value before the
				// listener returns.
				isChanged = true;
				editor.putInt("musicSelect", index).commit();
				return true;
			}
		});

		// 时间
		lpExerciseTime = (ListPreference) preferenceScreen
				.findPreference("lpExerciseTime");
		String s;
		// A stored 0 is shown as off rather than as 0 minutes; the default is 20.
		if (timeSelect != 0) {
			s = "时间：" + timeSelect + " 分钟";
		} else {
			s = "时间：关闭";
		}
		lpExerciseTime.setSummary(s);
		lpExerciseTime
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Integer index = Integer.valueOf(newValue.toString());
						String s;
						if (index != 0) {
							s = "时间：" + index + " 分钟";
						} else {
							s = "时间：关闭";
						}
						preference.setSummary(s);
						isChanged = true;
						editor.putInt("timeSelect", index).commit();
						return true;
					}
				});

		// 呼气开始频率
		etpExhaleF = (EditTextPreference) preferenceScreen
				.findPreference("etpExhaleF");
		// Decimal keypad and at most 4 characters, enough for values such as 12.5.
		etpExhaleF.getEditText().setInputType(
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etpExhaleF.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(4) });
		float ef = settings.getFloat("exhaleF", 3.0f);
		etpExhaleF.setSummary("呼气：" + ef + " 秒");
		etpExhaleF
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						float ef;
						try {
							ef = Float.valueOf(newValue.toString());
							// Out-of-range values are thrown as NumberFormatException so they
							// share the toast with unparsable text, including an empty string;
							// returning false rejects the edit, leaving the stored value and
							// summary unchanged.
							if (ef < 2.5 || ef > 4) {
								throw new NumberFormatException();
							}
							isChanged = true;
							editor.putFloat("exhaleF", ef).commit();
							preference.setSummary("呼气：" + ef + " 秒");
						} catch (NumberFormatException e) {
							Toast.makeText(Setting.this, "请输入正确的开始呼气速度 2.5～4.0秒！",
									Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

		// 吸气开始频率
		etpInhaleF = (EditTextPreference) preferenceScreen
				.findPreference("etpInhaleF");
		etpInhaleF.getEditText().setInputType(
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etpInhaleF.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(4) });
		float inf = settings.getFloat("inhaleF", 1.5f);
		etpInhaleF.setSummary("吸气：" + inf + " 秒");
		etpInhaleF
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						float inf;
						try {
							inf = Float.valueOf(newValue.toString());
							// Same check with the range 0.7 to 2; the default 1.5 lies inside it.
							if (inf < 0.7f || inf > 2) {
								throw new NumberFormatException();
							}
							isChanged = true;
							editor.putFloat("inhaleF", inf).commit();
							preference.setSummary("吸气：" + inf + " 秒");
						} catch (NumberFormatException e) {
							Toast.makeText(Setting.this,
									"请输入正确的开始吸气速度 0.7～2.0秒！",
									Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

		// 呼气目标频率
		etpExhaleL = (EditTextPreference) preferenceScreen
				.findPreference("etpExhaleL");
		etpExhaleL.getEditText().setInputType(
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etpExhaleL.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(4) });
		float el = settings.getFloat("exhaleL", 6.5f);
		etpExhaleL.setSummary("呼气：" + el + " 秒");
		etpExhaleL
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						float el;
						try {
							el = Float.valueOf(newValue.toString());
							// Range 5 to 20, default 6.5; a rejected entry again keeps the last
							// accepted value.
							if (el < 5 || el > 20) {
								throw new NumberFormatException();
							}
							isChanged = true;
							editor.putFloat("exhaleL", el).commit();
							preference.setSummary("呼气：" + el + " 秒");
						} catch (NumberFormatException e) {
							Toast.makeText(Setting.this,
									"请输入正确的目标呼气速度 5.0～20.0秒！",
									Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

		// 吸气目标频率
		etpInhaleL = (EditTextPreference) preferenceScreen
				.findPreference("etpInhaleL");
		etpInhaleL.getEditText().setInputType(
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etpInhaleL.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(4) });
		float inl = settings.getFloat("inhaleL", 3.5f);
		etpInhaleL.setSummary("吸气：" + inl + " 秒");
		etpInhaleL
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						float inl;
						try {
							inl = Float.valueOf(newValue.toString());
							// Range 3 to 10, default 3.5, so each of the four defaults above
							// passes its own check.
							if (inl < 3 || inl > 10) {
								throw new NumberFormatException();
							}
							isChanged = true;
							editor.putFloat("inhaleL", inl).commit();
							preference.setSummary("吸气：" + inl + " 秒");
						} catch (NumberFormatException e) {
							Toast.makeText(Setting.this,
									"请输入正确的目标吸气速度 3.0～10.0秒！",
									Toast.LENGTH_LONG).show();
							return false;
						}
						return true;
					}
				});

	}

	@Override
	public void finish() {
		// Overriding finish covers every close that goes through it, including Back. Without a
		// change the result is RESULT_CANCELED and ActivityMain leaves its display untouched.
		if (isChanged) {
			setResult(RESULT_OK);
			Intent intent = new Intent(this, MainService.class);
			startService(intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

}
