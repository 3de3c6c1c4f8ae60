/*
 * Start screen that only routes the user onward: the Enter button opens ActivityMain and the About
 * button opens WebAbout, each as a new activity above this one. The ad container in its layout is
 * left without children.
 */
package com.garberia.qigong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 启动界面类: 进入主界面或关于页面. admogo_layout 是广告栏的容器, 保持为空.
 */
public class ActivityFirst extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);

		findViewById(R.id.IbtnEnter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityFirst.this, ActivityMain.class));
			}
		});

		findViewById(R.id.IbtnAbout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityFirst.this, WebAbout.class));
			}
		});
	}

}
