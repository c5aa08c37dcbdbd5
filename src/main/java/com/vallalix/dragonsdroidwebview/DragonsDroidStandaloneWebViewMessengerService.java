package com.vallalix.dragonsdroidwebview;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.drarovex.activity.VerdeActivity;

/**
 * Bound service through which the webview activity sends messages to the game. Replies go back
 * through each message's replyTo.
 */
public class DragonsDroidStandaloneWebViewMessengerService extends Service {
    // Message types between webview and Dragons Droid Activities
    static final int MSG_PING_DRAGON = 0;
    static final int MSG_DEEPLINK = 1;
    static final int MSG_OPEN_URL = 2;
    static final int MSG_EVAL_JS = 3;
    static final int MSG_CLOSE_WEBVIEW = 4;
    static final int MSG_SHOW_JOIN_BATTLE = 5;
    static final int MSG_HIDE_JOIN_BATTLE = 6;
    static final int MSG_HIDE_CLOSE_BUTTON = 7;
    static final int MSG_SHOW_CLOSE_BUTTON = 8;
    static final int MSG_CONTINUE_HUGE_JS = 9;
    static final int MSG_FINISHED_HUGE_JS = 10;
    static final int MSG_JAVA_CRASH_DATA = 11;
    static final int MSG_GAME_CRASH = 12;

    // Message data keys
    static final String URL_KEY = "url";
    static final String JS_KEY = "js";
    static final String JS_ARRAY_ID = "jsArrayId";
    static final String JS_CURRENT_INDEX = "jsCurrentIndex";
    static final String JS_NEXT_INDEX = "jsNextIndex";
    static final String JS_TOTAL_COUNT = "jsTotalCount";
    static final String JAVA_CRASH_DATA_KEY = "javaCrashData";
    static final String JOIN_BATTLE_MSG_KEY = "joinBattleMsg";
    static final String JOIN_BATTLE_DEFEND_KEY = "joinBattleDefend";

    /**
     * Handler of incoming messages from clients.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The instance is read before the null check. A null message still reaches
            // messageIsNull, which always throws.
            DragonsDroidStandaloneWebView dragonsDroidStandaloneWebView = DragonsDroidStandaloneWebView.getInstance();

            if(msg == null) {
                messageIsNull();
            }

            // Without the game activity and webview instance, tell the webview the game
            // crashed and throw. With only the instance missing, just close the webview.
            if (dragonsDroidStandaloneWebView == null &&
            		VerdeActivity.getActivity() == null) {
                String errMsg = "Main game activity was killed while user was " +
                        "in event web view. This is probably due to running out of memory.";
                // This line is only reached with a non-null message, because a null message has
                // already thrown in messageIsNull.
                closeWebviewAndThrowException(msg.replyTo, errMsg);
            } else if(dragonsDroidStandaloneWebView == null) {
            	    Message closeWebViewMsg = Message.obtain(null, MSG_CLOSE_WEBVIEW, 0, 0);
            	    sendMessage(msg.replyTo, closeWebViewMsg);
            	    return;
            	}

            // Since dragonsDroidStandaloneWebView is not null, we proceed here.
            processMessage(msg, dragonsDroidStandaloneWebView);
        }

        /**
         * Throw a runtime exception for a null message.
         */
        private void messageIsNull() {
            closeWebviewAndThrowException(null, "Message is null.");
        }

        /**
         * Tell the webview that the game crashed and
         * throw a runtime exception with the provided error message.
         *
         * @param replyTo is the messenger that was used to send the message to the main game.
         * @param errMsg is the error message that will be included in the exception that will be thrown.
         */
        private void closeWebviewAndThrowException(Messenger replyTo, String errMsg) {
            // A null replyTo skips the notice, but the exception is still thrown.
            if (replyTo != null) {
                sendMessage(replyTo, Message.obtain(null, MSG_GAME_CRASH, 0, 0));
            }
            throw new RuntimeException(errMsg);
        }

        private void processMessage(Message msg, DragonsDroidStandaloneWebView dragonsDroidStandaloneWebView) {
            // This runs for every message, including pings, so each message refreshes the game's
            // reply target. It can also close the webview if hide() was called earlier.
            dragonsDroidStandaloneWebView.setWebViewMessenger(msg.replyTo);
            Bundle data = msg.getData();

            switch (msg.what) {
                case MSG_PING_DRAGON:
                    break;
                case MSG_DEEPLINK:
                    dragonsDroidStandaloneWebView.nativeHandleAppDeepLink(data.getString(URL_KEY));
                    break;
                case MSG_FINISHED_HUGE_JS:
                    dragonsDroidStandaloneWebView.finishedSendingJsCode(data.getInt(JS_ARRAY_ID));
                    break;
                case MSG_CONTINUE_HUGE_JS:
                    dragonsDroidStandaloneWebView.continueSendingJsCodeSegment(data.getInt(JS_ARRAY_ID), data.getInt(JS_NEXT_INDEX));
                    break;
                case MSG_JAVA_CRASH_DATA:
                    dragonsDroidStandaloneWebView.recordUncaughtException(data.getString(JAVA_CRASH_DATA_KEY));
                    break;
                default:
                    // Codes that only the game sends, such as MSG_EVAL_JS, are not expected back
                    // and throw here.
                    throw new RuntimeException("Received unexpected message from web view activity.");
            }
        }

        /**
         * Send failures here are only printed, unlike the game-side sender, which then counts the
         * webview as closed.
         */
        private void sendMessage(Messenger msgr, Message msg) {
            if (msgr != null) {
                try {
                    msgr.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
