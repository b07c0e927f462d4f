/*
 * Starts a GatewayServer on a free port and points the app at it through the "pelroria.gateway"
 * property. It then resolves the launch intent from the package manager and builds that activity
 * through its full start-up. After two seconds of main-looper time it prints the texts on screen,
 * lays the decor view out at 480 by 800 and draws it into a PNG. The property must be set before
 * the activity is built.
 */
package com.pelroria.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import gateway.GatewayServer;

/**
 * The README's start command (not part of the test suite): starts the gateway replacement, launches the
 * manifest's launcher activity as Android would, prints the first screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		GatewayServer gateway = GatewayServer.start(0);
		// Set before the activity exists, so anything the screen reads during setup already points
		// at the local port.
		System.setProperty("pelroria.gateway", "http://127.0.0.1:" + gateway.getPort() + "/");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name is taken from the launch intent, so whichever activity the manifest marks
		// as launcher is run; asSubclass throws if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Two seconds of simulated time let work posted at launch, such as fade-ins, finish before
		// the texts are read.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		View root = activity.getWindow().getDecorView();
		System.out.println("Gateway replacement on port " + gateway.getPort() + "; launched " + launcher.getSimpleName() + ":");
		printTexts(root);
		// EXACTLY specs force the decor view to 480 by 800 whatever its content wants, matching
		// the bitmap so nothing is clipped or left blank.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// a hand-made draw uses the attach-time clock: bring it to now, so faded-in views draw opaque
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; try-with-resources closes the file even
		// if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
		gateway.stop();
	}

	/**
	 * Depth-first and parent before children. A view that is not VISIBLE is skipped with its whole
	 * subtree, unless it has an animation attached, so views still fading in are printed. Empty
	 * TextViews print nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE && view.getAnimation() == null) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
