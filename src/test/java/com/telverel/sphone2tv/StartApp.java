/*
 * Launches the activity the manifest marks as launcher under Robolectric while a ReceiverStub
 * listens on loopback. It lays the window's decor view out at a fixed 480x800, walks it
 * depth-first to print one line per visible text, image or list control, and draws that same
 * layout into a PNG. The stub is stopped in finally, so its sockets are released even when
 * launching, printing or drawing throws.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.stubs.ReceiverStub;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the receiver stand-in on loopback and the manifest's launcher activity
 * under Robolectric; prints the screen's texts and controls and saves it to target/screen.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ReceiverStub box = new ReceiverStub().start();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			// getLaunchIntentForPackage returns null when no manifest activity has the launcher
			// category, so this run needs one.
			Intent main = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			Class<? extends Activity> cls = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, main).setup().get();
			View root = activity.getWindow().getDecorView();
			// Measuring and laying out at exactly 480x800 fixes every control's size, and the
			// bitmap below uses the same size, so the printed tree and the picture show one
			// layout.
			root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("Receiver stand-in on 127.0.0.1 port " + box.getCommandPort() + " (login code " + ReceiverStub.LOGIN_CODE + ")");
			System.out.println("Screen " + cls.getSimpleName() + " \"" + activity.getTitle() + "\":");
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and the target directory must already
			// exist, or FileOutputStream throws.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/screen.png");
		} finally {
			box.stop();
		}
	}

	/** One line per visible control: its class, id, text or hint, and whether it is disabled. */
	private static void print(View v) {
		// A hidden or gone view returns before the recursion below, so its whole subtree is left
		// out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only positive ids whose top byte is 0x7f get their entry name looked up; a view without
		// an id (-1) or with any other id prints no #name.
		String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String state = v.isEnabled() ? "" : " (disabled)";
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// Text wins over hint: an empty field with hint Code prints hint "Code", and an empty
			// field without a hint prints nothing after its name.
			String text = tv.getText().length() > 0 ? "\"" + tv.getText() + "\"" : tv.getHint() != null ? "hint \"" + tv.getHint() + "\"" : "";
			System.out.println("  " + v.getClass().getSimpleName() + id + " " + text + state);
		} else if (v instanceof ImageView || v instanceof AdapterView) {
			String items = v instanceof AdapterView ? " " + ((AdapterView<?>) v).getCount() + " items" : "";
			System.out.println("  " + v.getClass().getSimpleName() + id + items + state);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
