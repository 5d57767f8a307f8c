package com.belrinix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A confirm dialog whose OK and cancel buttons both report to the given listener.
 */
public class MyDialog {
	private Context context;
	private DialogInterface.OnClickListener listener;

	public MyDialog(Context context, DialogInterface.OnClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void showConfirmDialog(String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", listener).setNegativeButton("取消", listener).show();
	}
}
