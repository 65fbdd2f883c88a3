/*
 * Runs as a JUnit test under Robolectric on a 360 by 640 dp screen, with native graphics so
 * drawing produces real pixels. Each loop pass builds the next started activity, settles its
 * requests and timers, and prints it. It then takes the next recorded activity start. The loop
 * ends when a screen starts nothing new, and that screen is drawn to the PNG.
 */
package com.renritec.foodcoupons.rest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): plays Android's part. It starts the manifest's launcher activity with
 * the backend stand-in up, lets the main looper run past the splash, follows the screens that open
 * and prints each activity with the texts on its screen, then writes a PNG of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AndroidHost.startBackend();
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity declared in the manifest.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		while (intent != null) {
			// setup takes the activity through create, start and resume and makes it visible.
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Services run again after 3 s of looper time, for requests started by delayed
			// callbacks.
			AndroidHost.runServices();
			AndroidHost.idleFor(3000);
			AndroidHost.runServices();
			System.out.println("== " + activity.getClass().getName());
			printTexts(activity.getWindow().getDecorView());
			// The latest dialog may belong to an earlier screen, so only one still showing is
			// printed.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("-- dialog");
				printTexts(dialog.getWindow().getDecorView());
			}
			// This returns null when the screen started no other activity, which ends the loop.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the screen qualifier.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The start.png system property overrides the output path; relative paths resolve against
		// the working directory.
		File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		// Texts print depth first in child order; empty ones are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
