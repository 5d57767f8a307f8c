/*
 * Lets a user reset the account password through the cloud account manager, using a phone number
 * and an SMS code. The code button checks that the number has 11 characters and calls
 * sendVerifyCode. On success that button is disabled, and resetButton starts a one-second timer
 * whose background task lowers count and posts messages to handler, which updates the button label
 * on the UI thread. The save button checks all three fields before calling resetPassword. Both
 * cloud calls show the same progress dialog, and each callback closes it before showing the
 * result.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.belrinix.application.SystemManager;
import com.belrinix.utils.MyToast;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetActivity extends Activity {

	private Button but_back;
	private Button but_code;
	private Button but_save;
	private EditText edit_mobile;
	private EditText edit_code;
	private EditText edit_password;

	/**
	 * Created in resetButton and cancelled by handler when the countdown reaches zero; null until
	 * the first code is sent.
	 */
	private Timer timer = null;
	/**
	 * Seconds left on the resend countdown; written on the timer thread and read by handler to
	 * build the label.
	 */
	private int count = 0;
	private ProgressDialog progressDialog = null;
	private ACAccountMgr accountMgr;

	private OnClickListener button_save_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = edit_mobile.getText().toString();
			String code = edit_code.getText().toString();
			String password = edit_password.getText().toString();
			// The checks run in order and only the first failure is shown; only the length is
			// tested, so any eleven characters pass.
			if (mobile.length() != 11) {// 11位手机号
				MyToast.popToast(ForgetActivity.this, "手机号码不正确");
			} else if (code.length() < 1) {
				MyToast.popToast(ForgetActivity.this, "短信验证码不能为空");
			} else if (password.length() < 1) {
				MyToast.popToast(ForgetActivity.this, "登录密码不能为空");
			} else {
				resetPassword(mobile, password, code);
			}
		}
	};

	private OnClickListener button_code_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (edit_mobile.getText().toString().length() != 11) {
				MyToast.popToast(ForgetActivity.this, "手机号码不正确");
			} else {
				sendVerifyCode(edit_mobile.getText().toString());
			}
		}
	};

	// 返回按钮事件
	private OnClickListener button_back_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ForgetActivity.this.finish();
		}
	};

	/**
	 * Receives countdown messages from the timer task so the button is changed on the thread that
	 * created the handler: 2000 shows the seconds left, 1000 ends the countdown.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { // 判断标志位
			case 1000:
				// Stopping the timer here ends the ticks, so count does not keep falling below
				// zero.
				timer.cancel();
				but_code.setEnabled(true);
				but_code.setText("获 取");
				break;
			case 2000:
				but_code.setText(count + " 秒");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_forget);
		SystemManager.getInstance().add(this);
		
		but_back = (Button) findViewById(R.id.but_back);
		but_code = (Button) findViewById(R.id.but_code);
		but_save = (Button) findViewById(R.id.but_save);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_code = (EditText) findViewById(R.id.edit_code);
		edit_password = (EditText) findViewById(R.id.edit_password);

		but_back.setOnClickListener(button_back_click);
		but_code.setOnClickListener(button_code_click);
		but_save.setOnClickListener(button_save_click);

		accountMgr = AC.accountMgr();

	}	
	
	private void showProgressDialog() {
		progressDialog = ProgressDialog
				.show(this, null, "处理中...", true, true);
	}

	// 发送验证码
	private void sendVerifyCode(String strMobile) {
		showProgressDialog();
		accountMgr.sendVerifyCode(strMobile,
				1, new VoidCallback() {
					// 成功
					@Override
					public void success() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						MyToast.popToast(ForgetActivity.this, "短信验证码已发送到您的手机");
						// Disabling the button before the countdown starts blocks a second request
						// until handler enables it again at zero.
						but_code.setEnabled(false);
						// Example: the first tick runs at once and makes count 59, so the label
						// reads 59 秒; the 60th tick, about 59 seconds later, brings it to 0 and
						// sends 1000.
						count = 60;
						resetButton();
					}

					// 失败
					@Override
					public void error(ACException e) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						MyToast.popToast(ForgetActivity.this, "验证码发送失败，请重试！");
					}
				});
	}

	// 重设密码
	private void resetPassword(String mobile, String password, String vc) {
		showProgressDialog();
		accountMgr.resetPassword(mobile, password, vc,
				new PayloadCallback<ACUserInfo>() {
					// 成功
					@Override
					public void success(ACUserInfo userInfo) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						MyToast.popToast(ForgetActivity.this, "密码重设成功！");
						// After a successful reset both buttons stay disabled for the rest of this
						// screen's life, while the back button still finishes it.
						but_code.setEnabled(false);
						but_save.setEnabled(false);
					}

					// 失败
					@Override
					public void error(ACException e) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						MyToast.popToast(ForgetActivity.this, "密码重设失败，请重试！");
					}
				});
	}

	// 重置发送按钮
	private void resetButton() {
		// Schedules the task with no delay and a one-second period, so the first decrement happens
		// immediately.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				count--;
				if (count == 0) {
					Message message = new Message();
					message.what = 1000; // 标志位
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 2000; // 标志位
					handler.sendMessage(message);
				}
			}
		}, 0, 1000);
	}

}
