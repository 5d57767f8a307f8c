/*
 * Settings menu screen with four entries: back finishes it, logout returns to the login screen,
 * and the two layout rows open the password change and about screens.
 */
package com.belrinix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrinix.application.SystemManager;

public class MenuActivity extends Activity {

	private Button but_back;
	private Button but_logout;
	private LinearLayout layout_password;
	private LinearLayout layout_about;

	// 返回按钮事件
	private OnClickListener button_back_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MenuActivity.this.finish();
		}
	};

	/**
	 * Calls SystemManager.clear before starting LoginActivity, then finishes this menu so that
	 * pressing back does not return to it.
	 */
	private OnClickListener button_logout_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SystemManager.getInstance().clear();
			Intent mIntent = new Intent(MenuActivity.this, LoginActivity.class);
			startActivity(mIntent);
			MenuActivity.this.finish();
		}
	};

	// 修改密码事件
	private OnClickListener layout_password_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, ChangActivity.class);
			startActivity(intent);
		}
	};

	// 关于事件
	private OnClickListener layout_about_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, AboutActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Binds the two buttons and the two layout rows to their listeners; the rows work as buttons
	 * because a LinearLayout accepts click listeners like any view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		but_back = (Button) findViewById(R.id.but_back);
		but_logout = (Button) findViewById(R.id.but_logout);
		
		layout_password = (LinearLayout) findViewById(R.id.layout_password);
		layout_about = (LinearLayout) findViewById(R.id.layout_about);

		but_back.setOnClickListener(button_back_click);
		but_logout.setOnClickListener(button_logout_click);
		layout_password.setOnClickListener(layout_password_click);
		layout_about.setOnClickListener(layout_about_click);

	}

}
