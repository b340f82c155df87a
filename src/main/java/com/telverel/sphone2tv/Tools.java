/*
 * Reads user preferences into global capture flags and picks a screen-capture method for the
 * sender, with fallbacks, using shell commands run through SHELL_COMMAND ("su" or "sh").
 * CreatePreference must run before SetPreference, or preferences is still null. prepareFBServer
 * drives the choice: it may try the Tegra server, then direct /dev/graphics/fb0 access after a
 * chown/chmod shell, then the external awscreencap process (FB_SERVER_SF) through
 * prepareSFFBServer. The ps- and cat-based helpers parse command output to detect the platform and
 * the running awscreencap process, and fall back to busybox or cat copies in the app's files
 * directory.
 */
package com.telverel.sphone2tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telverel.util.FbJni;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.WPSClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class Tools {
	/**
	 * Chooses the build path: when true, the shell is "sh" and prepareFBServer goes straight to
	 * fb0. SHELL_COMMAND is computed once at class initialization, so changing this flag later
	 * does not change it.
	 */
	static boolean bUseForUnsignedAPK = false;
	final static String SHELL_COMMAND = Tools.bUseForUnsignedAPK ? "sh" : "su";
	/**
	 * Null until CreatePreference runs; SetPreference dereferences it without a check.
	 */
	static SharedPreferences preferences;

	static void CreatePreference(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A string preference that matches no known value leaves its global unchanged. The
	 * getjpgdirectly check runs after fbcode and overrides it. Its default is true, so with
	 * default settings native framebuffer reading is on even when fbcode is "Java".
	 */
	static void SetPreference() {
		Log.v("AWSENDER", "Tools:: SetPreference()");

		String imagecodec = preferences.getString("imagecodec", "Default");
		if (imagecodec.equals("Default")) {
			Global.wpsClient.imageCodec = WPSClient.IC_DEFAULT;
		} else if (imagecodec.equals("LZO")) {
			Global.wpsClient.imageCodec = WPSClient.IC_LZO;
		}
		Log.d("AWSENDER", "Tools:: Image Code = " + imagecodec);


		String fbcode = preferences.getString("fbcode", "Java");
		if (fbcode.equals("Java")) {
			com.telverel.wps.Global.bUseNativeToReadFB = false;		
		} else if (fbcode.equals("Native")) {
			com.telverel.wps.Global.bUseNativeToReadFB = true;
		}
		Log.d("AWSENDER", "Tools:: Frame buffer reading = " + fbcode);
		
		com.telverel.wps.Global.bScanDirtyRectPref = preferences.getBoolean("scandirtyrect", true); 
		Log.d("AWSENDER", "Tools:: Scan dirty Rect = " + com.telverel.wps.Global.bScanDirtyRectPref);
		
		com.telverel.wps.Global.bGetJpegDirectly = preferences.getBoolean("getjpgdirectly", true);
		Log.d("AWSENDER", "Tools:: Get Jpeg directly = " + com.telverel.wps.Global.bGetJpegDirectly);
		
		if (com.telverel.wps.Global.bGetJpegDirectly) {
			Log.w("AWSENDER", "Tools:: Enable GetJpegDirectly MUST set Native to read frame buffer! Auto set Native.");
			com.telverel.wps.Global.bUseNativeToReadFB = true;
			WPSUtilJniWrapper.RegisterAll();
		}
		
		com.telverel.wps.Global.bAudioProjection = preferences.getBoolean("audioprojection", false); 
		Log.d("AWSENDER", "Tools:: Audio Projection = " + com.telverel.wps.Global.bAudioProjection);
		
		com.telverel.wps.Global.bGoToHomeScreen = preferences.getBoolean("gotohomescreen", false); 
		Log.d("AWSENDER", "Tools:: Go to HOME screen = " + com.telverel.wps.Global.bGoToHomeScreen);
	}

	/**
	 * Polls readability of fb0 up to 30 times, one second apart. The first failure opens one shell
	 * and sends chown to this app's uid plus chmod 660. That shell stays open through the polling
	 * and gets "exit" only afterwards. The result depends only on readability, never on the
	 * shell's exit status, so a full failure takes about 30 seconds.
	 */
	static boolean TryToEnableScreen(Context context, String shCmd) {
		Log.v("AWSENDER", "Tools:: TryToEnableScreen()");
		
		Runtime runtime = Runtime.getRuntime();
		boolean bEnabled = false;
		boolean bDoSu = false;
		DataOutputStream os = null;
		int i = 0;
		try {

			File file = new File("/dev/graphics/fb0");
			for (; i < 30; ++i) {
				try {
					if (file.canRead()) {
						bEnabled = true;
					} else {
						// Throwing sends the unreadable case through the same catch path as real
						// I/O errors.
						throw (new Exception());
					}	
				} catch (Exception e) {
					if (!bDoSu)
					{
						Log.i("AWSENDER", "Tools:: Can't read/write fb0. Try to change the permission.");
						Process process = runtime.exec(shCmd);
						os = new DataOutputStream(process.getOutputStream());
						os.writeBytes("chown " + context.getApplicationInfo().uid + " /dev/graphics/fb0\nchmod 660 /dev/graphics/fb0\n");
						os.flush();		
						bDoSu = true;
					}				
					Log.i("AWSENDER", "Tools:: Wait one second. (SuperUser app may let user to allow...)");
					TimeUnit.MILLISECONDS.sleep(1000);
					continue;
				}
				// Reached only when the file was readable, because the catch always continues.
				break;
			}
			// i is 30 only if no attempt reached the break.
			if(i == 30)
				Log.w("AWSENDER", "Tools:: Wait 30 seconds but still can't get R/W permission. Give up.");
			
			// os is non-null here, because bDoSu is set only after os is assigned.
			if (bDoSu) {
				os.writeBytes("exit\n");
				os.flush();
				os.close();
			}

		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: ", e);
		}
		return bEnabled;
	}

	/**
	 * Unlike TryToEnableScreen, success comes from the process: waitFor blocks until the shell
	 * ends, and only exit status 0 counts as enabled.
	 */
	static boolean TryToEnableInput(Context context, String shCmd) {
		Log.v("AWSENDER", "Tools:: TryToEnableInput()");
		Runtime runtime = Runtime.getRuntime();
		boolean bEnabled = false;
		try {
			Process process = runtime.exec(shCmd);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("chown " + context.getApplicationInfo().uid + " /dev/uinput\nchmod 660 /dev/uinput\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			bEnabled = process.waitFor() == 0;
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: ", e);
		}
		return bEnabled;
	}

	/**
	 * Appends a newline so the shell runs the line. The caller must flush.
	 */
	static void writeCommand(OutputStream os, String command) throws Exception {
		os.write((command + '\n').getBytes("ASCII"));
	}

	/**
	 * Checks only whether an su binary exists in /system/bin or /system/xbin; su is never run. The
	 * result is false only when both are missing or the check throws.
	 */
	static boolean hasRootPermission() {
		boolean rooted = true;
		try {
			File su = new File("/system/bin/su");
			if (!su.exists()) {
				su = new File("/system/xbin/su");
				if (!su.exists()) {
					rooted = false;
				}
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: hasRootPermission: Can't obtain root : "
					+ e);
			rooted = false;
		}
		return rooted;
	}

	/**
	 * Looks only in /system/bin and /system/xbin; any exception counts as not found.
	 */
	static boolean hasExecutable(String fileName) {
		try {
			File exeFile = new File("/system/bin/" + fileName);
			if (exeFile.exists()) {
				return true;
			}
			exeFile = new File("/system/xbin/" + fileName);
			if (exeFile.exists()) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Lines are appended to result with no separator, and the whole accumulated text is lowercased
	 * and searched again after each line. The first hit on "tegra", "ventana" or "nvidia" stops
	 * reading. I/O failures are logged and give false.
	 */
	static boolean isTegraPlatform(Context context) {
		boolean bIsTegra = false;
		String result = "";
		Process sh;

		try {
			if (Tools.hasExecutable("cat")) {
				sh = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			} else {
				// Falls back to a cat binary in the app's files directory.
				sh = Runtime.getRuntime().exec(
						context.getFilesDir().getAbsolutePath()
								+ "/cat /proc/cpuinfo");
			}

			InputStream procCpuInOutStream = sh.getInputStream();
			InputStreamReader procCpuIn = new InputStreamReader(
					procCpuInOutStream);
			BufferedReader procCpuBr = new BufferedReader(procCpuIn);
			String line = "";

			while ((line = procCpuBr.readLine()) != null) {
				result += line;
				if (result.toLowerCase().indexOf("tegra") > 0
						|| result.toLowerCase().indexOf("ventana") > 0
						|| result.toLowerCase().indexOf("nvidia") > 0) {
					bIsTegra = true;
					break;
				}
			}
			procCpuIn.close();
			procCpuInOutStream.close();
			sh.destroy();
		} catch (IOException e) {
			Log.e("AWSENDER", "Tools:: isTegraPlatform():" + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: isTegraPlatform():" + e);
		}
		Log.i("AWSENDER", "Tools:: isTegraPlatform:: " + bIsTegra);
		return bIsTegra;
	}

	/**
	 * Scans ps output, or "busybox ps w" from the files directory, for the awscreencap name.
	 * prepareSFFBServer uses it to avoid starting a second server.
	 */
	static boolean isFBServerRunning(Context context) {
		boolean bRunning = false;
		String result = "";
		Process sh;

		try {
			if (Tools.hasExecutable("ps")) {
				sh = Runtime.getRuntime().exec("ps");
			} else {
				sh = Runtime.getRuntime().exec(
						context.getFilesDir().getAbsolutePath()
								+ "/busybox ps w");
			}

			InputStream psInStream = sh.getInputStream();
			InputStreamReader psIn = new InputStreamReader(
					psInStream);
			BufferedReader psBr = new BufferedReader(psIn);
			String line = "";

			while ((line = psBr.readLine()) != null) {
				result += line;
				if (result.indexOf("awscreencap") > 0) {
					bRunning = true;
					break;
				}
			}
			psIn.close();
			psInStream.close();
			sh.destroy();
		} catch (IOException e) {
			Log.e("AWSENDER", "Tools:: isFBServerRunning():" + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: isFBServerRunning():" + e);
		}
		Log.d("AWSENDER", "Tools:: isFBServerRunning = " + bRunning);
		return bRunning;
	}

	/**
	 * On the first line containing the name, the line is split on whitespace and field 1 is parsed
	 * as the PID, matching ps's USER PID column order. For example, "root 1234 1 ... awscreencap"
	 * gives 1234. Returns 0 if the name is absent or parsing throws.
	 */
	static int getPidByProcessName(String szProcessName, Context context) {
		int pidReturn = 0;
		try {
			String result = "";
			Process sh;
			if (Tools.hasExecutable("ps")) {
				sh = Runtime.getRuntime().exec("ps");
			} else {
				sh = Runtime.getRuntime().exec(
						context.getFilesDir().getAbsolutePath()
								+ "/busybox ps w");
			}
			InputStream psInStream = sh.getInputStream();
			InputStreamReader psIn = new InputStreamReader(
					psInStream);
			BufferedReader psBr = new BufferedReader(psIn);
			String line = "";

			while ((line = psBr.readLine()) != null) {
				result += line;
				if (result.indexOf(szProcessName) > 0) {
					Log.d("AWSENDER", line);
					pidReturn = Integer.valueOf((line.split("\\s+")[1].trim()))
							.intValue();
					break;
				}
			}
			psIn.close();
			psInStream.close();
			sh.destroy();
		} catch (IOException e) {
			Log.e("AWSENDER", "Tools:: getPidByProcessName():" + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: getPidByProcessName():" + e);
		}
		return pidReturn;
	}

	/**
	 * Builds one command line and writes it to the shell. With priority 19 and size 960 it runs
	 * "<files>/busybox nice -n 19 <files>/awscreencap 960 960". The size is passed twice, and no
	 * "exit" is sent or waited for.
	 */
	static void startFBServer(Context context, int maxAllowedSize,
			int priority, String shCmd) {
		try {
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();

			String cmd = context.getFilesDir().getAbsolutePath()
					+ "/busybox nice -n " + priority + " ";
			cmd += context.getFilesDir().getAbsolutePath() + "/awscreencap "
					+ maxAllowedSize + " " + maxAllowedSize;

			Log.d("AWSENDER", cmd);
			writeCommand(os, cmd);
			os.flush();
			os.close();
		} catch (IOException e) {
			Log.e("AWSENDER", "Tools:: startFBServer():" + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: startFBServer():" + e);
		}
	}

	/**
	 * Sends a plain killall and then killall -KILL for any awscreencap that ignored the first
	 * signal. It uses the system killall when one exists, otherwise busybox from the files
	 * directory.
	 */
	static void stopFBServer(Context context, String shCmd) {
		Log.v("AWSENDER",
				"Tools:: stopFBServer(): Force to kill old running server.");
		try {
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();

			if (Tools.hasExecutable("killall")) {
				writeCommand(os, "killall awscreencap");
				writeCommand(os, "killall -KILL awscreencap");
			} else {
				writeCommand(os, context.getFilesDir().getAbsolutePath()
						+ "/busybox killall awscreencap");
				writeCommand(os, context.getFilesDir().getAbsolutePath()
						+ "/busybox killall -KILL awscreencap");
			}

			writeCommand(os, "exit");
			os.flush();
			os.close();
		} catch (IOException e) {
			Log.e("AWSENDER", "Tools:: stopFBServer()" + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "Tools:: stopFBServer()" + e);
		}
	}

	/**
	 * Returns true once a native server type initialises (InitFB() >= 0) or the SF path is
	 * accepted. On the self-signed path, SF is tried only after fb0 was made readable but InitFB
	 * failed. If TryToEnableScreen returns false, no SF attempt is made and the result stays
	 * false.
	 */
	static boolean prepareFBServer(Context context) {
		boolean bIsScreenCapOK = false;

		if (bUseForUnsignedAPK) {
			Log.i("AWSENDER",
					"Tools:: prepareFBServer This is an apk for signing platform key to enable SF server using on 2.3.3 or later.");
			WPSUtilJniWrapper.SetFBServerType(FbJni.FB_SERVER_FB0);

			if (WPSUtilJniWrapper.InitFB() >= 0) {
				bIsScreenCapOK = true;
				Log.i("AWSENDER", "Tools:: Use FB_SERVER_FB0.");
			} else {
				Log.e("AWSENDER",
						"Tools:: Failed in InitFB() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
				bIsScreenCapOK = prepareSFFBServer(context);
			}
		} else {
			Log.i("AWSENDER", "Tools:: prepareFBServer This is a self-signed apk.");

			// Build.VERSION.SDK is a string, parsed here; HONEYCOMB is API 11, so the Tegra server
			// is tried only on API 10 and below with a Tegra CPU.
			if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB && isTegraPlatform(context)
					&& !bIsScreenCapOK) {
				WPSUtilJniWrapper.SetFBServerType(FbJni.FB_SERVER_TEGRA);

				if (WPSUtilJniWrapper.InitFB() >= 0) {
					bIsScreenCapOK = true;
					Log.i("AWSENDER", "Tools:: Use FB_SERVER_TEGRA.");
				} else {
					Log.e("AWSENDER",
							"Tools:: Failed in InitFB() using FB_SERVER_TEGRA");
				}
			}

			if (!bIsScreenCapOK && TryToEnableScreen(context, SHELL_COMMAND)) {
				WPSUtilJniWrapper.SetFBServerType(FbJni.FB_SERVER_FB0);
			
				if (WPSUtilJniWrapper.InitFB() >= 0) {
					bIsScreenCapOK = true;
					Log.i("AWSENDER", "Tools:: Use FB_SERVER_FB0.");
				} else {
					Log.e("AWSENDER",
							"Tools:: Failed in InitFB() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
					bIsScreenCapOK = prepareSFFBServer(context);
				}
			}

			String appName = context.getString(R.string.app_name);
			// Input setup runs only when capture succeeded and the app name matches. InitInput is
			// called after the chown/chmod of /dev/uinput and a further one-second pause.
			if (bIsScreenCapOK && appName.equalsIgnoreCase("Internal Sender")) {
				Tools.TryToEnableInput(context, "su");
				try {
					TimeUnit.MILLISECONDS.sleep(1000);
				} catch (InterruptedException e) {
					Log.e("AWSENDER", "Tools:: " + e);
				}
				Global.wpsClient.InitInput();
			}
		}
		return bIsScreenCapOK;
	}

	/**
	 * Clears any native framebuffer state from earlier InitFB attempts before switching to
	 * FB_SERVER_SF. It returns true on SDK 10 and later without checking that awscreencap actually
	 * started.
	 */
	static boolean prepareSFFBServer(Context context) {
		boolean bIsScreenCapOK = false;
		if (!bIsScreenCapOK) {
			WPSUtilJniWrapper.CleanUpFB();
			Log.v("AWSENDER", "Tools:: prepareSFFBServer");
			if (Integer.valueOf(Build.VERSION.SDK) >= 10) {
				if (!isFBServerRunning(context)) {
					SharedPreferences settings = context.getSharedPreferences(
							"SPhone2TV-Pref", Context.MODE_PRIVATE);
					// The stored value is an index into res, not a pixel size. For example, index
					// 1 selects 800, and a value outside 0..3 throws
					// ArrayIndexOutOfBoundsException, which is not caught here.
					int i = settings.getInt("maxresolution", Screen.ID_MENU_RES_HIGH);

					int res[] = { 960, 800, 640, 480 };
					int resolution = res[i];
					// Priority 19 passed to nice asks for the lowest scheduling priority.
					startFBServer(context, resolution, 19, SHELL_COMMAND);
				}
				WPSUtilJniWrapper.SetFBServerType(FbJni.FB_SERVER_SF);

				bIsScreenCapOK = true;
				Log.i("AWSENDER", "Tools:: Use FB_SERVER_SF.");
			} else {
				bIsScreenCapOK = false;
				Log.w("AWSENDER", "Tools:: Can't Enable Screen.");
			}
		}
		return bIsScreenCapOK;
	}
}
