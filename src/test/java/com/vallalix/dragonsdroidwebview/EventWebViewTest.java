/*
 * Exercises the event web view from the game's side and the page's side at once. The Game subclass
 * records each deep link it would pass to native code, and its show() starts
 * DragonsDroidWebViewProcessActivity through the game activity. The test then builds that activity
 * from the recorded intent. The game's commands reach the activity through the messenger service
 * bound in startTheGame and take effect when the main looper idles. Views are found by child index
 * under the content view: the web view at 0/0, the close button at 1, the spinner at 2, the
 * progress text at 3 and the join-battle notice at 4.
 */
package com.vallalix.dragonsdroidwebview;

import static android.content.Context.SENSOR_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's controller, the messenger service and the web view activity run together. The test
 * plays the engine (it receives the deep links), Android's binder plumbing (the activity's bind
 * gets the real service's binder) and the page (ShadowWebView and the client callbacks).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class EventWebViewTest {
    static class Game extends DragonsDroidStandaloneWebView {
        /**
         * Deep links land here in arrival order instead of in native code, so tests compare the
         * whole list.
         */
        final List<String> deepLinks = new ArrayList<>();

        @Override
        protected void nativeHandleAppDeepLink(String deepLink) {
            deepLinks.add(deepLink);
        }
    }

    private static final String EVENT = "https://events.example/siege";

    private Thread.UncaughtExceptionHandler defaultHandler;
    private ActivityController<VerdeActivity> gameController;
    private VerdeActivity gameActivity;
    private Game game;

    @Before
    public void startTheGame() {
        // Opening the event installs its own default uncaught-exception handler, so the original
        // is saved here and put back after each test.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        gameController = Robolectric.buildActivity(VerdeActivity.class).setup();
        gameActivity = gameController.get();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the messenger service returns the binder of a real instance of that service,
        // so messages between game and web view pass through its code.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DragonsDroidStandaloneWebViewMessengerService.class),
                Robolectric.setupService(DragonsDroidStandaloneWebViewMessengerService.class).onBind(null));

        game = new Game();
        // The two deep links are static settings. https is the one scheme the page may load itself
        // rather than hand to the game.
        DragonsDroidStandaloneWebView.setCloseWebViewDeeplink("game://closeWebView");
        DragonsDroidStandaloneWebView.setJoinBattleDeeplink("game://joinBattle");
        game.addNonDeeplinkScheme("https");
        game.setUIScale(1f);
    }

    @After
    public void restoreTheCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's show(), and Android starting the activity that it asks for. */
    private ActivityController<DragonsDroidWebViewProcessActivity> open() {
        // The game activity records the start; the test builds the web view activity from that
        // intent and idles, so queued messages reach both sides.
        game.show();
        idle();
        Intent started = shadowOf(gameActivity).getNextStartedActivity();
        ActivityController<DragonsDroidWebViewProcessActivity> webView =
                Robolectric.buildActivity(DragonsDroidWebViewProcessActivity.class, started).setup();
        idle();
        return webView;
    }

    private static View view(DragonsDroidWebViewProcessActivity activity, int... path) {
        // Each index in the path picks a child of the previous view, starting from the first child
        // of the content frame.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private static WebView webView(DragonsDroidWebViewProcessActivity activity) {
        return (WebView) view(activity, 0, 0);
    }

    private static ShadowWebView page(DragonsDroidWebViewProcessActivity activity) {
        return shadowOf(webView(activity));
    }

    private static void finishLoading(DragonsDroidWebViewProcessActivity activity) {
        // Reports the page as loaded through the web view client's onPageFinished.
        page(activity).getWebViewClient().onPageFinished(webView(activity), EVENT);
        idle();
    }

    private DragonsDroidWebViewProcessActivity openTheEvent() {
        game.setUrlString(EVENT);
        game.setLanguage("fr");
        return open().get();
    }

    @Test
    public void showOpensTheEventPageAndTheGameGetsTheWebViewsMessenger() {
        game.setUrlString(EVENT);
        game.setLanguage("fr");
        ActivityController<DragonsDroidWebViewProcessActivity> opened = open();
        Bundle extras = opened.getIntent().getExtras();
        // All five images and the string settings travel as extras of the start intent.
        for (String image : new String[] {"closeImage", "spinnerImage", "joinBattleButtonImage", "iconAttack", "iconDefend"}) {
            assertNotNull(image, extras.getParcelable(image, Bitmap.class));
        }
        assertEquals(List.of(EVENT, "fr", "game://joinBattle", "game://closeWebView"), List.of(extras.getString("url"),
                extras.getString("language"), extras.getString("joinBattleNotifDeeplink"), extras.getString("closeWebViewDeeplink")));
        assertEquals(1f, extras.getFloat("uiScale"), 0);
        assertEquals(List.of("https"), List.of(extras.getStringArray("nonDeeplinkSchemes")));

        DragonsDroidWebViewProcessActivity activity = opened.get();
        assertTrue(game.isWebViewOpen());
        assertEquals(EVENT, page(activity).getLastLoadedUrl());
        // The language goes out as the Accept-Language header of the load.
        assertEquals("fr", page(activity).getLastAdditionalHttpHeaders().get("Accept-Language"));

        View closeButton = view(activity, 1);
        View spinner = view(activity, 2);
        TextView progress = (TextView) view(activity, 3);
        // While the page loads, the close button is hidden and the spinner and percent text show
        // progress. onProgressChanged(40) sets the text to 40%.
        assertEquals(View.INVISIBLE, closeButton.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        page(activity).getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals("40%", progress.getText().toString());

        finishLoading(activity);
        // Once the page finishes, the close button appears and the spinner and progress text leave
        // the layout.
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // The script reaches the web view activity as a message and is evaluated when the looper
        // runs.
        game.evaluateJavaScript("startSiege()");
        idle();
        assertEquals("startSiege()", page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void aLongScriptGoesAcrossInSegmentsAndIsEvaluatedWhole() {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        StringBuilder script = new StringBuilder();
        // Each step appends siege.addTower(n); with n the length so far, until the script reaches
        // at least 250 KiB. The page must receive it unchanged, in one evaluation.
        while (script.length() < 250 * 1024) {
            script.append("siege.addTower(").append(script.length()).append(");");
        }

        game.evaluateJavaScript(script.toString());
        idle();
        assertEquals(script.toString(), page(activity).getLastEvaluatedJavascript());

        // The game has dropped its copy: a late request for a segment finds nothing.
        ShadowLog.clear();
        // Asking for segment 1 of array id 0 after delivery only logs that the segment is missing.
        game.continueSendingJsCodeSegment(0, 1);
        assertEquals("No js code segment 1 for array id 0",
                ShadowLog.getLogsForTag("DragonsDroidStandaloneWebView").get(0).msg);
    }

    @Test
    public void theCloseButtonAndTheJoinBattleNoticeFollowTheGame() {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        finishLoading(activity);
        View closeButton = view(activity, 1);
        // Hiding uses INVISIBLE, not GONE, so the button keeps its place in the layout.
        game.hideCloseButton();
        idle();
        assertEquals(View.INVISIBLE, closeButton.getVisibility());
        game.showCloseButton();
        idle();
        assertEquals(View.VISIBLE, closeButton.getVisibility());

        View notice = view(activity, 4);
        View attack = view(activity, 4, 1);
        View defend = view(activity, 4, 2);
        TextView message = (TextView) view(activity, 4, 3);
        assertEquals(View.GONE, notice.getVisibility());
        // false shows the attack icon and hides the defend one; true does the reverse.
        game.showJoinBattleNotification("Your guild is under attack!", false);
        idle();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE),
                List.of(notice.getVisibility(), attack.getVisibility(), defend.getVisibility()));
        assertEquals("Your guild is under attack!", message.getText().toString());
        // 45% of the 72 px join button.
        assertEquals(32.4f, message.getTextSize(), 0.01f);
        game.showJoinBattleNotification("Defend the keep!", true);
        idle();
        assertEquals(List.of(View.GONE, View.VISIBLE), List.of(attack.getVisibility(), defend.getVisibility()));

        // Child 0 of the notice is the join button, and its click sends the join-battle deep link
        // to the game.
        view(activity, 4, 0).performClick();
        idle();
        assertEquals(List.of("game://joinBattle"), game.deepLinks);
        game.hideJoinBattleNotification();
        idle();
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void linksOutsideTheListedSchemesGoToTheGameAsDeepLinks() {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        WebView webView = webView(activity);
        assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "game://store/gems"));
        assertFalse(page(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "HTTPS://events.example/next"));
        idle();
        assertEquals(List.of("game://store/gems"), game.deepLinks);
    }

    @Test
    public void closingSendsTheCloseDeepLinkOnceAndTheGamesHideFinishes() {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        ShadowWebView page = page(activity);
        // Both the close button and the back key ask to close, yet the game gets the close deep
        // link once. The web view is destroyed, but the activity stays until the game calls
        // hide().
        view(activity, 1).performClick();
        activity.onBackPressed();
        idle();
        assertTrue(page.wasDestroyCalled());
        assertEquals(List.of("game://closeWebView"), game.deepLinks);
        assertFalse(activity.isFinishing());

        game.hide();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(game.isWebViewOpen());
    }

    @Test
    public void theBackKeyClosesTooAndAHideBeforeThePingClosesOnThePing() {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        // The back key alone is enough to send the close deep link.
        activity.onBackPressed();
        idle();
        assertEquals(List.of("game://closeWebView"), game.deepLinks);

        game.setUrlString(EVENT);
        game.show();
        idle();
        Intent started = shadowOf(gameActivity).getNextStartedActivity();
        // hide() comes after show() but before the activity exists. The activity, once set up,
        // still finishes when the looper idles.
        game.hide();
        DragonsDroidWebViewProcessActivity late = Robolectric.buildActivity(DragonsDroidWebViewProcessActivity.class, started).setup().get();
        idle();
        assertTrue(late.isFinishing());
    }

    @Test
    public void showWithoutAUrlReopensTheCachedPage() {
        game.setUrlString(EVENT);
        ActivityController<DragonsDroidWebViewProcessActivity> first = open();
        // The second open must show this same WebView object, even though the first activity was
        // destroyed.
        WebView page = webView(first.get());
        game.hide();
        idle();
        first.pause().stop().destroy();

        DragonsDroidWebViewProcessActivity again = open().get();
        assertSame(page, webView(again));
        assertEquals(EVENT, page(again).getLastLoadedUrl());
        // Nothing is loading, so the close button shows at once and there is no spinner.
        assertEquals(View.VISIBLE, view(again, 1).getVisibility());
        // Three children instead of the at least five seen while loading: no spinner or progress
        // text are added for a page that is not loading.
        assertEquals(3, ((ViewGroup) view(again)).getChildCount());
    }

    @Test
    public void crashesReachTheGameAndCloseTheWebView() throws Exception {
        // With no platform handler, a crash after the event was opened twice is reported once.
        ReflectionHelpers.setStaticField(DragonsDroidWebViewProcessActivity.class, "sCurrentActivity", null);
        // With sCurrentActivity cleared and no default handler, the handler called below is the
        // one installed by opening the event.
        Thread.setDefaultUncaughtExceptionHandler(null);
        openTheEvent();
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        ShadowLog.clear();
        // Calling the installed handler directly acts as an uncaught crash on the main thread.
        // Although the event was opened twice, only one Lifecycle report appears.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        idle();
        assertEquals(1, ShadowLog.getLogsForTag("Lifecycle").size());
        assertTrue(activity.isFinishing());
        game.deepLinks.clear();

        // The platform's handler, which ends the process, gets each crash after the web view.
        List<Throwable> platform = new CopyOnWriteArrayList<>();
        ReflectionHelpers.setStaticField(DragonsDroidWebViewProcessActivity.class, "sCurrentActivity", null);
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> platform.add(ex));
        activity = openTheEvent();
        ShadowLog.clear();
        IllegalStateException crash = new IllegalStateException("page broke");
        // The report starts with a fixed header and the exception's class name. The handler then
        // finishes the activity, sends the close deep link and passes the same throwable on to the
        // platform handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        idle();
        String report = ShadowLog.getLogsForTag("Lifecycle").get(0).msg;
        assertTrue(report, report.startsWith("Crash report: \nWebview Crash:\njava.lang.IllegalStateException\n"));
        assertTrue(activity.isFinishing());
        assertEquals(List.of("game://closeWebView"), game.deepLinks);
        assertEquals(List.of(crash), platform);

        // A crash on another thread leaves the views to the UI thread.
        activity = openTheEvent();
        // A crash on a worker thread reaches the platform handler at once, but the activity
        // finishes only when the main looper runs.
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker broke"); });
        worker.start();
        worker.join();
        assertEquals(2, platform.size());
        assertFalse(activity.isFinishing());
        idle();
        assertTrue(activity.isFinishing());

        openTheEvent();
        // triggerCrash makes the main looper throw the next time it runs.
        game.triggerCrash();
        assertThrows(RuntimeException.class, EventWebViewTest::idle);
    }

    @Test
    public void whenTheGameHasGoneTheWebViewFinishesFiveSecondsLater() throws Exception {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        // The game's process has gone: no game controller and no game activity.
        Field instance = DragonsDroidStandaloneWebView.class.getDeclaredField("sDragonsDroidStandaloneWebView");
        // Clearing the static controller and destroying the game activity leave no game to take
        // the close. The back press then throws on the looper, and the activity finishes only
        // after five seconds of idling.
        instance.setAccessible(true);
        instance.set(null, null);
        gameController.destroy();
        activity.onBackPressed();
        assertThrows(RuntimeException.class, EventWebViewTest::idle);
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterHomeAndBackThePageShowsAgainAndCanStillBeClosed() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SENSOR_SERVICE);
        // With an accelerometer present, the activity holds one sensor listener while resumed,
        // none after stop, and one again after restart.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        game.setUrlString(EVENT);
        ActivityController<DragonsDroidWebViewProcessActivity> opened = open();
        DragonsDroidWebViewProcessActivity activity = opened.get();
        WebView page = webView(activity);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        opened.pause().stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        opened.restart().resume();
        idle();
        assertSame(page, webView(activity));
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // Closed, then away and back before the game hides it: back closes once more.
        view(activity, 1).performClick();
        // The first close was sent before leaving; back after returning still sends a second close
        // deep link, because the game never hid the page.
        opened.pause().stop().restart().resume();
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(List.of("game://closeWebView", "game://closeWebView"), game.deepLinks);
    }

    @Test
    public void aReopenedPageReportsToTheReopenedActivity() {
        // With debugging on, a loading-time dialog shows when the page finishes. It must belong to
        // the reopened activity, not to the destroyed first one.
        game.enableDebugging();
        game.setUrlString(EVENT);
        ActivityController<DragonsDroidWebViewProcessActivity> first = open();
        game.hide();
        idle();
        first.pause().stop().destroy();

        DragonsDroidWebViewProcessActivity again = open().get();
        finishLoading(again);
        AlertDialog loadingTime = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loadingTime.isShowing());
        assertSame(again, ((ContextWrapper) loadingTime.getContext()).getBaseContext());
    }

    @Test
    public void aWebViewProcessThatHasGoneCountsAsClosed() {
        openTheEvent();
        // The web view's process has died, and its messenger's binder with it.
        game.setWebViewMessenger(new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        }));
        game.showCloseButton();
        assertFalse(game.isWebViewOpen());
    }

    @Test
    public void belowApi19AScriptIsQuotedIntoItsJavascriptUrl() {
        DragonsDroidWebViewProcessActivity activity = openTheEvent();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 18 and restored in the finally. The script is then loaded as a
        // javascript:eval URL with its quotes and newline escaped, so say("hi") plus a newline
        // becomes eval("say(\"hi\")\n").
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            game.evaluateJavaScript("say(\"hi\")\n");
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("javascript:eval(\"say(\\\"hi\\\")\\n\")", page(activity).getLastLoadedUrl());
    }
}
