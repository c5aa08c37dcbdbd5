/*
 * Hosts a full-screen WebView over a transparent window and exchanges Messenger messages with a
 * bound service that relays to the main game. onCreate reads the URL, script, images and scale
 * from intent extras, builds the WebView, and layers a close button, loading spinner, progress
 * label and join-battle banner over it. The WebView is kept in a static field, so a later instance
 * started without a URL reuses it. onStart binds the service and reattaches the view, and onStop
 * unbinds and detaches it, so the two stay paired. Incoming messages open URLs, run scripts sent
 * whole or in chunks, toggle overlays or finish; outgoing ones carry deep links, chunk requests, a
 * ping and crash reports.
 */
package com.vallalix.dragonsdroidwebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovex.DrarovexOrientationEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Several fields are static, so the WebView, its ignored schemes and the scaled overlay images
 * outlive one instance. sCurrentActivity points at the newest instance, so callbacks of a reused
 * WebView still reach a live activity.
 */
public class DragonsDroidWebViewProcessActivity extends Activity {

    /**
     * Each load started through loadUrl allows this many extra attempts on error; only loadUrl
     * resets the counter.
     */
    private static final int MAX_LOAD_URL_RETRY_TIMES = 3;

    /**
     * Delay between simulated-tap checks; each check reposts itself after this delay, whether or
     * not it sent a tap.
     */
    private static final int TAPPING_INTERVAL = 1000; // 1 second
    private static final int USER_INACTIVE_TIME = 3000; // Time out for sending simulated touch events if no real touch events happened in the WebView.

    /**
     * Intent-extra keys read in onCreate and the setup methods; URL_KEY and JS_KEY also name
     * fields in messenger bundles.
     */
    static final String CLOSE_BUTTON_IMAGE_KEY = "closeImage";
    static final String SPINNER_IMAGE_KEY = "spinnerImage";
    static final String JOIN_BATTLE_IMAGE_KEY = "joinBattleButtonImage";
    static final String ATTACK_ICON_KEY = "iconAttack";
    static final String DEFEND_ICON_KEY = "iconDefend";
    static final String URL_KEY = "url";
    static final String JS_KEY = "js";
    static final String LANGUAGE_KEY = "language";
    static final String NON_DEEPLINK_SCHEMES_KEY = "nonDeeplinkSchemes";
    static final String ENABLE_DEBUG_KEY = "debuggingEnabled";
    static final String UI_SCALE_KEY = "uiScale";
    static final String JOIN_BATTLE_NOTIF_DEEPLINK_KEY = "joinBattleNotifDeeplink";
    static final String CLOSE_WEBVIEW_DEEPLINK_KEY = "closeWebViewDeeplink";

    /**
     * Scaled overlay images, built once per process from the first intent that reaches each setup
     * method; bitmaps and uiScale from later intents do not change them.
     */
    private static Drawable sCloseButtonImage = null;
    private static Drawable sSpinnerImage = null;
    private static Drawable sJoinBattleButtonImage = null;
    private static Drawable sIconAttackImage = null;
    private static Drawable sIconDefendImage = null;

    private FrameLayout mPrimaryContainer;
    private FrameLayout mWebViewContainer;
    private FrameLayout mNotifContainer;
    private ImageButton mCloseButton;
    private ImageView mSpinner;
    private TextView mProgressLabel;
    private TextView mJoinBattleMsg;
    private ImageView mIconAttack;
    private ImageView mIconDefend;

    /**
     * Set by cleanupAndCloseWebView so repeated close requests do nothing; onStart clears it.
     */
    private boolean mClosing;
    /**
     * True only when a URL was given and a load is pending; it decides whether the spinner and
     * progress label exist and whether the close button starts hidden.
     */
    private boolean mShowSpinner;

    private RotateAnimation mSpinnerRotation;

    private DrarovexOrientationEventListener mOrientationListener;
    /**
     * Bitmask of allowed orientations read by the orientation listener; see
     * setupOrientationListener.
     */
    private int mSupportedOrientations;

    // webview
    private static WebView sWebView;
    /**
     * URL prefixes the WebView may load itself; set once per process and kept across instances.
     */
    private static String[] sIgnoredSchemes;
    private String mJoinBattleNotifDeeplink;
    private String mCloseWebViewDeeplink;
    /**
     * Sent with every load, reload and opened URL; holds Accept-Language when the intent gave a
     * language.
     */
    private Map<String, String> mHttpHeaders;
    /**
     * Partial chunked scripts keyed by array id; each slot stays null until its chunk arrives, and
     * the entry is removed once the script runs.
     */
    private ConcurrentHashMap<Integer, String[]> mJavascriptCodeTable;
    /**
     * Where the last ACTION_DOWN landed; later moves are measured from here.
     */
    private Point mTouchDownPoint;
    private int mTouchSlop;

