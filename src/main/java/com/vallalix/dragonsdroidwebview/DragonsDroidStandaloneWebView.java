/*
 * Drives a webview that runs as a separate activity and talks to it through Android Messengers.
 * show() starts DragonsDroidWebViewProcessActivity with settings, deep links and bitmaps packed
 * into the intent. Once the webview sends any message to
 * DragonsDroidStandaloneWebViewMessengerService, that service's handler passes the reply messenger
 * to setWebViewMessenger, and later commands are sent through that messenger. The static messenger
 * doubles as the open flag and is cleared by hide() or by a failed send. JavaScript goes out in
 * segments of at most 100 KB: the first is sent at once, and each later one only when the service
 * relays a continue request naming its index.
 */
package com.vallalix.dragonsdroidwebview;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.drarovex.Lifecycle;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ImageUtils;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DragonsDroidStandaloneWebView {
    // File names for various UI elements displayed by this webview
    private static final String CLOSE_BUTTON_FILE_NAME = "btn_close_01.png";
    private static final String SPINNER_FILE_NAME = "spinner1.png";
    private static final String JOIN_BATTLE_BUTTON_FILE_NAME = "btn_34.png";
    private static final String ATTACK_ICON_FILE_NAME = "icon_attack_flat.png";
    private static final String DEFEND_ICON_FILE_NAME = "icon_defend_02.png";

    // 100 KB code segments.
    private static final int JS_CODE_SEG_MAX_LEN = 100*1024;

    // Message code that makes the webview activity crash on purpose
    private static final int MSG_TRIGGER_CRASH = -1337;

    private static String TAG = "DragonsDroidStandaloneWebView";
    /**
     * Set from the replyTo of each message the service receives; a non-null value is what
     * isWebViewOpen() reports as open, and hide() or a failed send sets it back to null.
     */
    private static Messenger sWebViewMessenger;

    // The most recently created instance.
    private static DragonsDroidStandaloneWebView sDragonsDroidStandaloneWebView;

    // Pending url and language for the webview
    private String mUrlString = null;
    /**
     * Added to the launch bundle only when non-null, so an unset language adds no key at all.
     */
    private String mLanguage = null;

    // Deeplinks and uri scheme
    private static String sCloseWebViewDeeplink;
    private static String sJoinBattleDeeplink;
    /**
     * A set, so adding the same scheme twice leaves one entry; it is turned into a string array
     * when the activity is started.
     */
    private HashSet<String> mNonDeeplinkSchemes = new HashSet<String>();

    // JS code segments
    private AtomicInteger mJsArrayId = new AtomicInteger();
    /**
     * Maps an id from mJsArrayId to the segment array of one script; only scripts of two or more
     * segments are stored, and an entry stays until finishedSendingJsCode removes it.
     */
    private ConcurrentHashMap<Integer, String[]> mJavascriptCodeTable = new ConcurrentHashMap<Integer, String[]>();

    // Native UI related
    private float mUIScale = 1.0f;
    // Whether the webview should currently be shown.
    private boolean mShowWebview;

    // Toggle debugging webview.
    private boolean mDebuggingEnabled = false;

    public DragonsDroidStandaloneWebView() {
        // Each construction replaces the static instance, so getInstance() returns the newest one
        // and returns null before any exists; the service handler treats null as the game side
        // being gone and closes the webview.
        sDragonsDroidStandaloneWebView = this;
    }

    public static DragonsDroidStandaloneWebView getInstance() {
        return sDragonsDroidStandaloneWebView;
    }

    public static void setJoinBattleDeeplink(String joinBattleDeeplink) {
        DragonsDroidStandaloneWebView.sJoinBattleDeeplink = joinBattleDeeplink;
    }

    public static void setCloseWebViewDeeplink(String closeWebViewDeeplink) {
        DragonsDroidStandaloneWebView.sCloseWebViewDeeplink = closeWebViewDeeplink;
    }

    /**
     * The service calls this for MSG_DEEPLINK with the message's url string.
     */
    protected native void nativeHandleAppDeepLink(String deepLink);

    /**
     * Called by the service for MSG_JAVA_CRASH_DATA, forwarding the webview's crash text to
     * Lifecycle.
     */
    public void recordUncaughtException(String crashData) {
        Lifecycle.onUncaughtJavaException(crashData);
    }

    public void setWebViewMessenger(Messenger webViewMessenger) {
        DragonsDroidStandaloneWebView.sWebViewMessenger = webViewMessenger;

        // If the webview should not be shown, close it.
        if(!mShowWebview) {
            // The service calls this for every incoming message. If hide() ran before any
            // messenger was known, the close request could not be sent then, so the webview is
            // closed here on its first message.
            hide();
        }
    }

    public void enableDebugging() {
        mDebuggingEnabled = true;
    }

    public void triggerCrash() {
        // The target is null because the messenger carries the message; both int args are zero.
        Message msg = Message.obtain(null, MSG_TRIGGER_CRASH, 0, 0);

        if (mDebuggingEnabled) {
            Log.d(TAG, "About to crash webview with Message : " + msg);
        }

        // With no messenger yet, the send is dropped, so the crash request has no effect until the
        // webview has messaged the service.
        sendMessageToWebViewActivity(msg);
    }

    public boolean isWebViewOpen() {
        return (sWebViewMessenger != null);
    }

    /* Setup */
    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    public void setUIScale(float uiScale) {
        mUIScale = uiScale;
    }

    public void addNonDeeplinkScheme(String scheme) {
        mNonDeeplinkSchemes.add(scheme);
    }

    public void show() {
        // Set before loading so that setWebViewMessenger keeps the webview open once it reports
        // in.
        mShowWebview = true;

        if (mUrlString != null) {
            loadUrl(mUrlString);
            // The url is used once: a later show() with no new url starts the activity without
            // one, via loadCachedWebview.
            mUrlString = null;
        } else {
            loadCachedWebview();
        }
    }

    public void hide() {
        mShowWebview = false;

        if (sWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_CLOSE_WEBVIEW, 0, 0);
            sendMessageToWebViewActivity(msg);
            // Cleared after sending, so later commands are dropped and isWebViewOpen() reports
            // false until the webview messages the service again.
            sWebViewMessenger = null;
        }
    }

    public void hideCloseButton() {
        if (sWebViewMessenger != null) {
            sendMessageToWebViewActivity(Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_CLOSE_BUTTON, 0, 0));
        }
    }

    public void showCloseButton() {
        if (sWebViewMessenger != null) {
            sendMessageToWebViewActivity(Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_CLOSE_BUTTON, 0, 0));
        }
    }

    public void showJoinBattleNotification(String joinBattleMsg, boolean joinBattleDefend) {
        if (sWebViewMessenger != null) {
            Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_SHOW_JOIN_BATTLE, 0, 0);
            Bundle data = new Bundle();
            // With no messenger the notification is neither sent nor queued.
            data.putString(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_MSG_KEY, joinBattleMsg);
            data.putBoolean(DragonsDroidStandaloneWebViewMessengerService.JOIN_BATTLE_DEFEND_KEY, joinBattleDefend);
            msg.setData(data);
            sendMessageToWebViewActivity(msg);
        }
    }

    public void hideJoinBattleNotification() {
        if (sWebViewMessenger != null) {
            sendMessageToWebViewActivity(Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_HIDE_JOIN_BATTLE, 0, 0));
        }
    }

    /* Javascript code segmentation related */
    private void sendJsCodeSegment(int jsArrayId, int jsTotalCount, int jsCurrentIndex, String js) {
        Message msg = Message.obtain(null, DragonsDroidStandaloneWebViewMessengerService.MSG_EVAL_JS, 0, 0);

        Bundle data = new Bundle();
        data.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_ARRAY_ID, jsArrayId);
        // Every segment carries the array id and total count, so each message names its script and
        // how many segments to expect.
        data.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_TOTAL_COUNT, jsTotalCount);
        data.putInt(DragonsDroidStandaloneWebViewMessengerService.JS_CURRENT_INDEX, jsCurrentIndex);
        data.putString(DragonsDroidStandaloneWebViewMessengerService.JS_KEY, js);
        msg.setData(data);

        sendMessageToWebViewActivity(msg);
    }

    public void continueSendingJsCodeSegment(int jsArrayId, int jsNextIndex) {
        String[] jsCodeSegments = mJavascriptCodeTable.get(jsArrayId);
        // An unknown id or an index outside the stored array is logged and ignored. Unknown ids
        // include every single-segment script and any id already finished.
        if (jsCodeSegments == null || jsNextIndex < 0 || jsNextIndex >= jsCodeSegments.length) {
            Log.e(TAG, "No js code segment " + jsNextIndex + " for array id " + jsArrayId);
            return;
        }
        sendJsCodeSegment(jsArrayId, jsCodeSegments.length, jsNextIndex, jsCodeSegments[jsNextIndex]);
    }

    /**
     * The service calls this for MSG_FINISHED_HUGE_JS; removing an absent id does nothing.
     */
    public void finishedSendingJsCode(int jsArrayId) {
        // clear out stored code
        mJavascriptCodeTable.remove(jsArrayId);
    }

    /* Internal methods called on the same process */
    private void startWebViewActivity(String url, String js) {
        VerdeActivity activity = VerdeActivity.getActivity();
        // The intent is built and started on the UI thread. Fields such as mDebuggingEnabled and
        // mLanguage are read when the runnable runs, not when this method is called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VerdeActivity activity = VerdeActivity.getActivity();
                Intent newIntent = new Intent(activity, DragonsDroidWebViewProcessActivity.class);

                // Settings and images passed to the webview activity
                Bundle outBundle = new Bundle();
                outBundle.putBoolean("debuggingEnabled", mDebuggingEnabled);
                // Deep link values are added even when null.
                outBundle.putString("joinBattleNotifDeeplink", DragonsDroidStandaloneWebView.sJoinBattleDeeplink);
                outBundle.putString("closeWebViewDeeplink", DragonsDroidStandaloneWebView.sCloseWebViewDeeplink);

                if(mLanguage != null) {
                    outBundle.putString("language", mLanguage);
                }
                if(url != null) {
                    outBundle.putString("url", url);
                }
                if(js != null) {
                    outBundle.putString("js", js);
                }

                try {
                    // Each file is loaded through ImageUtils and cast to BitmapDrawable to get a
                    // bitmap the bundle can carry. Any failure in this block, including a drawable
                    // of another type, is logged and rethrown as a RuntimeException, so the
                    // activity is not started.
                    outBundle.putParcelable("closeImage", ((BitmapDrawable)ImageUtils.Drawable(DragonsDroidStandaloneWebView.CLOSE_BUTTON_FILE_NAME)).getBitmap());
                    outBundle.putParcelable("spinnerImage", ((BitmapDrawable)ImageUtils.Drawable(DragonsDroidStandaloneWebView.SPINNER_FILE_NAME)).getBitmap());
                    outBundle.putParcelable("joinBattleButtonImage", ((BitmapDrawable)ImageUtils.Drawable(DragonsDroidStandaloneWebView.JOIN_BATTLE_BUTTON_FILE_NAME)).getBitmap());
                    outBundle.putParcelable("iconAttack", ((BitmapDrawable)ImageUtils.Drawable(DragonsDroidStandaloneWebView.ATTACK_ICON_FILE_NAME)).getBitmap());
                    outBundle.putParcelable("iconDefend", ((BitmapDrawable)ImageUtils.Drawable(DragonsDroidStandaloneWebView.DEFEND_ICON_FILE_NAME)).getBitmap());
                    outBundle.putFloat("uiScale", mUIScale);
                    String[] nonDeeplinkSchemesArray = new String[mNonDeeplinkSchemes.size()];
                    // toArray fills the array presized to the set's size, so the bundle gets every
                    // scheme in the set's iteration order.
                    outBundle.putStringArray("nonDeeplinkSchemes", mNonDeeplinkSchemes.toArray(nonDeeplinkSchemesArray));
                } catch (Exception e) {
                    Log.e(TAG, "Could not load images for webview", e);
                    throw new RuntimeException();
                }

                newIntent.putExtras(outBundle);

                activity.startActivity(newIntent);
            }
        });
    }

    /**
     * With no messenger, the message is dropped silently. A failed send means the webview's
     * process has gone, so its messenger is cleared and the webview counts as closed.
     */
    private void sendMessageToWebViewActivity(Message msg) {
        if (sWebViewMessenger != null) {
            try {
                sWebViewMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                sWebViewMessenger = null;
            }
        }
    }

    private void loadUrl(String url) {
        startWebViewActivity(url, null);
    }

    private void loadCachedWebview() {
        startWebViewActivity(null, null);
    }

    public void evaluateJavaScript(String js) {
        // Break large js files into segments and send
        int strLen = js.length();
        int segmentLen = JS_CODE_SEG_MAX_LEN;
        // Ceiling division. With the 102400-character limit, a 250000-character script gives
        // (250000 + 102399) / 102400 = 3 segments: characters 0 to 102400, 102400 to 204800, and
        // the last 45200.
        int numSegments = (strLen + segmentLen - 1) / segmentLen;
        // getAndAdd returns the old value, so ids are handed out as 0, 1, 2 and so on, distinct
        // even across threads.
        int jsArrayId = mJsArrayId.getAndAdd(1);
        String[] jsSegmentArray = new String[numSegments];
        int startIndex = 0;
        for (int i = 0; i < numSegments; i++) {
            int endIndex;
            String jsSegment;
            // Every segment but the last has exactly segmentLen characters; the last takes
            // whatever remains.
            if (i < numSegments - 1) {
                endIndex = startIndex + segmentLen;
                jsSegment = js.substring(startIndex, endIndex);
            } else { // last segment
                endIndex = startIndex; // no more str left, send end index == start index
                jsSegment = js.substring(startIndex);
            }
            jsSegmentArray[i] = jsSegment;
            startIndex = endIndex;
        }

        // store segment array
        if (numSegments > 1) {
            // A single-segment script is sent whole below and never needs a continue request, so
            // it is not stored.
            mJavascriptCodeTable.put(jsArrayId, jsSegmentArray);
        }

        // start sending code segments
        sendJsCodeSegment(jsArrayId, numSegments, 0, jsSegmentArray[0]);
    }
}
