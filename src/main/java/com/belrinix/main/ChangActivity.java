/*
 * Lets a logged-in user change their cloud account password. The save click checks that the phone
 * number field has exactly 11 characters and that both password fields are non-empty, then passes
 * old and new passwords to the account manager's asynchronous changePassword. Its callback
 * dismisses the progress dialog and shows the result. On success it disables Save so the same
 * change cannot be sent again.
 */
package com.belrinix.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACException;
import com.belrinix.application.SystemManager;
import com.belrinix.utils.MyToast;

public class ChangActivity extends Activity {

	private EditText edit_mobile, edit_old, edit_new;
	private Button but_back, but_save;
	private ACAccountMgr accountMgr;
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chang);

		// Registers the screen with SystemManager, the singleton that AddDeviceActivity also uses
		// to finish screens by name.
		SystemManager.getInstance().add(this);
		
		but_back = (Button) findViewById(R.id.but_back);
		but_save = (Button) findViewById(R.id.but_save);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_old = (EditText) findViewById(R.id.edit_old);
		edit_new = (EditText) findViewById(R.id.edit_new);

		but_back.setOnClickListener(button_back_click);
		but_save.setOnClickListener(button_save_click);

		accountMgr = AC.accountMgr();
	}

	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(this, null, "处理中...", true, true);
	}

	private OnClickListener button_back_click = new OnClickListener() {
		public void onClick(View v) {
			ChangActivity.this.finish();
		}
	};

	private OnClickListener button_save_click = new OnClickListener() {
		public void onClick(View v) {
			String mobile = edit_mobile.getText().toString();
			String old = edit_old.getText().toString();
			String newPassword = edit_new.getText().toString();

			// Only the length is checked here; any 11 characters pass.
			if (mobile.length() != 11) {
				MyToast.popToast(ChangActivity.this, "手机号码不正确");
				return;
			}

			if (old.length() < 1) {
				MyToast.popToast(ChangActivity.this, "原密码不能为空");
				return;
			}

			if (newPassword.length() < 1) {
				MyToast.popToast(ChangActivity.this, "新密码不能为空");
				return;
			}

			changePassword(old, newPassword);
		}
	};

	/**
	 * The dialog is shown before the call so each callback has something to dismiss. Failure
	 * leaves Save enabled for a retry.
	 */
	private void changePassword(String old, String newPassword) {
		showProgressDialog();
		accountMgr.changePassword(old, newPassword, new VoidCallback() {
			public void success() {
				if (progressDialog != null)
					progressDialog.dismiss();
				MyToast.popToast(ChangActivity.this, "密码更改成功！");
				but_save.setEnabled(false);
			}

			public void error(ACException e) {
				if (progressDialog != null)
					progressDialog.dismiss();
				MyToast.popToast(ChangActivity.this, "密码更改失败，请重试！");
			}
		});
	}
}