    private boolean mDevBuild;
    private Bundle mIntentExtras;
    private float mUIScale;
    /**
     * Retries used since the last loadUrl; reloadUrl stops adding at MAX_LOAD_URL_RETRY_TIMES.
     */
    private int mLoadUrlRetryTimes;

    private long mStartLoadingTime;
    private AlertDialog mAlertDialog;
    /**
     * Wall-clock time of the last real touch seen by dispatchTouchEvent; simulated taps go
     * straight to the container and do not update it.
     */
    private long mLastTouchEventTimestamp;
    /**
     * WebView width read when the tap loop starts; it sets the x position of each simulated tap.
     */
    private float mWebViewWidth;
    private Handler mSimulateTappingHandler;
    private Runnable mSimulateTappingRunnable;
    /**
     * Only the constructor sets it true; a WebView load error turns it off, after which the ticks
     * keep running but send nothing.
     */
    private boolean mSimulateTapping;

    private Messenger mService;
    /**
     * mBindRequested records whether bindService succeeded, so onStop knows to unbind; mBound is
     * true only between onServiceConnected and a disconnect or unbind, and gates every outgoing
     * message.
     */
    private boolean mBound;
    private boolean mBindRequested;
    /**
     * Newest created instance; the WebView client routes deep links through it, and a null value
     * tells onCreate to capture the process's original handler.
     */
    private static DragonsDroidWebViewProcessActivity sCurrentActivity;
    private static Thread.UncaughtExceptionHandler sDefaultHandler;
    /**
     * Set as replyTo on outgoing messages so the service can answer into IncomingHandler, which
     * runs on the main thread that constructed the activity.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    private static String TAG = DragonsDroidWebViewProcessActivity.class.getSimpleName();

    public DragonsDroidWebViewProcessActivity() {
        mHttpHeaders = new HashMap<String, String>();

        mJoinBattleNotifDeeplink = null;
        mCloseWebViewDeeplink = null;

        mJavascriptCodeTable = new ConcurrentHashMap<Integer, String[]>();

        mDevBuild = false;
        // Neutral scale until onCreate reads the intent value.
        mUIScale = 1;

        mSimulateTapping = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every real touch, including moves swallowed below, restarts the inactivity window that
        // holds off simulated taps.
        mLastTouchEventTimestamp = System.currentTimeMillis();
        // Swallows move actions that stay within the touch slop of the down point
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.mTouchDownPoint = new Point((int)ev.getX(), (int)ev.getY());
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            Point currentPoint = new Point((int)ev.getX(), (int)ev.getY());
            // Example: a down at (10,10) and a move to (13,14) are 5 pixels apart; with a touch
            // slop of 8 the move is consumed and never reaches the WebView.
            if (this.pointDistance(this.mTouchDownPoint, currentPoint) < this.mTouchSlop) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Euclidean distance in whole pixels, since both points hold truncated coordinates.
     */
    private double pointDistance(Point p1, Point p2)
    {
        int xDiff = p1.x - p2.x;
        int yDiff = p1.y - p2.y;
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }


