/*
 * Launches the app from a launcher intent and checks that, with no signed-in user, the splash
 * screen leads to the login screen.
 */
package com.belrinix;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.belrinix.main.LoginActivity;
import com.belrinix.main.R;
import com.belrinix.main.StartActivity;

import org.junit.Test;

/** The start as the launcher makes it. */
public class StartTest extends AppTestBase {

	@Test
	public void newUserSeesLoginAfterSplash() throws Exception {
		// The intent carries the launcher action and category, as a real launch does.
		open(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartActivity.class));
		LoginActivity login = next(LoginActivity.class);
		assertNotNull(login.findViewById(R.id.but_login));
	}
}
