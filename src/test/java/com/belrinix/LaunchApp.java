package com.belrinix;

import android.app.Activity;
import android.content.Intent;

import com.belrinix.main.LoginActivity;
import com.belrinix.main.MainActivity;
import com.belrinix.main.StartActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Start host (not part of the default test run): starts the app as the launcher does, lets the
 * splash pass and prints the screen then shown. Run it with the README's start command.
 */
public class LaunchApp extends AppTestBase {

	@Test
	public void launch() throws Exception {
		open(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartActivity.class));
		final Intent[] started = new Intent[1];
		waitFor("the first screen", () -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
		Class<? extends Activity> type = started[0].getComponent().getClassName().equals(MainActivity.class.getName())
				? MainActivity.class : LoginActivity.class;
		Activity screen = open(type, started[0]);
		List<String> texts = new ArrayList<String>();
		texts(screen.getWindow().getDecorView(), texts);
		System.out.println("Shown: " + screen.getClass().getSimpleName());
		for (String t : texts) {
			System.out.println("  " + t);
		}
	}
}
