package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import com.drarovex.activity.VerdeActivity;
import com.vallalix.android.common.JsonHttpService;
import com.vallalix.android.common.XGameSyncService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * This class mainly forwards calls to other java classes (that handles various tasks).
 */
public class PGDJavaUtility {

	/**
	 * Entry point for native callers. Every public method here catches Throwable and logs it
	 * through logError, so nothing thrown in Java reaches the caller. A failure shows up only as
	 * the method's fallback value: null, false, "unknown" or -1.
	 */
	public static void setContext(Context context) {
		try {
			// The context has to be stored before anything reads it. getIdentifiersJSON,
			// getReferrerUrl, getBinarySignature and the memory and clipboard helpers all fetch it
			// from ContextHolder.
			ContextHolder.setContext(context);
            Identifiers.loadGooglePlayAdvertisingId(context);
		} catch (Throwable e) {
			logError("setContext", e);
		}

	}

	public static String getUDID() {
		String udid = null;
		try {
			udid = UDID.getUDID();
		} catch (Throwable e) {
			logError("getUDID", e);
		}
		return udid;
	}

	public static String getHardwareUDID() {
		String hardwareUDID = null;
		try {
			hardwareUDID = UDID.getHardwareUDID();
		} catch (Throwable e) {
			logError("getHardwareUDID", e);
		}
		return hardwareUDID;
	}

	public static String getIdentifiersJSON() {
		String idJSON = null;
		try {
			Identifiers ids = new Identifiers(ContextHolder.getContext());
			idJSON = ids.getIdentifiersJson();
		} catch (Throwable e) {
			logError("getIdentifiersJSON", e);
		}
		return idJSON;
	}

	public static boolean isAdvertisingIdTrackingEnabled() {
		boolean trackingEnabled = false;
		try {
            // If no advertising id has been loaded yet, the call may throw. In that case the
            // caller gets false, the initial value.
            trackingEnabled = Identifiers.getGooglePlayAdvertisingId().isTrackingEnabled();
		} catch (Throwable e) {
			logError("isAdvertisingIdTrackingEnabled", e);
		}
		return trackingEnabled;
	}

	public static String getBuildDevice() {
		String device = "unknown";
		try {
			device = Build.DEVICE;
		} catch (Throwable e) {
			logError("getBuildDevice", e);
		}
		return device;
	}

	public static String getReferrerUrl() {
		String referrerUrl = null;
		try {
			UserPreferences userPreferences = new UserPreferences(
					ContextHolder.getContext());
			referrerUrl = userPreferences.getReferrerUrl();
		} catch (Throwable e) {
			logError("getReferrerUrl", e);
		}
		return referrerUrl;
	}

	/**
	 * Returns the string content associated with the specified key of the
	 * intent that launched this app. Returns null if the given key does not
	 * exist in the intent.
	 * 
	 * @param key The key of the intent.
	 * @return The associated value if the given key exists in the intent that
	 *         launched this app, null otherwise.
	 */
	public static String getLaunchIntentStringExtra(String key) {
		try {
            Intent launchIntent;
            Activity activity = ContextHolder.getActivity();
			// The launch intent is read only when an activity exists and it has an intent.
			// Otherwise the method falls through and returns null.
			if (activity != null && (launchIntent = activity.getIntent()) != null) {
				return launchIntent.getStringExtra(key);
			}
		} catch (Throwable e) {
			logError("getLaunchIntentStringExtra", e);
		}
		return null;
	}

	/**
	 * Removes the extra in the passed key in the current app launch intent if
	 * any.
	 * 
	 * @param key The key of the extra to remove.
	 */
	public static void removeLaunchIntentExtra(String key) {
		try {
            Intent launchIntent;
            Activity activity = ContextHolder.getActivity();
            if (activity != null && (launchIntent = activity.getIntent()) != null) {
				launchIntent.removeExtra(key);
			}
		} catch (Throwable e) {
			logError("removeLaunchIntentExtra", e);
		}
	}

	/**
	 * Launches an application given its package name.
	 * 
	 * @param applicationPackageName
	 *            The package name of the application to open.
	 */
	public static void launchApplication(String applicationPackageName) {
		try {
			AndroidXPromoUtility.launchApplication(applicationPackageName);
		} catch (Throwable e) {
			logError("launchApplication", e);
		}
	}

