package com.brivolia.doctor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.Backend;
import butterknife.internal.DebouncingOnClickListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part, as Android would: the backend stand-in up, permissions granted,
 * each activity that the app starts built in turn.
 */
public class AppRunner {

	public static void startHost() {
		// Started, then reset, so each test begins with the same seeded data.
		Backend.start();
		Backend.reset();
		// Granted up front so no permission prompt holds up a screen.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
				"android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS");
		// the device's player plays any sound file; Robolectric's needs each one's length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// ButterKnife's static double-click guard is reset by a main-thread task that an
		// earlier test may have left unrun
		try {
			Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
			enabled.setAccessible(true);
			// The field is static, hence the null target.
			enabled.setBoolean(null, true);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds an activity as Android would, from its intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Implicit intents, such as the chat action, are resolved to a class by the package
		// manager.
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				// Fails at once when no activity matches.
				throw new IllegalStateException("no activity for " + intent);
			}
			intent.setClassName(app, info.activityInfo.name);
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// The backend answers only after the first layout, as a real network would: the app
			// fills some lists from worker threads and tells their adapters afterwards.
			synchronized (Backend.class) {
				// setup() takes the activity through create to resume and makes it visible.
				ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
				// Queued main-thread work runs while the backend is still held off.
				idle();
				return controller.get();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The next activity that the app asked to start, built; null if none. */
	public static <T extends Activity> T next() {
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Takes the started intent off the queue, so each one is built once.
		return intent == null ? null : AppRunner.<T>launch(intent);
	}

	/** Runs the main looper, and lets the clock move by the given time. */
	public static void idle(long millis) {
		// Moves the looper clock forward, running tasks that fall due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads work meanwhile). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A real-time limit of 20 s. Each round sleeps 20 ms of real time and moves the looper
		// clock 100 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle(100);
		}
		// a worker thread that made the change seen tells the screen just after: let it
		Thread.sleep(50);
		idle();
	}

	/** Waits until the app asks for another activity, then builds it. */
	public static <T extends Activity> T waitForNext() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// peek leaves the intent in place for next() to take.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return next();
	}

	/** Saves the activity's picture under target/screens. */
	public static void snap(Activity activity, String name) {
		try {
			View root = activity.getWindow().getDecorView();
			// Falls back to 480 x 800 when the view has not been laid out.
			int w = root.getWidth() > 0 ? root.getWidth() : 480;
			int h = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			// A failed picture is only printed and never fails a test.
			System.out.println("no picture of " + name + ": " + e);
		}
	}
}
