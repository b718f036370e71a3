package com.dorvizo.core.render;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.dorvizo.core.Haptics;
import com.dorvizo.core.ScreenConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of a program that shows a ForceView: it sets up the screen configuration as the
 * wallpaper does, places the view and keeps the messages its handler gets.
 */
public class ForceViewExampleActivity extends Activity implements Handler.Callback {

	final List<Message> messages = new ArrayList<>();
	ForceView forceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ScreenConfig.applyScale(metrics.density);
		ScreenConfig.screenWidth = metrics.widthPixels;
		ScreenConfig.screenHeight = metrics.heightPixels;
		Haptics.enabled = true;

		forceView = new ForceView(this);
		setContentView(forceView);
		forceView.setHandler(new Handler(Looper.getMainLooper(), this));
	}

	@Override
	public boolean handleMessage(Message message) {
		messages.add(Message.obtain(message));
		return true;
	}
}
