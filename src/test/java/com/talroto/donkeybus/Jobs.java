package com.talroto.donkeybus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.talroto.donkeybus.activity.login.LoginActivity;

import stubs.backend.BackendServer;

/** Helpers for the job tests: the backend stand-in, waiting for the app's worker threads, typing and following intents. */
public final class Jobs {
	private Jobs() {
	}

	/** Starts the backend stand-in that the app's baseurl strings point at, and grants what the user grants at install. */
	public static void backend() {
		BackendServer.start(18090);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
	}

	/** Logs the demo user in through LoginActivity, as LoginUtil sends a user there. */
	public static void login() {
		login("13800000000", "123456");
	}

	/** Logs the user with that phone and password in through LoginActivity. */
	public static void login(String phone, String password) {
		backend();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_account, phone);
		type(login, R.id.login_password, password);
		tap(login, R.id.login_btn);
		waitFor(login::isFinishing);
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the backend. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException notYet) { // e.g. a list whose adapter the reply has not set yet
				if (System.currentTimeMillis() >= end) {
					throw notYet;
				}
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits, two seconds at most, while the app's own worker threads are still at work, so that the main looper does
	 * not lay out a list whose data a worker is filling: on a phone that work ends long before the next frame.
	 */
	private static void settle() {
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(e -> e.getKey() != Thread.currentThread() && working(e.getKey(), e.getValue()))) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A thread of the app's that is about to run or runs the app's code, neither asleep nor waiting in a looper. */
	private static boolean working(Thread thread, StackTraceElement[] stack) {
		if (stack.length == 0) { // started, not yet running
			return thread.getName().startsWith("Thread-") && thread.getContextClassLoader() == Jobs.class.getClassLoader();
		}
		if (stack[0].getMethodName().equals("sleep")) {
			return false;
		}
		boolean app = false;
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().equals("android.os.Looper")) {
				return false;
			}
			app |= frame.getClassName().startsWith("com.talroto.donkeybus.");
		}
		return app;
	}

	/** Types the text into the view with that id. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the view with that id. */
	public static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
		settle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a finger over the view from one height to another a pixel a step, holds it still, lets go, and runs the main looper a second on. */
	public static void drag(View view, float fromY, float toY) {
		drag(view, fromY, toY, Duration.ofSeconds(1));
	}

	/** The same drag, then the main looper runs on for the given time. */
	public static void drag(View view, float fromY, float toY, Duration idle) {
		long t = SystemClock.uptimeMillis();
		int steps = (int) Math.abs(toY - fromY);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / steps, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps + 500, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(idle);
	}

	/** Pulls the list down to refresh and runs the main looper only until the app has emptied the list, before the reply comes. */
	public static void refreshUntilEmpty(View swipe, ListView list) {
		drag(swipe, 10, 400, Duration.ZERO);
		for (int i = 0; i < 500 && list.getAdapter().getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.toString(), type.getName().equals(intent.getComponent().getClassName()));
		settle();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
