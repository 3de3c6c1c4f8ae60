package com.garberia.qigong.dao;

/** 呼吸服务接口: ActivityMain 通过它控制 MainService */
interface IPlayback {
	void stop();
	void release();
	void play();
	void pause();
	boolean isNotPlayer();
	float getSpeed();
	float getInhaleL();
	float getInhaleF();
	float getExhaleL();
	float getExhaleF();
	float getDrawH();
	int getDuration();
	int getTime();
	boolean isInhale();
	boolean isFlash();
	float getEfq();
	float getIfq();
	void setBvHeight(float bvH);
	int getBColor();
	float getExhale();
	float getInhale();
}
