/*
 * Drives PGDJavaUtility's static calls against a VerdeActivity that Robolectric sets up before
 * each test. The activity's launch intent carries a "deeplink" extra, which one test reads back.
 * The DeviceMemory shadow gives ActivityManager fixed process memory figures, so the memory JSON
 * can be checked exactly. Tests that touch process-wide state reset or restore it, so later tests
 * start from a known point; that state includes the advertising id field, the java.vm.version
 * property, the security manager and the advertising test info. Work the utility hands to other
 * threads or to the main looper is awaited before asserting, either with waitFor or by idling the
 * looper.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.drarovex.activity.VerdeActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.vallalix.android.common.XGameSyncService;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Calls PGDJavaUtility as the engine does once VerdeActivity runs (the activity has handed
 * itself to setContext).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PGDJavaUtilityTest.DeviceMemory.class)
public class PGDJavaUtilityTest {
    /** The device's memory figures for this process; Robolectric's activity manager has none. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        /**
         * Returns one MemoryInfo whatever pids are asked for. With dalvikPss 1200 and nativePss
         * 3400, deviceFacts expects totalPss 4600. Every other field stays at its default of 0.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo memory = new Debug.MemoryInfo();
            memory.dalvikPss = 1200;
            memory.nativePss = 3400;
            return new Debug.MemoryInfo[] {memory};
        }
    }

    private ActivityController<VerdeActivity> controller;
    private VerdeActivity activity;

    @Before
    public void startTheApp() {
        controller = Robolectric.buildActivity(VerdeActivity.class, new Intent().putExtra("deeplink", "game://gift/9")).setup();
        activity = controller.get();
    }

    /**
     * Polls the condition every 10 ms for at most 500 rounds, about five seconds, then asserts it
     * once more. A condition that never turns true therefore fails the test instead of hanging it.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void idsStayTheSameAcrossRestartsAndComeTogetherInTheJson() throws Exception {
        // The advertising id lives in a static field that outlives each test's activity. Clearing
        // it makes the first half of this test see a device that has no advertising id yet.
        Field advertisingId = Identifiers.class.getDeclaredField("sAdvertisingId");
        advertisingId.setAccessible(true);
        advertisingId.set(null, null);
        // A fixed ANDROID_ID makes the hardware UDID predictable: it is checked below as the
        // name-based UUID of this id followed by Build.SERIAL.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        String udid = PGDJavaUtility.getUDID();
        assertEquals(udid, PGDJavaUtility.getUDID());
        // Destroying the activity and building a new one mimics a restart. The test requires the
        // same UDID afterwards, so it must not be tied to one activity instance.
        controller.destroy();
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        assertEquals(udid, PGDJavaUtility.getUDID());
        assertEquals(UUID.nameUUIDFromBytes(("a1b2c3" + Build.SERIAL).getBytes()).toString(), PGDJavaUtility.getHardwareUDID());

        // The JSON gathers the four ids under fixed keys. While no advertising id is known, the
        // advertising_id key is left out and tracking reads as disabled.
        JSONObject ids = new JSONObject(PGDJavaUtility.getIdentifiersJSON());
        assertEquals(List.of("a1b2c3", Build.SERIAL, udid, PGDJavaUtility.getHardwareUDID()), List.of(ids.get("android_id"),
                ids.get("android_serial"), ids.get("udid"), ids.get("hardware_udid")));
        assertFalse(ids.has("advertising_id"));
        assertFalse(PGDJavaUtility.isAdvertisingIdTrackingEnabled());

        // Info("ad-77", false) describes a device that does not limit ad tracking. Once setContext
        // has fetched it, which the test waits for, the JSON gains advertising_id ad-77 and
        // tracking reads as enabled. The finally clears the info again for the other tests.
        AdvertisingIdClient.setDeviceInfoForTest(new AdvertisingIdClient.Info("ad-77", false));
        try {
            PGDJavaUtility.setContext(activity);
            waitFor(() -> Identifiers.getGooglePlayAdvertisingId() != null);
        } finally {
            AdvertisingIdClient.setDeviceInfoForTest(null);
        }
        ids = new JSONObject(PGDJavaUtility.getIdentifiersJSON());
        assertEquals("ad-77", ids.get("advertising_id"));
        assertEquals(true, ids.get("advertising_tracking_enabled"));
        assertTrue(PGDJavaUtility.isAdvertisingIdTrackingEnabled());
    }

    @Test
    public void deviceFacts() throws Exception {
        // ShadowBuild changes the Build fields the utility reads. A manufacturer of Amazon counts
        // as an Amazon device; Google does not.
        ShadowBuild.setDevice("sunfish");
        assertEquals("sunfish", PGDJavaUtility.getBuildDevice());
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(PGDJavaUtility.isAmazonDevice());
        ShadowBuild.setManufacturer("Google");
        assertFalse(PGDJavaUtility.isAmazonDevice());

        // isART reads the java.vm.version system property: 2.1.0 counts as ART and 1.6.0 does not.
        // The property is process-wide, so the finally puts the real value back.
        String vmVersion = System.getProperty("java.vm.version");
        try {
            System.setProperty("java.vm.version", "2.1.0");
            assertTrue(PGDJavaUtility.isART());
            System.setProperty("java.vm.version", "1.6.0");
            assertFalse(PGDJavaUtility.isART());
        } finally {
            System.setProperty("java.vm.version", vmVersion);
        }
        // Robolectric's clock stands still while the test runs without idling, so the utility's
        // value and SystemClock's value match exactly.
        assertEquals(SystemClock.elapsedRealtime(), PGDJavaUtility.elapsedRealtime());

        // Thirteen keys come back. dalvikPss and nativePss are DeviceMemory's 1200 and 3400,
        // totalPss is their sum of 4600, and otherDev is 0 because DeviceMemory leaves it unset.
        JSONObject memory = new JSONObject(PGDJavaUtility.getMemoryInfoJson());
        assertEquals(13, memory.length());
        assertEquals(List.of(1200, 3400, 4600, 0), List.of(memory.get("dalvikPss"), memory.get("nativePss"),
                memory.get("totalPss"), memory.get("otherDev")));
    }

    @Test
    public void theBinarySignatureIsTheHashOfTheFirstCertificate() throws Exception {
        // While the package info carries no signature, the utility answers unknown.
        assertEquals("unknown", PGDJavaUtility.getBinarySignature());

        // Any bytes serve as the certificate. The expected value is the SHA-1 of these bytes as
        // lowercase hex, two digits per byte, 40 characters in all.
        byte[] certificate = {0x30, 0x0d, 0x06, 0x09};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), PGDJavaUtility.getBinarySignature());
    }

    @Test
    public void launchIntentExtrasOtherAppsAndTheInstallReferrer() {
        // Removing the extra from the launch intent makes later reads of it return null.
        assertEquals("game://gift/9", PGDJavaUtility.getLaunchIntentStringExtra("deeplink"));
        PGDJavaUtility.removeLaunchIntentExtra("deeplink");
        assertNull(PGDJavaUtility.getLaunchIntentStringExtra("deeplink"));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.vallalix.frostpeak";
        // The other package gets an activity with a MAIN/LAUNCHER filter, so the package manager
        // can resolve a launch intent for it. A package name that was never registered counts as
        // not installed.
        shadowOf(activity.getPackageManager()).installPackage(other);
        ComponentName otherLauncher = new ComponentName(other.packageName, "com.vallalix.frostpeak.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(otherLauncher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(otherLauncher, launcher);
        assertTrue(PGDJavaUtility.isApplicationInstalled(other.packageName));
        assertFalse(PGDJavaUtility.isApplicationInstalled("com.vallalix.absent"));
        // The launch must target the launcher component registered above and carry
        // FLAG_ACTIVITY_NEW_TASK.
        PGDJavaUtility.launchApplication(other.packageName);
        Intent launched = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(otherLauncher, launched.getComponent());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The referrer stays null until an INSTALL_REFERRER broadcast aimed at this package is
        // delivered. Idling the main looper runs the receiver, after which the referrer extra's
        // text comes back.
        assertNull(PGDJavaUtility.getReferrerUrl());
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", PGDJavaUtility.getReferrerUrl());
    }

    @Test
    public void draftEmailClipboardAndShareView() throws Exception {
        // Recipients arrive as one newline-separated string and are split into an array. The null
        // cc and body leave those extras out entirely rather than setting them empty.
        PGDJavaUtility.openDraftEmail("a@x.example\nb@y.example", null, "c@z.example", "Gems", null);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_SEND, "message/rfc822", "Gems"),
                List.of(email.getAction(), email.getType(), email.getStringExtra(Intent.EXTRA_SUBJECT)));
        assertArrayEquals(new String[] {"a@x.example", "b@y.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@z.example"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertFalse(email.hasExtra(Intent.EXTRA_CC));
        assertFalse(email.hasExtra(Intent.EXTRA_TEXT));

        // Copying sets the primary clip to the text and shows a fixed confirmation toast.
        PGDJavaUtility.copyTextToClipBoard("GUILD-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GUILD-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied. Use 'Paste' to add it to your messages!", ShadowToast.getTextOfLatestToast());

        // The file is copied to tmp under external storage, and the share intent streams the
        // copy's file URI. The started intent is a wrapper, so the share intent is taken from its
        // EXTRA_INTENT.
        File picture = new File(activity.getFilesDir(), "dragon.png");
        FileUtils.writeStringToFile(picture, "png", StandardCharsets.UTF_8);
        PGDJavaUtility.openShareView("My dragon", "Look!", picture.getPath(), "image/png");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        File copy = new File(Environment.getExternalStorageDirectory(), "tmp/dragon.png");
        assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("png", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
        assertEquals(List.of("image/png", "Look!"), List.of(share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));

        // With a null path only the text is shared, and no stream extra is set.
        PGDJavaUtility.openShareView("My dragon", "Look!", null, "text/plain");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void syncFilesLeavesTheNewestCopyOfEachFileOnBothSides() throws Exception {
        // The sync runs between the app's XGameSync folder and a folder of the same name on
        // external storage. Modification times are in milliseconds, so 2000_000 is two million.
        File app = new File(activity.getFilesDir(), "XGameSync");
        File shared = new File(Environment.getExternalStorageDirectory(), "XGameSync");
        // guild.json exists only in the app folder and friends.json only in the shared one.
        // progress.json is newer in the app folder (3,000,000 against 1,000,000) and settings.json
        // is newer in the shared one (5,000,000 against 4,000,000), so the newest copy must win in
        // each direction.
        write(app, "guild.json", "app", 2000_000);
        write(app, "progress.json", "app newer", 3000_000);
        write(shared, "progress.json", "shared older", 1000_000);
        write(shared, "friends.json", "shared", 1000_000);
        write(shared, "settings.json", "shared newer", 5000_000);
        write(app, "settings.json", "app older", 4000_000);

        // syncFiles only records a start of XGameSyncService. The test then creates that service
        // itself from the recorded intent and delivers the start command.
        PGDJavaUtility.syncFiles();
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(activity, XGameSyncService.class), start.getComponent());
        Robolectric.buildService(XGameSyncService.class, start).create().startCommand(0, 1);
        // waitFor only checks the two one-sided files. The further 100 ms leaves time for the
        // copies that replace older versions, which it does not check.
        waitFor(() -> new File(app, "friends.json").exists() && new File(shared, "guild.json").exists());
        Thread.sleep(100);

        // After the sync, each file name holds the same text on both sides: the text of its newest
        // copy.
        for (File side : new File[] {app, shared}) {
            assertEquals("app", read(side, "guild.json"));
            assertEquals("shared", read(side, "friends.json"));
            assertEquals("app newer", read(side, "progress.json"));
            assertEquals("shared newer", read(side, "settings.json"));
        }
    }

    /**
     * setLastModified runs after the write, because writing the file would set a fresh
     * modification time.
     */
    private static void write(File folder, String name, String text, long modified) throws Exception {
        File file = new File(folder, name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        file.setLastModified(modified);
    }

    private static String read(File folder, String name) throws Exception {
        return FileUtils.readFileToString(new File(folder, name), StandardCharsets.UTF_8);
    }

    @Test
    public void dangerousPermissionsAreRequestedOnlyWhenMissing() {
        // Only READ_EXTERNAL_STORAGE is granted, so CAMERA still needs requesting. The rationale
        // answer follows whatever the package manager reports for CAMERA.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(PGDJavaUtility.shouldRequestDangerousPermission(Manifest.permission.CAMERA));
        assertFalse(PGDJavaUtility.shouldRequestDangerousPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(PGDJavaUtility.shouldShowRequestRationaleOfDangerousPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(PGDJavaUtility.shouldShowRequestRationaleOfDangerousPermission(Manifest.permission.CAMERA));

        // From a mixed list, only the missing CAMERA is requested and the call returns true. With
        // every listed permission granted, nothing is requested and the result is false.
        assertTrue(PGDJavaUtility.requestDangerousPermissions(
                new ArrayList<>(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA))));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(PGDJavaUtility.requestDangerousPermissions(new ArrayList<>(List.of(Manifest.permission.READ_EXTERNAL_STORAGE))));
    }

    @Test
    public void restartSchedulesTheLaunchIntentAgainAndEndsTheProcess() {
        // restartApp schedules the activity's current intent, so a known launch intent is set
        // first to compare against the alarm.
        Intent launch = new Intent(activity, VerdeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.setIntent(launch);
        // The test's JVM stays: its end of the process is refused and seen.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status travels in the exception message, so the assertion can check
                // that restartApp exits with 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, PGDJavaUtility::restartApp).getMessage());
        } finally {
            // Removing the security manager in the finally keeps the refused exits from reaching
            // other tests.
            System.setSecurityManager(null);
        }
        // The scheduled alarm's PendingIntent must wrap an intent for the same component as the
        // launch intent.
        PendingIntent relaunch = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        assertEquals(launch.getComponent(), shadowOf(relaunch).getSavedIntent().getComponent());
    }
}
