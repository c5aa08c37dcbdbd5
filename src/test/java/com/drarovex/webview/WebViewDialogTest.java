/*
 * Drives WebViewDialog under Robolectric with its native engine methods replaced by a shadow that
 * records each call together with the thread it came on. The dialog is built on the GL thread
 * through ThreadUtils, and its methods queue work between the GL and UI threads, so tests call
 * settle before they inspect the shadow web view or the latest dialog window. Page events are
 * played by calling the web view's client callbacks directly. Script evaluation blocks the GL
 * thread, so evaluateWhile waits until that thread is blocked and only then lets the page answer.
 */
package com.drarovex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ThreadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The test plays the engine (it drives the dialog from the GL thread and receives its natives)
 * and the page (it calls the web view's client callbacks as a loading page would).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drarovex.webview.WebViewDialog", shadows = WebViewDialogTest.Engine.class)
public class WebViewDialogTest {
    @Implements(WebViewDialog.class)
    public static class Engine {
        static final List<String> calls = new CopyOnWriteArrayList<>();
        static boolean linksLoadHere;

        private static void record(String call) {
            // Calls on the main looper's thread are labelled "UI" and all others by their thread
            // name, which is why the GL-thread records read "GLThread: ...".
            calls.add((Looper.myLooper() == Looper.getMainLooper() ? "UI" : Thread.currentThread().getName()) + ": " + call);
        }

        @Implementation
        protected static boolean nativeKeyDown(int keyCode, int metaState, long eventTime, int deviceId) {
            record("keyDown " + keyCode);
            // Returning true reports the key as handled.
            return true;
        }

        @Implementation
        protected static boolean nativeKeyUp(int keyCode, int metaState, long eventTime, int deviceId) {
            record("keyUp " + keyCode);
            return true;
        }

        @Implementation
        protected void onPageStarted(int delegate, String url) {
            record("started " + delegate + " " + url);
        }

        @Implementation
        protected void onPageFinished(int delegate, String url) {
            record("finished " + delegate + " " + url);
        }

        @Implementation
        protected void onReceivedError(int delegate, int error, String description, String url) {
            record("error " + delegate + " " + error + " " + description + " " + url);
        }

        @Implementation
        protected boolean onLink(int delegate, String url) {
            record("link " + delegate + " " + url);
            return linksLoadHere;
        }
    }

    private static final String PAGE = "https://events.example/battle";

    private VerdeActivity activity;
    private WebViewDialog dialog;

    @Before
    public void openTheDialog() throws Exception {
        Engine.calls.clear();
        Engine.linksLoadHere = false;
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // The frame RectF(10, 20, 310, 220) should place the window at x 10 and y 20, 300 wide and
        // 200 high.
        dialog = onGlThread(() -> new WebViewDialog(activity, new RectF(10, 20, 310, 220)));
        settle();
        // Every recorded page callback and link carries this delegate, 42.
        dialog.setDelegate(42);
    }

    private static <T> T onGlThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        ThreadUtils.runOnGlThread(task);
        // get waits up to 30 seconds, rethrows a failure of the callable wrapped in an
        // ExecutionException and throws TimeoutException if the task never runs.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Lets the work queued on the GL and UI threads run, and what that queues in turn. */
    private static void settle() throws Exception {
        // Waiting on an empty GL task and then idling the main looper, twice, covers work handed
        // from one thread to the other and then back.
        for (int i = 0; i < 2; i++) {
            onGlThread(() -> null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Dialog window() {
        // The dialog's window is the most recently created Dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webView() {
        // The web view is the first child of the window's content view.
        return (WebView) ((ViewGroup) window().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ShadowWebView page() {
        return shadowOf(webView());
    }

    private static WebViewClient client() {
        return page().getWebViewClient();
    }

    private static void assertWindowAt(int x, int y, int width, int height) {
        WindowManager.LayoutParams attributes = window().getWindow().getAttributes();
        // With left and top gravity, x and y are offsets from the screen's top-left corner.
        assertEquals(Gravity.LEFT | Gravity.TOP, attributes.gravity);
        assertEquals(List.of(x, y, width, height), List.of(attributes.x, attributes.y, attributes.width, attributes.height));
    }

    /** Evaluates a script from the GL thread as the engine does; the page answers once it waits. */
    private String evaluateWhile(Runnable page) throws Exception {
        // The GL thread is captured so that its state can be polled while it waits.
        Thread glThread = onGlThread(Thread::currentThread);
        // The earlier callback is kept so that the loop can tell when a new evaluateJavascript
        // call has arrived.
        Object earlierCallback = page().getLastEvaluatedJavascriptCallback();
        FutureTask<String> call = new FutureTask<>(() -> dialog.evaluateJavascriptString("document.title"));
        ThreadUtils.runOnGlThread(call);
        // Both conditions must hold: the dialog has passed the script to the web view on the UI
        // thread, and the GL thread sits in a timed wait for the answer. An answer given earlier
        // could come before anyone waits for it.
        while (page().getLastEvaluatedJavascriptCallback() == earlierCallback
                || glThread.getState() != Thread.State.TIMED_WAITING) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The page answers on the test's own thread, after the waiter is blocked.
        page.run();
        return call.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void showsAPageAtItsFrameAndTellsTheEngineOnTheGlThread() throws Exception {
        assertTrue(window().isShowing());
        assertWindowAt(10, 20, 300, 200);

        dialog.loadRequest(PAGE);
        settle();
        assertEquals(PAGE, page().getLastLoadedUrl());
        // loading() stays true from the request until the page finishes.
        assertTrue(dialog.loading());

        client().onPageStarted(webView(), PAGE, null);
        client().onPageFinished(webView(), PAGE);
        settle();
        // Both page events reach the engine on the GL thread, in order, and carry the delegate.
        assertEquals(List.of("GLThread: started 42 " + PAGE, "GLThread: finished 42 " + PAGE), Engine.calls);
        assertFalse(dialog.loading());

        // The page's value comes back unchanged, JSON quotes included.
        assertEquals("\"Battle\"", evaluateWhile(() -> page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"Battle\"")));
        assertEquals("document.title", page().getLastEvaluatedJavascript());

        // cancel closes the window once the queued work runs.
        dialog.cancel();
        settle();
        assertFalse(window().isShowing());
    }

    @Test
    public void showHideAndFramesPlaceTheWindow() throws Exception {
        dialog.hide();
        settle();
        assertFalse(window().isShowing());
        dialog.setHidden(false);
        settle();
        assertTrue(window().isShowing());

        dialog.setFrame(new RectF(50, 60, 250, 160));
        settle();
        assertWindowAt(50, 60, 200, 100);
        assertTrue(window().isShowing());

        // A frame with no area hides the window until a usable one comes.
        dialog.setFrame(new RectF(100, 60, 100, 160));
        settle();
        assertFalse(window().isShowing());
        dialog.setFrame(new RectF(0, 0, 100, 100));
        settle();
        assertTrue(window().isShowing());

        dialog.setHidden(true);
        settle();
        assertFalse(window().isShowing());
    }

    @Test
    public void loadsAndNavigatesAndTakesSettings() throws Exception {
        dialog.loadHTMLString("<h1>Battle</h1>", "https://events.example/");
        settle();
        assertEquals("<h1>Battle</h1>", page().getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", page().getLastLoadDataWithBaseURL().mimeType);
        assertEquals("https://events.example/", page().getLastLoadDataWithBaseURL().baseUrl);

        dialog.loadData("plain", "text/plain", "utf-8", "https://events.example/plain");
        // The assertions below show that a null body leaves the last loaded data at the plain one.
        dialog.loadData(null, "text/plain", "utf-8", "https://events.example/null");
        settle();
        assertEquals("plain", page().getLastLoadDataWithBaseURL().data);
        assertEquals("https://events.example/plain", page().getLastLoadDataWithBaseURL().baseUrl);
        // Loading data counts as loading, just as a request does, until stopLoading.
        assertTrue(dialog.loading());
        dialog.stopLoading();
        settle();
        assertFalse(dialog.loading());

        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory(PAGE + "/2");
        // reload and goBack are queued together and run in one settle.
        dialog.reload();
        dialog.goBack();
        settle();
        assertEquals(PAGE, webView().getUrl());
        dialog.goForward();
        dialog.setBackgroundColor(Color.BLUE);
        dialog.setLoadWithOverviewMode(true);
        dialog.setUseWideViewPort(true);
        settle();
        // The reload, back and forward calls each reached the web view once, and the colour was
        // applied.
        assertEquals(List.of(1, 1, 1, Color.BLUE), List.of(page().getReloadInvocations(),
                page().getGoBackInvocations(), page().getGoForwardInvocations(), page().getBackgroundColor()));
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getUseWideViewPort());
    }

    @Test
    public void errorsLinksAndHistoryReachTheEngine() throws Exception {
        dialog.loadRequest(PAGE);
        settle();
        client().onReceivedError(webView(), -2, "host lookup failed", PAGE);
        settle();
        assertEquals(List.of("GLThread: error 42 -2 host lookup failed " + PAGE), Engine.calls);
        // An error ends loading.
        assertFalse(dialog.loading());

        // canGoBack is refreshed when a page finishes, so the two history entries show only after
        // onPageFinished.
        assertFalse(dialog.canGoBack());
        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory(PAGE + "/2");
        client().onPageFinished(webView(), PAGE + "/2");
        settle();
        assertTrue(dialog.canGoBack());

        // The engine answers each link: true has it loaded here, once, false keeps it out.
        Engine.calls.clear();
        // The client returns true in both cases; only the engine's true makes the dialog load the
        // URL itself.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "game://open"));
        Engine.linksLoadHere = true;
        assertTrue(client().shouldOverrideUrlLoading(webView(), PAGE + "/3"));
        assertEquals(PAGE + "/3", page().getLastLoadedUrl());
        // A resource request is also passed to the engine as a link, but null lets the web view
        // fetch it as usual.
        assertNull(client().shouldInterceptRequest(webView(), PAGE + "/style.css"));
        // Link questions are asked on the UI thread, not handed to the GL thread.
        assertEquals(List.of("UI: link 42 game://open", "UI: link 42 " + PAGE + "/3",
                "UI: link 42 " + PAGE + "/style.css"), Engine.calls);
    }

    @Test
    public void scriptsAnswerOnlyOnceAPageHasFinishedAndWithinTheWait() throws Exception {
        // Before any page has finished, evaluation returns "" at once and passes nothing to the
        // web view.
        assertEquals("", onGlThread(() -> dialog.evaluateJavascriptString("document.title")));
        assertNull(page().getLastEvaluatedJavascript());

        client().onPageFinished(webView(), PAGE);
        settle();
        // The page gives no answer within the ten seconds, and its late answer is dropped.
        assertEquals("", evaluateWhile(() -> { }));
        // The answer to the evaluation that timed out comes in late, and the next evaluation still
        // gets only its own answer.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"late\"");
        assertEquals("\"Battle\"", evaluateWhile(() -> page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"Battle\"")));
    }

    /** The web view's provider hands it the key as the user presses and releases back. */
    private static void pressBack() throws Exception {
        // The shadow web view does not dispatch keys, so its key methods are called directly, as
        // the provider would.
        webView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        webView().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void theBackKeyGoesToTheEngineOnlyWithoutHistory() throws Exception {
        pressBack();
        // 4 is the key code of KEYCODE_BACK, sent down and then up.
        assertEquals(List.of("GLThread: keyDown 4", "GLThread: keyUp 4"), Engine.calls);

        // With a page to go back to, one press goes back one page and stays out of the engine.
        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory(PAGE + "/2");
        Engine.calls.clear();
        pressBack();
        // One press moved back from the second entry to the first.
        assertEquals(PAGE, webView().getUrl());
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void theWebViewsFocusGoesToTheLifecycleAndDestroyReleasesIt() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The flags are cleared first, so that the check below proves that focus set them.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        webView().onWindowFocusChanged(true);
        // Gaining focus turns on immersive sticky mode on the activity's decor view.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // The shadow and window are held now because the lookups go through the web view, which
        // destroy releases.
        ShadowWebView page = page();
        Dialog window = window();
        // A page that finishes as the dialog goes: its history is read after the web view is gone.
        client().onPageFinished(webView(), PAGE);
        dialog.destroy();
        settle();
        assertTrue(page.wasDestroyCalled());
        assertFalse(window.isShowing());
    }

    @Test
    public void belowApi19AScriptIsQuotedAndItsPromptAnswersAtOnce() throws Exception {
        client().onPageFinished(webView(), PAGE);
        settle();
        // The private token marks the prompt that carries a script's result.
        String token = ReflectionHelpers.getField(dialog, "mJsPromptToken");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 18 selects the path for devices before API 19; the field is static and shared,
        // so finally restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            Thread glThread = onGlThread(Thread::currentThread);
            FutureTask<String> call = new FutureTask<>(() -> dialog.evaluateJavascriptString("say(\"hi\")\n"));
            ThreadUtils.runOnGlThread(call);
            // This waits until the script URL has been loaded and the GL thread is blocked waiting
            // for the result.
            while (page().getLastLoadedUrl() == null || glThread.getState() != Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The script is escaped into a JavaScript string literal, with its quotes and newline
            // escaped, passed to eval, and its result is sent through prompt with the token.
            assertEquals("javascript:prompt(\"" + token + "\", eval(\"say(\\\"hi\\\")\\n\"))", page().getLastLoadedUrl());
            // The chrome client answers the prompt with "hi", which frees the waiting GL call at
            // once.
            page().getWebChromeClient().onJsPrompt(webView(), PAGE, token, "hi", new JsPromptResult(result -> { }));
            assertEquals("hi", call.get(5, TimeUnit.SECONDS));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