    // Installs a handler that reports uncaught exceptions to the main game.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is installed process-wide, and it is replaced each time an activity instance
        // is created. The default from before the first one is kept: the platform's, which ends the process, or none.
        if (sCurrentActivity == null) {
            sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        sCurrentActivity = this;
        Thread.setDefaultUncaughtExceptionHandler(this.mUncaughtExceptionHandler);

        final ViewConfiguration vc = ViewConfiguration.get(this);
        // Scaled for screen density, so the dead zone is about the same physical size on every
        // screen.
        this.mTouchSlop = vc.getScaledTouchSlop();

        mIntentExtras = getIntent().getExtras();
        // An absent debug flag reads as false.
        mDevBuild = mIntentExtras.getBoolean(ENABLE_DEBUG_KEY);
        mUIScale = mIntentExtras.getFloat(UI_SCALE_KEY);

        String userLanguage = mIntentExtras.getString(LANGUAGE_KEY);
        if (userLanguage != null) {
            mHttpHeaders.put("Accept-Language", userLanguage);
        }

        // Either deep link may be null; handleAppDeepLink sends it regardless.
        mJoinBattleNotifDeeplink = mIntentExtras.getString(JOIN_BATTLE_NOTIF_DEEPLINK_KEY);
        mCloseWebViewDeeplink = mIntentExtras.getString(CLOSE_WEBVIEW_DEEPLINK_KEY);

        // Order matters: setupWindow creates mPrimaryContainer that later steps add to, and
        // setupWebview sets mShowSpinner, which the close button, spinner and progress label read.
        setupWindow();
        setupOrientationListener();
        setupWebview();
        setupCloseButton();
        setupSpinner();
        setUpProgressLabel();
        setupJoinBattleNotif();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mClosing = false;
        // A false result leaves mBindRequested false so onStop does not unbind; the ping and other
        // messages wait until onServiceConnected sets mBound.
        mBindRequested = bindService(new Intent(this, DragonsDroidStandaloneWebViewMessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Back from onStop, as after home and back: the listener, view and tapping come back too.
        mOrientationListener.enable();
        // On the first start the WebView is already in the container from setupWebview, so this is
        // skipped; after a close destroyed it, sWebView is null and nothing is added.
        if (sWebView != null && sWebView.getParent() == null) {
            mWebViewContainer.addView(sWebView);
            startSimulatingTapping();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Everything set up in onStart is undone here, and onStart sets it up again. Only the view
        // is detached. The static WebView survives for reuse unless it was closed with destroy.
        mOrientationListener.disable();
        // unbindService does not trigger onServiceDisconnected, so mBound is cleared here to stop
        // sends while stopped.
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
        if (sWebView != null) {
            mWebViewContainer.removeView(sWebView);
        }
        this.cleanupTappingSimulator();
    }

    @Override
    public void onBackPressed() {
        // Detach and destroy the webview before closing
        this.cleanupAndCloseWebView(true);
    }

    // Crash reporting
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            try {
                // Any failure in this block, including a send with no service connected, is caught
                // so the cleanup and default handler still run.
                StackTraceElement[] elements = ex.getStackTrace();

                StringBuffer failureReason = new StringBuffer();
                failureReason.append("\nWebview Crash:\n");

                // first print the exception name
                failureReason.append(ex.getClass().getName());
                failureReason.append("\n");

                // then print the stack trace
                for (StackTraceElement e : elements) {
                    failureReason.append(e.toString());
                    failureReason.append("\n");

                    // limit the stack trace to roughly 1792 chars
                    if (failureReason.length() > 1792) {
                        break;
                    }
                }

                final String reason = failureReason.toString();

                // send the important information to the main game
                Bundle b = new Bundle();
                b.putString(DragonsDroidStandaloneWebViewMessengerService.JAVA_CRASH_DATA_KEY, reason);
                Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_JAVA_CRASH_DATA, 0, 0);
                msg.setData(b);
                msg.replyTo = mMessenger;
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception attempting to send crash data to main game activity : " + e);
                }
            } catch (Throwable throwable) {
                // Proceed to kill the activity below!
            }

            // Detach and destroy the webview before finishing the activity, on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    cleanupAndCloseWebView(true);
                    finish();
                }
            });
            // Then the platform's handler ends the process, whose crashed thread may be the UI one.
            if (sDefaultHandler != null) {
                sDefaultHandler.uncaughtException(thread, ex);
            }
        }
    };

    // Binding
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established; the service is reached through a Messenger
            // wrapping the raw IBinder.
            mService = new Messenger(service);
            mBound = true;
            // Sent on every connection, including the one made by each onStart bind.
            pingDragon();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Carries no data; like every outgoing message it is sent only while bound.
     */
    private void pingDragon()
    {
        Message replyMessage = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_PING_DRAGON, 0, 0);
        sendMessageToMainActivity(replyMessage);
    }

    // Setup

    private void setupWindow()
    {
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPrimaryContainer = new FrameLayout(this) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
            }
        };
        setContentView(mPrimaryContainer);

        // Set the fullscreen flag
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int screenOrientation = getWindowManager().getDefaultDisplay().getRotation();

        // Transparent, matching the zero-alpha background given to the WebView in setupWebview.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (screenOrientation == 0 || screenOrientation == 8) {
            setRequestedOrientation(screenOrientation);
        }
    }

    private void setIgnoredSchemes()
    {
        // Only the first intent carrying the array sets it; a later intent with a different list
        // is ignored while the process lives.
        if (sIgnoredSchemes == null && mIntentExtras != null) {
            sIgnoredSchemes = mIntentExtras.getStringArray(NON_DEEPLINK_SCHEMES_KEY);
        }
    }

    private void setupWebview() {

        setIgnoredSchemes();
        String url = mIntentExtras.getString(URL_KEY);

        // A new URL always gets a fresh WebView, destroying any left by an earlier instance;
        // without a URL an existing WebView keeps its page and state.
        if (url != null) {
            if (sWebView != null) {
                sWebView.destroy();
                sWebView = null;
            }
        }

        if (sWebView == null) {
            // Created with this activity as context even though later instances may reuse it.
            sWebView = new WebView(this);
            sWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // No cache, so every load and retry fetches from the network.
            sWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            sWebView.getSettings().setJavaScriptEnabled(true);
            sWebView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }

        // The clients are set again on a reused WebView, so its callbacks reach this activity
        // rather than the one that made it. The settings below hold for either.
        sWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // The progress label exists only when a URL was loaded.
                if (mProgressLabel != null) {
                    String progress = Integer.toString(newProgress) + "%";
                    mProgressLabel.setText(progress);
                }
            }
        });

        sWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Prefixes are compared against the lowercased URL, so they must be lowercase to
                // match; e.g. a URL beginning HTTP matches a prefix http.
                String lowerCaseUrl = url.toLowerCase();
                // Returning false lets the WebView load matching URLs itself; anything else is
                // handed to the game as a deep link and not loaded here.
                for (int i=0; i<sIgnoredSchemes.length; ++i) {
                    if (lowerCaseUrl.startsWith(sIgnoredSchemes[i])) {
                        return false;
                    }
                }
                // Sent through the newest instance's messenger, and dropped if that instance is
                // not bound.
                sCurrentActivity.handleAppDeepLink(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also called for each later navigation, so the debug timing covers only the
                // latest page start.
                mStartLoadingTime = System.currentTimeMillis();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Update the views on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Show button only when the page has finished loading
                        if (mCloseButton != null) {
                            mCloseButton.setVisibility(View.VISIBLE);
                        }

                        if (mSpinner != null) {
                            // The spinner and its rotation are created together, so a non-null
                            // spinner means a rotation exists.
                            mSpinnerRotation.cancel();
                            mSpinner.clearAnimation();
                            mSpinner.setVisibility(View.GONE);
                        }

                        if (mProgressLabel != null) {
                            mProgressLabel.setVisibility(View.GONE);
                        }

                        // Show page loading time in debug builds
                        if (mDevBuild) {
                            // Example: a start at 10000 ms and a finish at 12350 ms shows 2.35s.
                            mAlertDialog.setMessage("Page loading time: " + (float)(System.currentTimeMillis() - mStartLoadingTime) / 1000.0f + "s");
                            mAlertDialog.show();
                        }

                        // Restarting re-reads the WebView's measured width for the tap position; a
                        // loop started before layout holds a width of 0.
                        startSimulatingTapping();
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // A load error stops simulated taps and retries the failing URL, within the retry
                // limit.
                mSimulateTapping = false;
                reloadUrl(failingUrl);
            }
        });
        if (Build.VERSION.SDK_INT >= 11) {
            // Hardware layers exist from API 11.
            sWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            // Static and process-wide, so the latest instance's debug flag applies to every
            // WebView.
            WebView.setWebContentsDebuggingEnabled(mDevBuild);
        }
        sWebView.getSettings().setDomStorageEnabled(true);
        sWebView.getSettings().setDatabaseEnabled(true);

        if (Build.VERSION.SDK_INT < 19) {
            // The database path is set only below API 19.
            sWebView.getSettings().setDatabasePath("/data/data/" + sWebView.getContext().getPackageName() + "/databases/");
        }

        boolean showSpinner = false;
        // Only a URL starts a load, so only then do the spinner, progress label and hidden close
        // button appear.
        if (url != null) {
            showSpinner = true;
            loadUrl(url);
        }

        String js = mIntentExtras.getString(JS_KEY);
        // Evaluated right away, not after onPageFinished.
        if (js != null) {
            evaluateJavascriptString(js);
        }

        // With no load pending the taps start now; otherwise onPageFinished starts them.
        if (!showSpinner) {
            startSimulatingTapping();
        }
        mShowSpinner = showSpinner;

        // A fresh container per instance; addView needs the WebView to have no parent, which
        // onStop of an earlier instance arranges by removing it.
        mWebViewContainer = new FrameLayout(this);
        mWebViewContainer.addView(sWebView);
        mPrimaryContainer.addView(mWebViewContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Used only in debug builds to show the load time; OK hides it rather than dismissing
            // it, so onPageFinished can show it again.
            mAlertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).create();
        } else {
            mAlertDialog = new AlertDialog.Builder(this).create();
        }
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.hide();
            }
        });
    }

    /**
     * Each fresh load resets the retry budget and marks the WebView not clickable.
     */
    private void loadUrl(String url) {
        sWebView.loadUrl(url, mHttpHeaders);
        mLoadUrlRetryTimes = 0;
        sWebView.setClickable(false);
    }


    private void reloadUrl(String url)
    {
        // Try to reload url at most 3 times
        if (mLoadUrlRetryTimes < MAX_LOAD_URL_RETRY_TIMES) {
            // Example: errors on the first load and on retries one and two trigger three reloads;
            // the count then reads 3 and a fourth error is ignored.
            sWebView.loadUrl(url, mHttpHeaders);
            ++mLoadUrlRetryTimes;
        }
    }

    /**
     * Called before each restart and from onStop, so at most one tick chain is pending at a time.
     */
    private void cleanupTappingSimulator()
    {
        if (mSimulateTappingHandler != null && mSimulateTappingRunnable != null) {
            mSimulateTappingHandler.removeCallbacks(mSimulateTappingRunnable);
        }
        mSimulateTappingHandler = null;
        mSimulateTappingRunnable = null;
    }

    private void startSimulatingTapping() {
        mWebViewWidth = sWebView.getMeasuredWidth();
        this.cleanupTappingSimulator();
        // Handler() binds to the calling thread's looper; the callers here run on the main thread.
        mSimulateTappingHandler = new Handler();
        mSimulateTappingRunnable = new Runnable() {
            @Override
            public void run() {
                // Send the simulated touch event on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        long currentTimestamp = System.currentTimeMillis();
                        if (mSimulateTapping && mWebViewContainer != null && currentTimestamp - mLastTouchEventTimestamp > USER_INACTIVE_TIME) {
                            MotionEvent event;
                            // A single ACTION_DOWN with no matching up, at the top-right edge, x =
                            // width - 1 and y = 0; e.g. a width of 1080 taps x 1079.
                            event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, mWebViewWidth - 1, 0, 0);
                            mWebViewContainer.dispatchTouchEvent(event);
                        }
                        // Reposts itself each tick, so the chain runs every TAPPING_INTERVAL until
                        // cleanupTappingSimulator removes it.
                        mSimulateTappingHandler.postDelayed(mSimulateTappingRunnable, TAPPING_INTERVAL);
                    }
                });
            }
        };
        // The first tick runs now, synchronously on this thread.
        mSimulateTappingRunnable.run();
    }
    private void setupCloseButton() {

        // Scaled without filtering and truncated to whole pixels; e.g. a 64x64 bitmap at uiScale
        // 1.5 becomes 96x96.
        if (sCloseButtonImage == null) {
            Bitmap closeButtonImage = mIntentExtras.getParcelable(CLOSE_BUTTON_IMAGE_KEY);
            int closeImageWidth = (int)(closeButtonImage.getWidth() * mUIScale);
            int closeImageHeight = (int)(closeButtonImage.getHeight() * mUIScale);
            sCloseButtonImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(closeButtonImage, closeImageWidth, closeImageHeight, false));
        }

        if (sCloseButtonImage != null) {
            // Add the button to the parent container, which is the screen container
            mCloseButton = new ImageButton(this);
            FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                                      FrameLayout.LayoutParams.WRAP_CONTENT);
            // Top-right, drawn over the page because it is added after the web container.
            closeButtonParams.gravity = Gravity.RIGHT;
            mCloseButton.setBackgroundDrawable(sCloseButtonImage);
            mCloseButton.setLayoutParams(closeButtonParams);
            mCloseButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Detach and destroy the webview before closing
                        cleanupAndCloseWebView(true);
                    }
                });
            // Invisible rather than gone; onPageFinished makes it visible when loading ends.
            if (mShowSpinner) {
                mCloseButton.setVisibility(View.INVISIBLE);
            }
            mPrimaryContainer.addView(mCloseButton);
        }
    }

    private void hideCloseButton() {
        // runOnUiThread runs the change at once when already on the UI thread, otherwise it posts
        // it.
        runOnUiThread(new Runnable() {
            public void run() {
                mCloseButton.setVisibility(View.INVISIBLE);
            }
        });
    }
    private void showCloseButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                mCloseButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupSpinner() {
        if (mShowSpinner) {
            if (sSpinnerImage == null) {
                Bitmap spinnerImage = mIntentExtras.getParcelable(SPINNER_IMAGE_KEY);
                // Twice the UI scale; e.g. a 32x32 bitmap at uiScale 1.5 becomes 96x96.
                int spinnerImageWidth = (int)(spinnerImage.getWidth() * mUIScale * 2);
                int spinnerImageHeight = (int)(spinnerImage.getHeight() * mUIScale * 2);
                sSpinnerImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(spinnerImage, spinnerImageWidth, spinnerImageHeight, false));
            }

            if (sSpinnerImage != null) {
                // Add the spinner image to the center of the parent container, which is the screen container
                mSpinner = new ImageView(this);
                FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                                      FrameLayout.LayoutParams.WRAP_CONTENT);
                spinnerParams.gravity = Gravity.CENTER;
                mSpinner.setImageDrawable(sSpinnerImage);
                mSpinner.setLayoutParams(spinnerParams);
                mSpinner.setVisibility(View.VISIBLE);
                mSpinnerRotation = new RotateAnimation(0.0f, 359.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                                       0.5f);
                mSpinnerRotation.setInterpolator(new LinearInterpolator());
                mSpinnerRotation.setRepeatCount(Animation.INFINITE);
                // One turn every 1200 ms, repeating until onPageFinished cancels it.
                mSpinnerRotation.setDuration(1200);
                mSpinner.startAnimation(mSpinnerRotation);

                // Added after the web container so it draws above the page.
                mPrimaryContainer.addView(mSpinner);
            }
        }
    }

    private void setUpProgressLabel()
    {
        if (mShowSpinner) {
            mProgressLabel = new TextView(this);
            FrameLayout.LayoutParams progressLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                                      FrameLayout.LayoutParams.WRAP_CONTENT);
            progressLabelParams.gravity = Gravity.CENTER;
            mProgressLabel.setLayoutParams(progressLabelParams);

            mProgressLabel.setText("0%");
            mProgressLabel.setTypeface(null, Typeface.BOLD);
            mProgressLabel.setVisibility(View.VISIBLE);

            // Centered like the spinner, so the percentage draws inside it; onProgressChanged
            // updates it and onPageFinished hides it.
            mPrimaryContainer.addView(mProgressLabel);
        }
    }

    private void setupOrientationListener() {
        // Bit flags: 1 = portrait, 2 = reverse portrait, 4 = landscape, 8 = reverse landscape
        mSupportedOrientations = 12;
        mOrientationListener = new DrarovexOrientationEventListener(getApplication()) {
            private int mLastAngle = -2;
            private long lastEvent = -1;
            private int currentOrientation = 0;
            @Override
            public void onOrientationChangedWithCompatibilityAdjustments(int orientation) {
                long thisEvent = System.currentTimeMillis();

                // A reading is ignored if it equals the last accepted angle or comes within 400 ms
                // of it, which damps flapping near a boundary.
                if ((orientation != this.mLastAngle) && ((thisEvent - this.lastEvent) > 400)) {
                    this.lastEvent = thisEvent;
                    this.mLastAngle = orientation;

                    // Normalize the angle into the 0..360 range
                    if (orientation < 0) orientation = orientation + 360;
                    if (orientation > 360) orientation = orientation - 360;

                    int lastOrientation = this.currentOrientation;

                    // Example: 90 degrees falls in 45 to 135 and, with bit 8 set, selects 4
                    // (reverse landscape); 270 selects 3 (landscape); 10 or 180 change nothing
                    // because bits 1 and 2 are clear.
                    if ((315 > orientation) && (orientation > 45)) {
                        if ((45 < orientation) && (orientation < 135)) {
                            if ((mSupportedOrientations & 8) != 0) {
                                this.currentOrientation = 4;
                            }
                        } else if ((135 <= orientation) && (orientation <= 225)) {
                            if ((mSupportedOrientations & 2) != 0) {
                                this.currentOrientation = 2;
                            }
                        } else if ((225 < orientation) && (orientation < 315)) {
                            if ((mSupportedOrientations & 4) != 0) {
                                this.currentOrientation = 3;
                            }
                        }
                    } else if ((mSupportedOrientations & 1) != 0) {
                        this.currentOrientation = 1;
                    }

                    // Only an actual change requests a new orientation.
                    if (lastOrientation != this.currentOrientation) {
                        updateOrientation(currentOrientation);
                    }
                }
            }
        };
        mOrientationListener.enable();
    }

    // 1 = portrait, 2 = reverse portrait, 3 = landscape, 4 = reverse landscape
    private void updateOrientation(int orientation) {
        switch (orientation) {
        case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 2:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;
        case 3:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case 4:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        }
    }

    // Close
    private void cleanupAndCloseWebView(boolean destroyWebView) {
        // Runs once until onStart clears mClosing again.
        if (!mClosing) {
            mWebViewContainer.removeView(sWebView);
            // After a stop and start, the WebView may already have been destroyed by an earlier close.
            if (destroyWebView && sWebView != null) {
                sWebView.destroy();
                sWebView = null;
            }
            mClosing = true;

            // Send deeplink after the WebView is closed
            handleAppDeepLink(mCloseWebViewDeeplink);
        }
    }

    // Utility

    private void handleAppDeepLink(String url) {
        // The URL may be null; the message goes out only while bound.
        Bundle b = new Bundle();
        b.putString(URL_KEY, url);
        Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_DEEPLINK, 0, 0);
        msg.setData(b);
        sendMessageToMainActivity(msg);
    }

    /**
     * Runs on the main thread, so it touches views directly; an unknown message code throws from
     * the main thread.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DragonsDroidStandaloneWebViewMessengerService.MSG_OPEN_URL:
            {
                Bundle bundle = msg.getData();
                String openUrl = bundle.getString(URL_KEY);
                // Loads directly, without resetting the retry count that reloadUrl uses.
                sWebView.loadUrl(openUrl, mHttpHeaders);
            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_EVAL_JS:
            {
                Bundle bundle = msg.getData();
                int arrayId = bundle.getInt(DragonsDroidStandaloneWebViewMessengerService.JS_ARRAY_ID);
                int totalChunks = bundle.getInt(DragonsDroidStandaloneWebViewMessengerService.JS_TOTAL_COUNT);
                int currentChunkId = bundle.getInt(DragonsDroidStandaloneWebViewMessengerService.JS_CURRENT_INDEX);
                String js = bundle.getString(JS_KEY);
                receiveJavascriptString(arrayId, totalChunks, currentChunkId, js);
            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_CLOSE_WEBVIEW:
            {
                // Finishes without destroying the static WebView or sending the close deep link;
                // onStop then detaches it.
                finish();
            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_JOIN_BATTLE:
            {
                // Get msg and other attributes from bundle
                Bundle b = msg.getData();
                String joinBattleMsg = b.getString(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_MSG_KEY);
                boolean defend = b.getBoolean(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_DEFEND_KEY);

                showJoinBattleNotif(joinBattleMsg, defend);

            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_JOIN_BATTLE:
            {
                hideJoinBattleNotif();
            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_CLOSE_BUTTON:
            {
                hideCloseButton();
            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_CLOSE_BUTTON:
            {
                showCloseButton();
            } break;
            case DragonsDroidStandaloneWebViewMessengerService.MSG_GAME_CRASH:
            {
                // Posted on the main thread; the activity finishes five seconds later even if it
                // has already closed the web view.
                Handler finishHandler = new Handler();
                // The game has crashed, so the webview closes too, after a delay.
                finishHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 5000); // finish after a 5 second delay
            } break;
            default:
            {
                throw new RuntimeException();
            }
            }
        }
    }

    /**
     * Example: chunks 0, 1 and 2 arriving in order request indices 1 and 2, then the last one
     * assembles and runs the script. If chunk 1 is lost, the check at chunk 2 finds slot 1 empty
     * and requests it; when it arrives it requests 2 again, and the repeated last chunk completes
     * the script.
     */
    private void receiveJavascriptString(int arrayId, int totalChunks, int currentIndex, String js) {
        if (totalChunks == 1) {
            // The entire js string is contained, so just execute it.
            evaluateJavascriptString(js);
        } else {
            // An array needs to be made and received chunks added at the specified index to eventually execute
            String[] jsArray;
            // The default request is the slot after this one; the last-chunk check may lower it to
            // the first gap.
            int nextIndex = currentIndex + 1;

            if (mJavascriptCodeTable.containsKey(arrayId)) {
                // Array containing js chunks already exists, so just add this chunk at currentIndex
                jsArray = mJavascriptCodeTable.get(arrayId);
            } else {
                // The array has not been created yet
                // Create an array of strings with length equal to the number of chunks, fill with nulls
                jsArray = new String[totalChunks];
                for (int i=0; i<totalChunks; ++i) {
                    jsArray[i] = null;
                }
                mJavascriptCodeTable.put(arrayId, jsArray);
            }

            // Add chunk
            jsArray[currentIndex] = js;

            // If that was the last chunk, check if we're missing any other chunks, otherwise nextIndex is just +1 currentIndex
            if (currentIndex == totalChunks - 1) {
                boolean allChunksReceived = true;
                for (int i = 0; i < totalChunks; ++i) {
                    if (jsArray[i] == null) {
                        // missing chunk, set nextIndex
                        nextIndex = i;
                        allChunksReceived = false;
                        break;
                    }
                }

                if (allChunksReceived) {
                    // You've received all chunks
                    StringBuilder jsString = new StringBuilder();
                    for (int i = 0; i < totalChunks; ++i) {
                        jsString.append(jsArray[i]);
                    }

                    // Execute and remove all data from tables
                    evaluateJavascriptString(jsString.toString());
                    // Removed before notifying, so a later transfer with the same id starts from
                    // an empty array.
                    mJavascriptCodeTable.remove(arrayId);
                    finishedReceivingJsCode(arrayId);
                } else {
                    requestNextJsCodeSegment(arrayId, nextIndex);
                }
            } else {
                requestNextJsCodeSegment(arrayId, nextIndex);
            }
        }
    }

    /**
     * Asks the game to send the chunk at nextIndex of this array.
     */
    private void requestNextJsCodeSegment(int arrayId, int nextIndex) {
        Bundle b = new Bundle();
        b.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_ARRAY_ID, arrayId);
        b.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_NEXT_INDEX, nextIndex);
        Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_CONTINUE_HUGE_JS, 0, 0);
        msg.setData(b);
        sendMessageToMainActivity(msg);
    }

    /**
     * Tells the game the whole script arrived and was evaluated.
     */
    private void finishedReceivingJsCode(int arrayId) {
        Bundle b = new Bundle();
        b.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_ARRAY_ID, arrayId);
        Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_FINISHED_HUGE_JS, 0, 0);
        msg.setData(b);
        sendMessageToMainActivity(msg);
    }

    private void evaluateJavascriptString(String js) {
        // Empty scripts are skipped, and nothing runs once the WebView has been destroyed.
        if (sWebView != null && js.length() > 0) {
            if (Build.VERSION.SDK_INT < 19) {
                // The script is quoted into a JS string literal, so quotes, backslashes and
                // newlines in it stay part of the script.
                final String jsWrapped = "javascript:eval(" + JSONObject.quote(js) + ")";
                // Example: the script alert("a") becomes javascript:eval("alert(\"a\")").
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Evaluate the js string on the UI thread
                        sWebView.loadUrl(jsWrapped);
                    }
                });

            } else {
                // with API level >= 19 this is much easier
                sWebView.evaluateJavascript(js, null);
            }
        }
    }

    private void setupJoinBattleNotif() {
        // The join button uses the full uiScale; the attack icon uses half of it and the defend
        // icon three quarters.
        if (sJoinBattleButtonImage == null) {
            Bitmap btnImage = mIntentExtras.getParcelable(JOIN_BATTLE_IMAGE_KEY);
            int btnImageWidth = (int)(btnImage.getWidth() * mUIScale);
            int btnImageHeight = (int)(btnImage.getHeight() * mUIScale);
            sJoinBattleButtonImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(btnImage, btnImageWidth, btnImageHeight, false));
        }
        if (sIconAttackImage == null) {
            float scale = 0.5f;
            Bitmap icon = mIntentExtras.getParcelable(ATTACK_ICON_KEY);
            // Example: a 40x40 attack icon at uiScale 2 stays 40x40, while a 40x40 defend icon
            // becomes 60x60.
            int imageWidth = (int)(icon.getWidth() * (mUIScale * scale));
            int imageHeight = (int)(icon.getHeight() * (mUIScale * scale));
            sIconAttackImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(icon, imageWidth, imageHeight, false));
        }
        if (sIconDefendImage == null) {
            float scale = 0.75f;
            Bitmap icon = mIntentExtras.getParcelable(DEFEND_ICON_KEY);
            int imageWidth = (int)(icon.getWidth() * (mUIScale * scale));
            int imageHeight = (int)(icon.getHeight() * (mUIScale * scale));
            sIconDefendImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(icon, imageWidth, imageHeight, false));
        }

        // Container for notification
        mNotifContainer = new FrameLayout(this);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        mNotifContainer.setLayoutParams(containerParams);
        mPrimaryContainer.addView(mNotifContainer);

        // Join button
        ImageButton joinButton = new ImageButton(this);
        FrameLayout.LayoutParams joinButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        joinButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        joinButton.setBackgroundDrawable(sJoinBattleButtonImage);
        joinButton.setLayoutParams(joinButtonParams);
        joinButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Messaging back to activity to open the deeplink
                    handleAppDeepLink(mJoinBattleNotifDeeplink);
                }
            });

        mNotifContainer.addView(joinButton);

        // Icons
        mIconAttack = new ImageView(this);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        mIconAttack.setImageDrawable(sIconAttackImage);
        mIconAttack.setLayoutParams(iconParams);
        mNotifContainer.addView(mIconAttack);

        mIconDefend = new ImageView(this);
        FrameLayout.LayoutParams iconParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iconParams2.gravity = Gravity.CENTER_VERTICAL;
        mIconDefend.setImageDrawable(sIconDefendImage);
        mIconDefend.setLayoutParams(iconParams2);
        mNotifContainer.addView(mIconDefend);

        // Text
        mJoinBattleMsg = new TextView(this);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        float widthDefend = ((BitmapDrawable)sIconDefendImage).getBitmap().getWidth();
        float widthAttack = ((BitmapDrawable)sIconAttackImage).getBitmap().getWidth();
        // The text starts right of the wider icon; e.g. icons 40 and 60 px wide give a 60 px
        // margin, whichever icon is shown.
        textParams.leftMargin = (int)Math.max(widthDefend, widthAttack);
        mJoinBattleMsg.setLayoutParams(textParams);
        // The text is 45% of the join button's height, so one line fits on the button.
        float textSize = ((BitmapDrawable)sJoinBattleButtonImage).getBitmap().getHeight() * 0.45f;
        mJoinBattleMsg.setTextColor(Color.WHITE);
        // Pixel units match the bitmap's pixel height; e.g. an 80 px tall button gives 36 px text.
        mJoinBattleMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mJoinBattleMsg.setMaxLines(1);
        mJoinBattleMsg.setText("");
        mJoinBattleMsg.setGravity(Gravity.CENTER_VERTICAL);
        mNotifContainer.addView(mJoinBattleMsg);

        // Hidden until MSG_SHOW_JOIN_BATTLE arrives.
        mNotifContainer.setVisibility(View.GONE);
    }

    /**
     * Only one icon shows: the defend icon when defend is true, the attack icon otherwise.
     */
    private void showJoinBattleNotif(final String msg, final boolean defend) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mNotifContainer != null) {
                    mJoinBattleMsg.setText(msg);
                    mIconDefend.setVisibility((defend ? View.VISIBLE : View.GONE));
                    mIconAttack.setVisibility((defend ? View.GONE : View.VISIBLE));
                    mNotifContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideJoinBattleNotif() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mNotifContainer != null) {
                    mNotifContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Messages are dropped without notice while not bound; a RemoteException becomes an unchecked
     * exception, which reaches the uncaught-exception handler installed in onCreate.
     */
    private void sendMessageToMainActivity(Message msg) {
        if (mBound) {
            try {
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

    }
}
