/*
 * Drives an app under Robolectric the way the system would. launch() takes the manifest's launch
 * intent, and follow() builds each activity fully and then takes the intent that activity started,
 * until one starts none. Tests use launch() and follow() to reach the screen they check, and
 * idle() to advance the paused main looper's clock. start() on its own launches the app, runs the
 * pending work, prints the visible texts and renders the window to a PNG.
 */
package de.tudarmstadt.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app of the module that it runs in, in Robolectric, its host, as a launcher does: the
 * launch intent from the manifest, then each activity of the app that the last one starts. It
 * prints the texts on screen and saves the window as target/screen.png.
 * Run: mvn -q -pl igem test -Dtest=Launcher (or -pl se-igem)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** Starts the app; returns the activity on screen. */
	public static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// With no launcher activity in the manifest the intent is null, and follow returns null.
		return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the activity of the intent and those that it starts in turn; returns the last one. */
	public static Activity follow(Intent intent) throws ClassNotFoundException {
		Activity activity = null;
		// The chain ends at an activity that starts nothing, or at an implicit intent such as a
		// browser view, which has no component.
		while (intent != null && intent.getComponent() != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, post-create and resume and makes the activity visible,
			// so its views are laid out and can be clicked.
			activity = Robolectric.buildActivity(type, intent).setup().get();
			// Taking the intent removes it from the activity's queue, so a test that later reads
			// started activities sees only newer ones.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	/** Lets this much time pass on the main thread, running what falls due. */
	public static void idle(long ms) {
		// Runs the tasks that fall due within ms; e.g. idle(2000) runs a task posted with a 1500
		// ms delay but not one posted with a 2500 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void start() throws Exception {
		View window = launch().getWindow().getDecorView();
		// Runs the work already posted during startup, so the window is printed and drawn in its
		// settled state.
		shadowOf(Looper.getMainLooper()).idle();
		print(window);
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, which under mvn -pl is the module's
		// folder.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void print(View view) {
		// Buttons and edit texts are TextViews too, so their labels print; isShown checks the
		// ancestors as well, so the children of hidden groups print nothing.
		if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
		// The instanceof test in the loop condition makes the loop run zero times for a view that
		// is not a group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
