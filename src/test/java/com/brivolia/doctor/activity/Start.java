package com.brivolia.doctor.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. Starts the backend stand-in, builds SplashActivity as
 * Android would, then each activity that the app starts in turn, printing each screen reached
 * and saving its picture under target/screens. The login uses the seeded doctor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Lets the test run as a plain program: prints each failure's stack trace, then exits 1 if any
	 * test failed, else 0.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppRunner.startHost();
		Activity screen = AppRunner.launch(SplashActivity.class);
		show(screen);
		AppRunner.idle(1500);
		screen = AppRunner.next();
		// The first-use pages may not appear, but either way the screen reached next must hold the
		// login fields set below.
		if (screen instanceof FirstUseActivity) {
			show(screen);
			((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(4);
			// Lets the page switch finish before gotouse is clicked.
			AppRunner.idle();
			screen.findViewById(R.id.gotouse).performClick();
			screen = AppRunner.next();
		}
		show(screen);
		((EditText) screen.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) screen.findViewById(R.id.login_password)).setText("123456");
		screen.findViewById(R.id.login_btn_submit).performClick();
		// Shows every screen the login leads to, and stops at IndexActivity or when waitForNext
		// gives null.
		while ((screen = AppRunner.waitForNext()) != null) {
			show(screen);
			if (screen instanceof IndexActivity) {
				break;
			}
		}
	}

	private static void show(Activity screen) {
		System.out.println("screen: " + screen.getClass().getSimpleName());
		AppRunner.snap(screen, screen.getClass().getSimpleName());
	}
}
