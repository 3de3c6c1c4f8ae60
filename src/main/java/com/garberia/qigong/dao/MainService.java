/*
 * Runs a timed breathing exercise as a bound service. Breath lengths come from shared preferences,
 * and a background thread ticking every 100 ms moves a bar height up while inhaling and down while
 * exhaling. At each end of the bar it flips the phase, the colour and the cue sound. Clients
 * control playback and read the bar state, rates and elapsed time through the binder. Step sizes
 * divide the height passed to setBvHeight.
 */
package com.garberia.qigong.dao;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garberia.qigong.ActivityMain;
import com.garberia.qigong.PlayerServer;

public class MainService extends Service {
	private boolean isInhale = true,isFlash=true,isExchanger=true;
	private int musicSelect=1,exerciseTime=1,rTime=0,eTime=1;
	/**
	 * Length of the breath-length ramp in 100 ms ticks, i.e. 600 seconds.
	 */
	private final int exgTime=6000;
	private PlayerServer player;
	private SharedPreferences setting;
	private TimeThread thread;
	/**
	 * Breath lengths are in seconds, ifq and efq are per-tick bar steps, drawH is the current bar
	 * height and speed is breaths per minute.
	 */
	private float speed, inhale, exhale, inhaleF, exhaleF,inhaleL, exhaleL, efq = 0,
			ifq = 0, drawH = 1, bvHeight;
	private int bColor=Color.RED;
	/**
	 * Static, so it is readable without the binder; it is set false only by play.
	 */
	public static boolean isNotPlay=true;
	private Binder binder = new IPlayback.Stub() {
		@Override
		public void stop() throws RemoteException {
			player.stop();
			isNotPlay=true;
			stopThread();
		}
		@Override
		public void release() throws RemoteException {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
			stopThread();
		}
		@Override
		public void play() throws RemoteException {
			_play();
			isNotPlay=false;
		}
		@Override
		public void pause() throws RemoteException {
			_pause();
		}
		@Override
		public boolean isNotPlayer() throws RemoteException {
			return isNotPlay;
		}
		@Override
		public float getSpeed() throws RemoteException {
			return speed;
		}
		@Override
		public float getInhaleL() throws RemoteException {
			return inhaleL;
		}
		@Override
		public float getInhaleF() throws RemoteException {
			return inhaleF;
		}
		@Override
		public float getExhaleL() throws RemoteException {
			return exhaleL;
		}
		@Override
		public float getExhaleF() throws RemoteException {
			return exhaleF;
		}
		@Override
		public float getDrawH() throws RemoteException {
			return drawH;
		}
		@Override
		public int getDuration() throws RemoteException {
			return eTime;
		}
		@Override
		public int getTime() throws RemoteException {
			return rTime;
		}
		@Override
		public boolean isInhale() throws RemoteException {
			return isInhale;
		}
		@Override
		public boolean isFlash() throws RemoteException {
			return isFlash;
		}
		@Override
		public float getEfq() throws RemoteException {
			// Recomputed here when loadData ran before the bar height was known and left the step
			// at 0.
			if (efq == 0)
				efq = bvHeight / (exhale * 10);
			return efq;
		}
		@Override
		public float getIfq() throws RemoteException {
			if (ifq == 0)
				ifq = bvHeight / (inhale * 10);
			return ifq;
		}
		@Override
		public void setBvHeight(float bvH) throws RemoteException {
			bvHeight = bvH;
		}
		@Override
		public int getBColor() throws RemoteException {
			return bColor;
		}
		@Override
		public float getExhale() throws RemoteException {
			return exhale;
		}
		@Override
		public float getInhale() throws RemoteException {
			return inhale;
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		setting = getSharedPreferences("Setting", MODE_PRIVATE);
		player = new PlayerServer(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		stopThread();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		loadData();
	}

	/**
	 * Any stored value that differs from the held one marks a change, which resets elapsed time
	 * and the session length and restarts the ramp.
	 */
	private void loadData() {
		musicSelect = setting.getInt("musicSelect", 1);
		boolean isChanged=false;
		int te = setting.getInt("timeSelect", 20);
		if(te!=exerciseTime){
			exerciseTime=te;isChanged=true;
		}
		float tif = setting.getFloat("inhaleF", 1.5f);
		if (tif != inhaleF) {
			inhaleF =tif;inhale=tif;isChanged=true;
		}
		float tef = setting.getFloat("exhaleF", 3f);
		if (tef != exhaleF) {
			exhaleF =tef;exhale=tef;isChanged=true;
		}
		float til = setting.getFloat("inhaleL", 3.5f);
		if (til != inhaleL) {
			inhaleL =til;isChanged=true;
		}
		float tel = setting.getFloat("exhaleL", 6.5f);
		if (tel != exhaleL) {
			exhaleL =tel;isChanged=true;
		}
		if(isChanged){
			// eTime is in seconds, e.g. 20 minutes gives 1200.
			rTime=0;eTime=exerciseTime*60;
			ActivityMain.isShowBar=true;
			isExchanger=true;
			exchangeF(rTime);
		}
		ifq = bvHeight / (inhale * 10);
		efq = bvHeight / (exhale * 10);
		// With 1.5 s in and 3 s out, speed is 60/4.5, about 13.3.
		speed=60f/(exhale+inhale);
	}


	private void _play() {
		if (ifq == 0)
			ifq = bvHeight / (inhale * 10);
		if (efq == 0)
			efq = bvHeight / (exhale * 10);
		// Interrupts any running tick thread before starting a new one.
		stopThread();
		startThread();
	}

	private void _pause() {
		// With musicSelect 0 no sound is played, so there is nothing to pause.
		if(musicSelect!=0)player.pause();
		isNotPlay=true;
		stopThread();
	}
	
	public void startThread() {
		thread = new TimeThread();
		thread.start();
	}

	public void stopThread() {
		if (thread != null && thread.isAlive())
			thread.interrupt();
	}

	// Ticks every 100 ms until interrupted
	class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(100);
					update();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private void update() {
		// rTime counts 100 ms ticks, not seconds.
		rTime++;
		if (isInhale) {
			// Since ifq is bvHeight/(inhale*10), rising the full height takes inhale*10 ticks,
			// i.e. inhale seconds.
			drawH += ifq;
			if (drawH >= bvHeight - 1) {
				isInhale = false;
				bColor=Color.BLUE;
				if (musicSelect != 0&&player!=null){
					player.stop();
					// The exhale cue is sound musicSelect*10, and the inhale cue below uses
					// musicSelect.
					player.playSound(musicSelect*10);
				}
			}
		} else {
			drawH -= efq;
			if (drawH <= 1) {
				isInhale = true;
				bColor=Color.RED;
				if (musicSelect != 0&&player!=null){
					player.stop();
					player.playSound(musicSelect);
				}
				// The ramp advances only at the start of each inhale, so breath lengths change
				// between breaths.
				if(isExchanger&&rTime<7000)
					exchangeF(rTime);
			}
		}
		// Ends the session once ticks exceed eTime*10; eTime 0 disables the limit.
		if (eTime!=0&&rTime > eTime * 10) {
			_pause();
			rTime=0;
		}
	}
	
	/**
	 * Interpolates linearly from the F lengths at tick 0 to the L lengths at exgTime, e.g. inhaleF
	 * 1.5 and inhaleL 3.5 at tick 3000 give 3.5-3000*2/6000 = 2.5 s.
	 */
	private void exchangeF(int rtm){
		if(rtm<=exgTime){
				inhale=inhaleL-(exgTime-rtm)*(inhaleL-inhaleF)/exgTime;
				ifq = bvHeight / (inhale* 10);
				exhale=exhaleL-(exgTime-rtm)*(exhaleL-exhaleF)/exgTime;
				efq = bvHeight / (exhale* 10);
				speed=60f/(exhale+inhale);
		}else{
			// Past the ramp, this fixes the L lengths and turns the ramp off.
			ifq = bvHeight / (inhaleL* 10);
			efq = bvHeight / (exhaleL* 10);
			speed=60f/(inhaleL+exhaleL);
			inhale=inhaleL;exhale=exhaleL;
			isExchanger=false;
		}
	}
}
