/*
 * Static helper that shows a message as a short toast.
 */
package com.belrinix.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
	public static void popToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
