/*
 * Hosts a WebView inside a borderless Dialog placed at a screen rectangle, and links it to native
 * code that receives page events and back-key presses. Public methods mostly post their work to
 * the UI thread. Page events are passed to native callbacks on the GL thread, tagged with the
 * integer handle mDelegate, while mDelegateLock is held. evaluateJavascriptString blocks its
 * caller on mLock until the script result arrives through JSInterface.ReturnValue, or until ten
 * seconds pass. The constructor builds the dialog and WebView asynchronously on the UI thread, and
 * destroy() releases both there.
 */
package com.drarovex.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarovex.Lifecycle;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ThreadUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class WebViewDialog {
    private static final String TAG = "WebViewDialog";

    private DrarovexWebView mWebView;
    private Dialog mDialog;
    private Context mCtx;
    /**
     * Screen rectangle of the dialog window, replaced by the constructor and setFrame; a rectangle
     * with left >= right or top >= bottom keeps the dialog hidden.
     */
    private RectF mFrame = new RectF();
    /**
     * Opaque handle passed back to every native page callback; written and read under
     * mDelegateLock.
     */
    public int mDelegate;
    public Object mDelegateLock = new Object();

    /**
     * Starts true so the constructor's UI-thread runnable shows the dialog once built; a hide()
     * before that runnable runs sets it false and the dialog stays hidden.
     */
    private boolean mShowing = true;
    /**
     * Set true by the load methods and onPageStarted, false by finish, error and stopLoading;
     * loading() reads it without synchronization.
     */
    private boolean mLoading = false;
    /**
     * Cached on the UI thread after each page finish or error, so canGoBack() answers without
     * touching the WebView.
     */
    private boolean mCanGoBack = false;


    /**
     * mJsFinished, mJsTimeout and mJsResult form the handshake between evaluateJavascriptString
     * and ReturnValue, and they change together under mLock.
     */
    private AtomicBoolean mJsFinished = new AtomicBoolean(false);
    private AtomicBoolean mJsTimeout = new AtomicBoolean(false);
    /**
     * Becomes true on the first onPageFinished; until then evaluateJavascriptString returns ""
     * without running anything.
     */
    private AtomicBoolean mWebViewHasContent = new AtomicBoolean(false);
    private AtomicReference<String> mJsResult = new AtomicReference<String>("");
    /**
     * Random per instance; only prompt() calls whose message equals it are taken as script
     * results.
     */
    private final String mJsPromptToken = UUID.randomUUID().toString();

    /**
     * Receives the value from evaluateJavascript on API 19 and later; a null value is turned into
     * "" before it reaches the waiting caller.
     */
    private class JSValueCallback implements ValueCallback<String> {
        private WebViewDialog mOwner;
        public JSValueCallback(WebViewDialog owner) {
            mOwner = owner;
        }

        @Override
        public void onReceiveValue(String s) {
            new JSInterface(mOwner).ReturnValue(s == null ? "" : s);
        }
    }

    private class JSInterface {
        private WebViewDialog mOwner;
        public JSInterface(WebViewDialog owner) {
            mOwner = owner;
        }

        /**
         * Stores the result only if the waiting call has not timed out, but always notifies, so
         * the waiter wakes even when the value is dropped. mLock is the outer instance's lock.
         */
        public void ReturnValue(String jsResult) {
            synchronized (mLock) {
                if (!mOwner.mJsTimeout.get()) {
                    mOwner.mJsResult.set(jsResult);
                    mOwner.mJsFinished.set(true);
                }
                mLock.notifyAll();
            }
        }
    }

    private class DrarovexWebView extends WebView {
        public DrarovexWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(final int keyCode, final KeyEvent event) {
            // The back key is always consumed on both down and up, so super never sees it. With
            // WebView history, key down does nothing and key up navigates back; without history,
            // both events go to native code.
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if(!canGoBack()) {
                    ThreadUtils.runOnGlThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            // Native code runs on the GL thread; the alt state is passed as
                            // metaState 1 or 0.
                            nativeKeyDown(keyCode, event.isAltPressed() ? 1 : 0, event.getEventTime(), event.getDeviceId());
                        }
                    });
                }

                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(final int keyCode, final KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                // Unqualified canGoBack() and goBack() here are the WebView's own methods, not the
                // outer class's cached or posted ones, so navigation happens immediately on this
                // thread.
                if(canGoBack()) {
                   goBack();
                }
                else {
                    ThreadUtils.runOnGlThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            nativeKeyUp(keyCode, event.isAltPressed() ? 1 : 0, event.getEventTime(), event.getDeviceId());
                        }
                    });
                }

                return true;
            }

            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            // Reports the WebView window's focus changes to Lifecycle on behalf of the current
            // activity.
            super.onWindowFocusChanged(hasFocus);
            Activity activity = VerdeActivity.getActivity();
            Lifecycle.onActivityWindowFocusChanged(activity, hasFocus);
        }
    }

    /**
     * Monitor for the wait/notify in evaluateJavascriptString and ReturnValue.
     */
    private Object mLock = new Object();

    /**
     * Back-key events for when the WebView has no history to go back to.
     */
    private static native boolean nativeKeyDown(int keyCode, int metaState, long eventTime, int deviceId);
    private static native boolean nativeKeyUp(int keyCode, int metaState, long eventTime, int deviceId);

    /**
     * Page callbacks; each takes the mDelegate value read under mDelegateLock.
     */
    private native void onPageStarted(int delegate, String url);
    private native void onPageFinished(int delegate, String url);
    private native void onReceivedError(int delegate, int error, String description, String url);
    private native boolean onLink(int delegate, String url);


    private static boolean isApplicationDebuggable(Context context) {
        boolean debuggable = false;
        ApplicationInfo info = context.getApplicationInfo();
        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            debuggable = true;
        }
        return debuggable;
    }

    /**
     * Returns before the dialog and WebView exist, because both are built in a posted UI-thread
     * runnable. loadRequest, loadHTMLString, reload, goBack, goForward and the two settings
     * setters use mWebView without a null check, so they assume it exists and destroy() has not
     * run.
     */
    protected WebViewDialog(final Context context, final RectF frame) {
        mCtx = context;
        mFrame = frame;

        ThreadUtils.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @TargetApi(11)
            @Override
            public void run() {
                if (isApplicationDebuggable(mCtx)) {
                    try {
                        // This call exists from API 19; older devices throw NoSuchMethodError,
                        // which is caught and only logged.
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                    catch (NoSuchMethodError e) {
                        Log.d("Webview", "Cannot debug on this device");
                    }
                }
                // The translucent, title-less, fullscreen theme leaves only the WebView visible
                // inside the window.
                mDialog = new Dialog(mCtx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {};

                mWebView = new DrarovexWebView(mCtx);

                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

                mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setJavaScriptEnabled(true);

                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                        // A prompt carrying this instance's token is the pre-API-19 script result,
                        // with the value in defaultValue; other prompts get default handling.
                        if (mJsPromptToken.equals(message)) {
                            new JSInterface(WebViewDialog.this).ReturnValue(defaultValue);
                            // Confirming and returning true completes the script's prompt() call
                            // without showing a prompt dialog.
                            result.confirm();
                            return true;
                        }
                        return super.onJsPrompt(view, url, message, defaultValue, result);
                    }
                });
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, final String url)
                    {
                        // Redraws the view and marks content as present, which lets
                        // evaluateJavascriptString run scripts from now on.
                        view.invalidate();
                        mWebViewHasContent.set(true);

                        ThreadUtils.runOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                // Native code is told under mDelegateLock, then the history state
                                // is read back on the UI thread, since WebView methods belong to
                                // that thread.
                                synchronized (mDelegateLock) {
                                    WebViewDialog.this.mLoading = false;
                                    WebViewDialog.this.onPageFinished(mDelegate, url);
                                    ThreadUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // destroy() may have run first.
                                            if (mWebView != null) {
                                                mCanGoBack = mWebView.canGoBack();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                        ThreadUtils.runOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mDelegateLock) {
                                    // The native callback runs before mLoading is set, the reverse
                                    // of the finish path.
                                    WebViewDialog.this.onPageStarted(mDelegate, url);
                                    WebViewDialog.this.mLoading = true;
                                }
                            }
                        });
                    }

                    @Override
                    public void onReceivedError(WebView view, final int errorCode,
                            final String description, final String failingUrl) {
                        ThreadUtils.runOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mDelegateLock) {
                                    WebViewDialog.this.onReceivedError(mDelegate, errorCode, description, failingUrl);
                                    WebViewDialog.this.mLoading = false;
                                    ThreadUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // destroy() may have run first.
                                            if (mWebView != null) {
                                                mCanGoBack = mWebView.canGoBack();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        synchronized (mDelegateLock) {
                            // When onLink returns true, the URL is loaded here, once. Either way
                            // true is returned, so the WebView does not load it itself.
                            boolean loadHere = WebViewDialog.this.onLink(mDelegate, url);
                            if (loadHere) {
                                view.loadUrl(url);
                            }

                            return true;
                        }
                    }

                    @TargetApi(11)
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
                        synchronized (mDelegateLock) {
                            // Every requested resource, not just navigations, is reported to
                            // native code; the onLink result is ignored, and null lets the WebView
                            // load the resource normally.
                            WebViewDialog.this.onLink(mDelegate, url);
                            return null;
                        }
                    }
                });

                mDialog.setContentView(mWebView);
                WindowManager.LayoutParams attributes = mDialog.getWindow().getAttributes();
                // With top-left gravity, x and y are offsets from the screen's top-left. Float
                // coordinates are truncated: a frame of (10.7, 20.2, 310.9, 220.0) gives x=10,
                // y=20, width=(int)300.2=300, height=(int)199.8=199.
                attributes.gravity = Gravity.LEFT | Gravity.TOP;
                attributes.x = (int) mFrame.left;
                attributes.y = (int) mFrame.top;
                attributes.width = (int) mFrame.width();
                attributes.height = (int) mFrame.height();

                // The window may extend past the screen, does not dim what lies behind it, and
                // lets touches outside its bounds pass to the windows behind.
                mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

                mDialog.getWindow().setAttributes(attributes);

                // Respects a hide() that came in before this runnable ran; show() still checks the
                // frame.
                if (mShowing) {
                    show();
                }
            }
        });
    }

    public void loadRequest(final String url) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl(url);
                // Marked as loading right after the load is issued, before onPageStarted arrives.
                mLoading = true;
            }
        });
    }

    public void loadHTMLString(final String html, final String baseURL) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
                mLoading = true;
            }
        });
    }

    public void loadData(final String data, final String mimeType, final String encodingName, final String baseURL) {
        // Null data is rejected on the caller's thread and nothing is posted.
        if (data == null) {
            Log.w("WebView", "aborting loadData, data is null");
            return;
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.loadDataWithBaseURL(baseURL, data, mimeType, encodingName, null);
                    mLoading = true;
                }
            }
        });
    }

    /**
     * Blocks the calling thread for up to 10000 ms. Returns "" if no page has finished yet, if the
     * wait is interrupted, if the evaluation fails, or if the time runs out; otherwise returns the
     * string that ReturnValue stored.
     */
    public String evaluateJavascriptString(final String js) {
        if (!mWebViewHasContent.get()) {
            return "";
        }

        // Reset before posting the script, so a leftover result from an earlier call is not
        // returned.
        mJsResult.set("");
        mJsFinished.set(false);
        mJsTimeout.set(false);

        ThreadUtils.runOnUiThread(jsEvaluationRunnable(js));

        synchronized (mLock) {
            try {
                // A result that came before this point has already notified, so it is not waited for.
                if (!mJsFinished.get()) {
                    mLock.wait(10000);
                }
            } catch (Exception e) {
                return "";
            }

            // Setting the timeout flag under mLock means a ReturnValue arriving after this point
            // sees it and does not store its value.
            if (!mJsFinished.get()) {
                mJsTimeout.set(true);
            }
            // Cleared so the next call starts from an unfinished state.
            mJsFinished.set(false);
            return mJsResult.get();
        }
    }

    private Runnable jsEvaluationRunnable(final String js) {

        Runnable jsRunnable = null;

        if (Build.VERSION.SDK_INT < 19) {
            // Before API 19 the script runs through a javascript: URL. Its eval result is passed
            // as the prompt's default value, and onJsPrompt catches it by token. The script is
            // quoted into a string literal, so its quotes, backslashes and newlines stay its own.
            final String jsCode = "javascript:prompt(\"" + mJsPromptToken + "\", eval(" + JSONObject.quote(js) + "))";
            jsRunnable = new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(jsCode);
                }
            };
        }
        else {
            // evaluateJavascript is only available from API 19, so it is looked up by reflection
            jsRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any failure, including a missing method, reports "" at once so the
                        // waiter wakes without using the whole timeout.
                        WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class)
                                .invoke(mWebView, js, new JSValueCallback(WebViewDialog.this));
                    } catch (Exception e) {
                        new JSInterface(WebViewDialog.this).ReturnValue("");
                    }
                }
            };
        }

        return jsRunnable;
    }

    /**
     * Removes the dialog but keeps the WebView; destroy() releases both.
     */
    public void cancel() {
        if (mDialog != null) {
            dismiss();
        }
    }

    public boolean loading() {
        return mLoading;
    }

    /**
     * After destroy() this does nothing, because mWebView is null; mLoading is cleared only when
     * the WebView exists.
     */
    public void stopLoading() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.stopLoading();
                    mLoading = false;
                }
            }
        });
    }

    public void reload() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.reload();
            }

        });
    }

    public void goBack() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.goBack();
            }
        });
    }

    public void goForward() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.goForward();
            }
        });
    }

    private void dismiss() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After this, show, hide and setFrame do nothing, because they check mDialog for
                // null.
                mDialog.dismiss();
                mDialog = null;
            }
        });

    }

    /**
     * Both objects are released on the UI thread and set to null, so the null-checked methods
     * become no-ops afterward; the pending canGoBack refreshes check for this too.
     */
    public void destroy() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.destroy();
                    mWebView = null;
                }
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog = null;
                }

            }

        });
    }

    /**
     * Synchronized on the instance, like hide(). It records the wish to be shown even when it
     * cannot act now. For a zero-width frame such as left=100, right=100, the dialog is not shown,
     * and a later setFrame with a valid rectangle shows it.
     */
    synchronized public void show() {
        mShowing = true;
        if (mDialog != null && !(mFrame.left >= mFrame.right) && !(mFrame.top >= mFrame.bottom)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.show();
                }

            });
        }
    }

    synchronized public void hide() {
        // Cleared so that neither the constructor runnable nor setFrame shows the dialog again.
        mShowing = false;
        if (mDialog != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.hide();
                }

            });
        }
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            hide();
        } else {
            show();
        }
    }

    public void setLoadWithOverviewMode(final boolean enabled) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getSettings().setLoadWithOverviewMode(enabled);
            }
        });
    }

    public void setUseWideViewPort(final boolean enabled) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getSettings().setUseWideViewPort(enabled);
            }
        });
    }

    /**
     * mFrame is read again when the runnable runs, so if several setFrame calls are queued, the
     * newest frame is applied. Gravity set by the constructor is kept.
     */
    public void setFrame(final RectF frame) {
        mFrame = frame;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    if (mFrame.left >= mFrame.right || mFrame.top >= mFrame.bottom) {
                        // Hides an empty or inverted frame; the show() below checks the frame
                        // again, so the dialog stays hidden.
                        mDialog.hide();
                    }

                    LayoutParams attributes = mDialog.getWindow().getAttributes();
                    attributes.x = (int) mFrame.left;
                    attributes.y = (int) mFrame.top;
                    attributes.width = (int) mFrame.width();
                    attributes.height = (int) mFrame.height();
                    mDialog.getWindow().setAttributes(attributes);
                    if (mShowing) {
                        show();
                    }
                }
            }
        });
    }

    /**
     * Starts false and can be stale until the next page finish or error refreshes it on the UI
     * thread.
     */
    public boolean canGoBack() {
        return mCanGoBack;
    }

    public void setBackgroundColor(final int color) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mWebView != null) {
                    mWebView.setBackgroundColor(color);
                }
            }
        });
    }

    public void setDelegate(int delegate) {
        // Taking mDelegateLock means a native callback already in progress finishes with the old
        // handle before the new one is used.
        synchronized (mDelegateLock) {
            mDelegate = delegate;
        }
    }
}