	/**
	 * Test whether a given app is installed on the device
	 * 
	 * @param applicationPackageName
	 * @return true if the app is installed, false if it is not or if
	 *         something goes wrong
	 */
	public static boolean isApplicationInstalled(String applicationPackageName) {
		boolean isInstalled = false;
		try {
			isInstalled = AndroidXPromoUtility
					.isApplicationInstalled(applicationPackageName);
		} catch (Throwable e) {
			logError("isApplicationInstalled", e);
		}
		return isInstalled;
	}
	
	/**
	 * Retrieve the hash string that represents the signature of this binary.
	 * 
	 * @return The hash of the signature or "unknown" if something goes
	 *         wrong.
	 */
	public static String getBinarySignature() {
		String signatureHash = "unknown";
		try {
			signatureHash = SignatureHelper
					.getSignatureHash(ContextHolder.getContext());
		} catch (Throwable e) {
			logError("getBinarySignature", e);
		}
		return signatureHash;
	}

	/**
	 * Get a JSON string that describes the memory info of this apps process.
	 * @return The JSON string, or null if no info is available.
	 */
	public static String getMemoryInfoJson() {
		String memoryInfo = null;
		try {
			memoryInfo = getMemoryInfoJsonHelper();
		} catch (Throwable e) {
			logError("getMemoryInfoJson", e);
		}
		return memoryInfo;
	}

