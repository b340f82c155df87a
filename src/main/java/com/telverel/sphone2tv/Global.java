package com.telverel.sphone2tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The app's shared state: the one WPSClientAdapter of the session, the screens that show its
 * errors, and the licence type that RegisterActivity sets.
 */
public class Global {
	/**
	 * The single client of the session, created on first use by Login.GetClient.
	 */
	public static WPSClientAdapter wpsClient = null;
	public static Context m_LoginContext = null;
	public static Context m_DeviceScanContext = null;
	public static Context m_FunctionContext = null;
	public static Context m_ScreenContext = null;
	public static Context m_PhotoContext = null;
	public static int m_LicensedType = 0;

	/**
	 * An AlertDialog with an OK button, shown on ctx's UI thread (so any thread may call it).
	 * nIcon is an icon resource (0: none); bCancelable lets Back close it; bFinish makes OK
	 * also close the activity ctx.
	 */
	public static void MessageBox(final Context ctx, final String title, final String msg, final int nIcon, final boolean bCancelable, final boolean bFinish) {
		Log.d("AWSENDER", String.format("Global:: MessageBox %s: %s", title, msg));
		// With no context, the message is only logged.
		if (ctx == null)
			return;
		RunOnUiThread(ctx, new Runnable() {
			public void run() {
				// This is checked when the runnable runs, because the activity may have started
				// finishing after the post. No dialog is shown on a finishing activity.
				if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
					Log.w("AWSENDER", "Global:: MessageBox not shown, the activity is finishing");
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(bCancelable)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (bFinish && ctx instanceof Activity)
								((Activity) ctx).finish();
						}
					});
				if (nIcon != 0)
					builder.setIcon(nIcon);
				builder.show();
			}
		});
	}

	/**
	 * An Activity runs r at once when called on its UI thread. Any other context always queues r
	 * on the main looper.
	 */
	static void RunOnUiThread(Context ctx, Runnable r) {
		if (ctx instanceof Activity)
			((Activity) ctx).runOnUiThread(r);
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
}
