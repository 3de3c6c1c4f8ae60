/*
 * Main practice screen: it starts and binds MainService, then polls it over the IPlayback binder
 * to drive the BreathView bar, the inhale, exhale and rate texts, and the elapsed/remaining time
 * with its progress bar. Display work runs on a Handler loop whose mode is the shared field
 * UPDATE: 1 refreshes every 100 ms, 2 blinks the elapsed time every 500 ms while paused, and any
 * other value lets the chain die out. The play button, the call listener, the settings result and
 * onDestroy all steer the display by changing UPDATE and posting a message. A dim-screen wake lock
 * is held from onCreate until onDestroy.
 */
package com.garberia.qigong;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garberia.qigong.dao.IPlayback;
import com.garberia.qigong.dao.MainService;

/**
 * 主界面类
 */
public class ActivityMain extends Activity {
	/** 是否需要刷新进度条的显示状态 */
	public static boolean isShowBar = true;
	/** 动画UPDATE标志 */
	public int UPDATE = 1;

	private ImageButton ibtnPlay, ibtnSetting;
	private TextView tvExhale, tvInhale, tvCurrent, tvSpeed, tvTotal;
	private SeekBar seekBar;
	private BreathView bvShow;
	/**
	 * Local copy of the play state, true while stopped or paused; playBackground reloads it from
	 * MainService.isNotPlay and each play-button tap flips it.
	 */
	private boolean isNotPlay = true;
	/** 闪烁状态 */
	private boolean isFlash = true;
	/** 时间 */
	private int eTime = 1;
	/** 屏幕常亮 */
	public PowerManager.WakeLock wl = null;
	/**
	 * Lets update() skip the first idle end-of-run check after connecting, so the loop and the
	 * play icon are not reset before anything has played; onActivityResult sets it again.
	 */
	private boolean isFirst = true;
	/** 来电监听，在onDestroy中注销 */
	private PhoneListener phoneListener = new PhoneListener();
	/**
	 * Message 1 runs one refresh and message 2 one blink step, and each reschedules itself with
	 * what equal to UPDATE, so a value such as 0 or 3 matches no case and ends both loops.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				update();
				break;
			case 2:
				flashTime();
				break;
			}
		};

	};
	/** 服务 */
	private IPlayback service;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IPlayback.Stub.asInterface(binder);
			// UPDATE starts at 1, so this first refresh keeps polling every 100 ms until update()
			// sets UPDATE to 3 at the end of a run.
			handler.sendMessage(handler.obtainMessage(1));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Light);
		setContentView(R.layout.main);
		
		init();
		// startService before bindService keeps the service running apart from the binding; if
		// binding fails the screen closes, since the display and the play button depend on the
		// binder.
		if (service == null) {
			Intent intent = new Intent(this, MainService.class);
			startService(intent);
			boolean status = bindService(intent, connection,
					Context.BIND_AUTO_CREATE);
			if (!status) {
				finish();
			}
		}
		loadListener();
		// The dim-screen lock keeps the display on during practice; ON_AFTER_RELEASE keeps it lit
		// a little after onDestroy releases the lock.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "MyPowerManager");
		if (!wl.isHeld()) {
			wl.acquire();
		}
		
	}

	/**
	 * init:(初始化组件). <br/>
	 */
	private void init() {
		bvShow = findViewById(R.id.bvShow);
		bvShow.setBcolor(Color.RED);
		tvExhale = findViewById(R.id.tvExhale);
		tvInhale = findViewById(R.id.tvInhale);
		tvCurrent = findViewById(R.id.txtCurrent);
		tvSpeed = findViewById(R.id.txtSpeed);
		tvTotal = findViewById(R.id.txtTotal);
		seekBar = findViewById(R.id.progress);
		// Progress is counted in thousandths of the run (see update()); the bar only displays, so
		// dragging is disabled.
		seekBar.setMax(1000);
		seekBar.setProgress(0);
		seekBar.setEnabled(false);

		ibtnPlay = findViewById(R.id.IbtnPlay);
		ibtnSetting = findViewById(R.id.IbtnSetting);

	}

	/**
	 * playBackground:(播放控制按钮样式). <br/>
	 */
	private void playBackground() {
		// Syncs the local flag from the service's static state before choosing the icon.
		isNotPlay = MainService.isNotPlay;
		if (!isNotPlay) {
			ibtnPlay.setBackgroundResource(R.drawable.pause);
		} else {
			ibtnPlay.setBackgroundResource(R.drawable.play);
		}

	}

	/**
	 * loadListener:(添加按钮监听器). <br/>
	 */
	private void loadListener() {
		playBackground();
		ibtnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before the binder arrives is ignored.
				if (service == null)
					return;
				try {
					// 播放、暂停按钮事件
					if (isNotPlay) {
						// The bar's drawable height goes to the service before play; update()
						// later reads drawH back from the service for the bar.
						service.setBvHeight(bvShow.getBvHeight());
						service.play();
						UPDATE = 1;
						v.setBackgroundResource(R.drawable.pause);
						// With duration 0 there is no total to measure against, so the time texts
						// and bar are hidden.
						if (service.getDuration() == 0)
							hideSeekBar();
					} else {
						service.pause();
						// UPDATE 2 ends the 100 ms refresh chain at its next message and, through
						// the send below, starts the 500 ms blink chain.
						UPDATE = 2;
						v.setBackgroundResource(R.drawable.play);
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage(UPDATE));
				isNotPlay = !isNotPlay;
			}
		});

		ibtnSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMain.this, Setting.class);
				startActivityForResult(intent, 1);
			}
		});

		ibtnSetting.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.setting2);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.setting);
				// Returning false lets the click listener still fire after the pressed image is
				// swapped.
				return false;
			}
		});

		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Service.TELEPHONY_SERVICE);
		// Call-state callbacks stay registered until onDestroy sets LISTEN_NONE.
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void showSeekBar() {
		tvCurrent.setVisibility(View.VISIBLE);
		tvTotal.setVisibility(View.VISIBLE);
		seekBar.setVisibility(View.VISIBLE);
	}

	private void hideSeekBar() {
		tvCurrent.setVisibility(View.INVISIBLE);
		tvTotal.setVisibility(View.INVISIBLE);
		seekBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * update:(刷新显示). <br/>
	 */
	private void update() {
		// 下面开始更新进度条，吸气呼气数字
		try {
			// Bar height and colour follow the service on every 100 ms tick; the texts below
			// refresh only when rTime is a multiple of 10 or equals 1.
			bvShow.setDrawH(service.getDrawH());
			bvShow.setBcolor(service.getBColor());
			int rTime = service.getTime();
			
			if (rTime % 10 == 0 || rTime == 1) {
				eTime = service.getDuration();
				// rTime 0 with the service stopped marks the end of a run: the first such poll
				// only clears isFirst, a later one resets the play icon and sets UPDATE to 3 so no
				// further refresh is scheduled.
				if (rTime == 0 && MainService.isNotPlay) {
					if (!isFirst) {
						playBackground();
						UPDATE = 3; // 当播放完成的时候将动画停止
					}
					isFirst = false;
				}
				if (eTime != 0 && UPDATE == 1) {
					// rTime/10 and eTime share a unit, so rTime*100/eTime is progress in
					// thousandths, matching max 1000: eTime 1200 and rTime 6000 show 600 elapsed,
					// 600 left and progress 500.
					tvCurrent.setText(StringUtil.timeToString(rTime / 10));
					tvTotal.setText(StringUtil
							.timeToString(eTime - rTime / 10));
					seekBar.setProgress(rTime * 100 / eTime);
				}
				// Visibility is chosen once each time the static isShowBar is true, then left
				// alone until it is set true again.
				if (isShowBar) {
					if (eTime != 0) {
						showSeekBar();
					} else {
						hideSeekBar();
					}
					isShowBar = false;
				}
				// 吸气呼气数字
				tvInhale.setText(String.format("%.1f", service.getInhale()));
				tvExhale.setText(String.format("%.1f", service.getExhale()));
				tvSpeed.setText(new StringBuilder(String.format("%.1f",
						service.getSpeed())).append("次/分钟").toString());
			}
		} catch (RemoteException e) {
		}
		// 动画更新
		if (UPDATE == 1 && handler != null)
			handler.sendMessageDelayed(handler.obtainMessage(UPDATE), 100);

	}

	/**
	 * flashTime:(设置闪烁). <br/>
	 */
	private void flashTime() {
		// Runs only while paused and with a duration; each call swaps a blank for the elapsed
		// time, so each state lasts 500 ms.
		if (UPDATE == 2 && eTime != 0 && handler != null) {
			if (isFlash) {
				tvCurrent.setText("");
			} else {
				try {
					int rTime = service.getTime();
					tvCurrent.setText(StringUtil.timeToString(rTime / 10));

				} catch (RemoteException e) {
				}
			}
			isFlash = !isFlash;
			handler.sendMessageDelayed(handler.obtainMessage(UPDATE), 500);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Setting returns RESULT_OK only when a preference changed; with a duration the refresh
		// chain restarts with isFirst set again, otherwise the time views are hidden.
		if (resultCode == RESULT_OK) {
			try {
				if (service.getDuration() != 0) {
					isFirst = true;
					UPDATE = 1;
					handler.sendMessage(handler.obtainMessage(1));
					showSeekBar();
				} else {
					hideSeekBar();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// UPDATE 0 matches no handler case, so pending messages end both loops; the static flag is
		// reset so the next screen starts stopped.
		UPDATE = 0;
		MainService.isNotPlay = true;
		// 解除服务绑定
		unbindService(connection);

		// 关闭服务
		stopService(new Intent(ActivityMain.this, MainService.class));
		// 注销来电监听
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		if (wl.isHeld()) {
			wl.release();
		}
		super.onDestroy();
	}

	/**
	 * 电话状态监听，来电或通话时暂停播放. A call pauses through performClick, so the button, flag
	 * and loops change exactly as on a tap. Nothing resumes playback when the call ends.
	 */
	class PhoneListener extends PhoneStateListener {
		boolean isInCall = false;
		boolean isPhonePause = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Ringing and off-hook both pause only while playing; idle only clears isInCall.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (isInCall) {
					isInCall = false;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				isInCall = true;
				if (!isNotPlay)
					ibtnPlay.performClick();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isInCall = true;
				if (!isNotPlay)
					ibtnPlay.performClick();
				break;
			}
		}
	}

}