	private static String getMemoryInfoJsonHelper() {
		// The array holds only this process's pid, so meminfos[0] describes this process.
		int mypid = android.os.Process.myPid();
		int[] mypidarr = { mypid };
		android.app.ActivityManager am = (android.app.ActivityManager) ContextHolder
				.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		android.os.Debug.MemoryInfo[] meminfos = am
				.getProcessMemoryInfo(mypidarr);
		JSONObject myMeminfoJSON = new JSONObject();
		// When no MemoryInfo comes back, the JSON object stays empty and the method returns null,
		// not "{}".
		if (meminfos.length > 0) {
			String[] fields = { "dalvikPrivateDirty", "dalvikPss",
					"dalvikSharedDirty", "nativePrivateDirty", "nativePss",
					"nativeSharedDirty", "otherPrivateDirty", "otherPss",
					"otherSharedDirty", "otherDev", "totalPrivateDirty",
					"totalPss", "totalSharedDirty" };
			// Index i selects both the JSON key in fields[i] and the case below, so the two must
			// stay in the same order. For example, moving "nativePss" in the array without moving
			// case 4 would write the wrong value under that key.
			for (int i = 0; i < fields.length; i++) {
				try {
					switch (i) {
					case 0:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].dalvikPrivateDirty);
						break;
					case 1:
						safeAdd(myMeminfoJSON, fields[i], meminfos[0].dalvikPss);
						break;
					case 2:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].dalvikSharedDirty);
						break;
					case 3:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].nativePrivateDirty);
						break;
					case 4:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].nativePss);
						break;
					case 5:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].nativeSharedDirty);
						break;
					case 6:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].otherPrivateDirty);
						break;
					case 7:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].otherPss);
						break;
					case 8:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].otherSharedDirty);
						break;
					case 9:
						// "otherDev" is always written as 0 and never read from MemoryInfo.
						safeAdd(myMeminfoJSON, fields[i], 0);
						break;
					case 10:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].getTotalPrivateDirty());
						break;
					case 11:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].getTotalPss());
						break;
					case 12:
						safeAdd(myMeminfoJSON, fields[i],
								meminfos[0].getTotalSharedDirty());
						break;
					}
				} catch (Throwable e) {
					// If reading one field throws, that key still gets 0. The JSON therefore keeps
					// all 13 keys, and the remaining fields are still processed.
					safeAdd(myMeminfoJSON, fields[i], 0);
				}
			}
		}

		String myMeminfo = null;
		if (myMeminfoJSON.length() > 0) {
			myMeminfo = myMeminfoJSON.toString();
		}
		return myMeminfo;
	}

	/**
	 * Triggers the file sync service.
	 */
	public static void syncFiles() {
		try {
			XGameSyncService.triggerSelf();
		} catch (Throwable e) {
			logError("syncFiles", e);
		}
	}

	/**
	 * Open a draft email given target recipients, subject, and contents. All
	 * the given fields are optional.
	 * 
	 * @param to
	 *            A newline('\n') separated string representing the direct
	 *            recipients of this email. Can be null.
	 * @param cc
	 *            A newline('\n') separated string representing the carbon copy
	 *            recipients of this email. Can be null.
	 * @param bcc
	 *            A newline('\n') separated string representing the blind carbon
	 *            copy recipients of this email. Can be null.
	 * @param subject
	 *            The subject of the email. Can be null.
	 * @param text
	 *            The text of the email body. Can be null.
	 */
	public static void openDraftEmail(String to, String cc, String bcc,
			String subject, String text) {
		try {
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			// With "message/rfc822" as the type, the intent asks to be handled as an email.
			emailIntent.setType("message/rfc822");
			if (to != null) {
				// Each recipient list is split on '\n' because EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC
				// take String arrays. For example, "a@x\nb@y" becomes two addresses.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						to.split("\n"));
			}
			if (cc != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_CC,
						cc.split("\n"));
			}
			if (bcc != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC,
						bcc.split("\n"));
			}
			if (subject != null) {
				emailIntent
						.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			if (text != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			}
			// NEW_TASK is added so the email activity starts in its own task.
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextHolder.getActivity().startActivity(emailIntent);
		} catch (Throwable e) {
			logError("openDraftEmail", e);
		}
	}

	/**
	 * Copy the given text to the clipboard and make a "Text copied" toast.
	 * 
	 * @param text The text to copy to the clipboard.
	 */
	public static void copyTextToClipBoard(String text) {
		// API level 11 is HONEYCOMB. Nothing here catches exceptions, unlike the other public
		// methods, so an exception from the clipboard service reaches the caller.
		if (Build.VERSION.SDK_INT >= 11) {
			// If the device is version of HONEYCOMB or higher, we can use the
			// non-deprecated API.
			ClipboardManager clipboard = (ClipboardManager) ContextHolder
					.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// The text is passed as both the clip label and the clip content.
			ClipData clip = ClipData.newPlainText(text, text);
			clipboard.setPrimaryClip(clip);
		} else {
			// If the device is older than HONEYCOMB, we must use the deprecated
			// API below.
			@SuppressWarnings("deprecation")
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ContextHolder
					.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		// Display a "Text copied" toast.
		Toast.makeText(ContextHolder.getContext(),
				"Text copied. Use 'Paste' to add it to your messages!",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Open sharing options given share text, and optional subject and
	 * attachment file.
	 * 
	 * @param subject The title of this share view.
	 * @param text The text to share.
	 * @param filePath The fully qualified path to the file to share.
	 * @param mimeType The type of the given document.
	 */
	public static void openShareView(String subject, String text,
			String filePath, String mimeType) {
		try {
			File file = null;
			// A null or empty path means the share has no attachment.
			if (filePath != null && filePath.length() != 0) {
				file = new File(filePath);
				String safeDirectory = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// If the file is outside external storage, it is copied to <external>/tmp/<name>
				// and that copy is shared. Because the copy keeps only the file name, a later file
				// with the same name overwrites it.
				if (!file.getAbsolutePath().startsWith(safeDirectory)){
					// Used to support sharing data that is not on the external SD card of the device.
					File safeFile = new File(Environment.getExternalStorageDirectory(), "tmp");
					safeFile.mkdirs();
					safeFile = new File(safeFile, file.getName());
					FileUtils.copyFile(file, safeFile);
					file = safeFile;
				}
			}

			final Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType(mimeType);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					subject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (file != null) {
				Uri uri = Uri.fromFile(file);
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			}
			// A chooser is used so the user picks the target app every time.
			Intent chooserIntent = Intent
					.createChooser(sharingIntent, "Send using:");

			ContextHolder.getActivity().startActivity(chooserIntent);
		} catch (Throwable e) {
			logError("openShareView", e);
		}
	}

	public static void triggerHttpService() {
		try {
			JsonHttpService.trigger();
		} catch (Throwable e) {
			logError("triggerHttpService", e);
		}
	}

	private static void logError(String methodName, Throwable e) {
		try {
			// The catch-all here keeps a failure in logging from escaping out of the other
			// methods' catch blocks.
			PGLog.logx("PGDJavaUtility", "Error in method: " + methodName, e);
		} catch (Throwable ee) {
		}
	}

	private static void safeAdd(JSONObject json, String key, int intValue) {
		try {
			// A put that fails is skipped silently, so that key is missing from the JSON.
			json.put(key, intValue);
		} catch (Throwable e) {
		}
	}

	/**
	* Returns milliseconds since boot, including time spent in sleep.
	* 
	* @return elapsed milliseconds since boot.
	*/
	public static long elapsedRealtime() {
		try {
			return SystemClock.elapsedRealtime();
		} catch (Throwable e) {
			logError("PGDJavaUtility: Error in getting elapsed real time.", e);
			// -1 stands for failure. Callers must check for it before doing any time arithmetic.
			return -1;
		}
	}
	
	/**
	* Returns true if the device is Amazon
	* 
	* @return True if device is made by Amazon. 
	*/
	public static boolean isAmazonDevice() {
		try {
			String manuf = Build.MANUFACTURER;
			// The manufacturer must match "Amazon" exactly, case included. If MANUFACTURER is
			// null, the call throws and the method returns false.
			return manuf.equals("Amazon");
		} catch (Throwable e) {
			logError("PGDJavaUtility: Could not get manufacturer for device", e);
			return false;
		}
	}

	/**
	* Determines if the device runtime is ART
	* 
	* @return True if device runtime is ART, false otherwise. 
	*/
	public static boolean isART() {
		try {
			String vmVersion = System.getProperty("java.vm.version");
			boolean isArt = false;
			if (vmVersion != null) {
				// A java.vm.version beginning with "2" is taken to mean ART. Versions beginning
				// with "1" return false.
				isArt = vmVersion.startsWith("2");
			} else {
				// This fallback runs only when the property is missing. It reads the system
				// property through reflection, and "Dalvik" is the default returned when that
				// property is unset.
				Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
				Method getStringMethod = systemPropertiesClazz.getMethod("get", String.class, String.class);
				String value = (String)getStringMethod.invoke(systemPropertiesClazz, "persist.sys.dalvik.vm.lib", "Dalvik");
				isArt = "libart.so".equals(value) || "libartd.so".equals(value);
			}
			return isArt;
		} catch (Throwable e) {
			logError("PGDJavaUtility: Could not get runtime for device", e);
			return false;
		}
	}

	/**
	* Restarts the application currently on the foreground
	*/
	public static void restartApp() {
		// Nothing here catches exceptions. If the activity or the alarm service is null, the
		// method throws before System.exit is reached.
		Activity activity = VerdeActivity.getActivity();
		Intent intent = activity.getIntent();
		// The launch intent's own flags are activity flags and stay on the intent. The PendingIntent
		// replaces any earlier one for it, and request code 0 is passed.
		int pendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, pendingIntentFlags);
		AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set 100 ms ahead so it can fire after the process exits. RTC does not wake
		// the device, so a sleeping device relaunches only once it wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
		// This call ends the whole process straight away, without the normal activity lifecycle.
		System.exit(0);
	}

	/**
	* Determine if we should request a dangerous permission
	*/
	public static boolean shouldRequestDangerousPermission(String permission) {
		final VerdeActivity activity = VerdeActivity.getActivity();
		// checkSelfPermission is only present from API 23. On older devices this throws, and
		// because nothing here catches it, the exception reaches the caller.
		return activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	* Determine if we should prompt the user with a rationale for asking for
	* a dangerous permission
	*/
	public static boolean shouldShowRequestRationaleOfDangerousPermission(String permission) {
		final VerdeActivity activity = VerdeActivity.getActivity();
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	* Request dangerous permissions but first check if we need to request
	* any. Return true if we actually did request permissions, false if we
	* never requested permission, since we already have it.
	*/
	public static boolean requestDangerousPermissions(ArrayList<String> permissions) {
		try {
			final VerdeActivity activity = VerdeActivity.getActivity();
			// Only permissions not yet granted are collected, so the request covers just the
			// missing ones.
			ArrayList<String> filteredPermissions = new ArrayList<String>(permissions.size());
			for (String permission : permissions) {
				final boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
				if (!granted) {
					filteredPermissions.add(permission);
					PGLog.log("PGDJavaUtility", "Permission not granted for " + permission);
				}
			}
			boolean shouldRequest = !filteredPermissions.isEmpty();
			if (shouldRequest) {
				String[] requestPermissions = new String[filteredPermissions.size()];
				filteredPermissions.toArray(requestPermissions);
				// Request code 0 is passed to requestPermissions. The result arrives
				// asynchronously, so the true returned here means only that a request was made,
				// not that anything was granted.
				activity.requestPermissions(requestPermissions, 0);
			}
			return shouldRequest;
		} catch (Throwable t) {
			// Any failure, including a null list or an API level below 23, returns false the same
			// way as when everything is already granted. The exception is not logged.
			return false;
		}
	}
}
