/*
 * Static wrapper around the MobileAppTracker SDK. Each public method hands its work to
 * ThreadUtils.runOnUiThread, logs the call, and catches and logs any exception, so none reach the
 * caller. initializeWithMATAdvertiserId has to run first: it creates the shared tracker and stores
 * the activity that resume later uses. Every other method calls that tracker, which stays null
 * until setup succeeds, so earlier calls only produce a logged NullPointerException.
 */
package com.drarovex.mat;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.drarovex.utils.ThreadUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class MobileAppTrackerShim 
{
  private static final String TAG = "MobileAppTrackerShim";
  /**
   * Shared by all methods; null until initialization succeeds, and an exception from a call made
   * before then is caught and logged by that method.
   */
  public static MobileAppTracker mobileAppTracker;
  /**
   * Used only by resume, which passes it to setReferralSources.
   */
  private static Activity mActivity;

  public static void initializeWithMATAdvertiserId(final String advertiserId, final String conversionKey, final boolean existingUsers, final Activity activity)
  {
    // Stored at once on the calling thread, before the tracker setup runs and whether or not that
    // setup succeeds.
    mActivity = activity;
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try 
        {
          Log.d(TAG ,"initializeWithMATAdvertiserId:" + advertiserId + " existing:" + existingUsers);
          // If init or getInstance throws, mobileAppTracker keeps its previous value and the rest
          // of setup is skipped.
          MobileAppTracker.init(activity.getApplicationContext(), advertiserId, conversionKey);
          mobileAppTracker = MobileAppTracker.getInstance();
        } 
        catch (Exception e)  
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
          // Without a tracker there is nothing to set up below.
          return;
        }

        // The existing-user flag is set only when true; false leaves the SDK's own default.
        if (existingUsers)
        {
          mobileAppTracker.setExistingUser(true);
        }
        // Reading the advertising ID blocks and must not run on the UI thread, so it runs on a new
        // thread; other calls may therefore use the tracker before the ID is set.
        new Thread(new Runnable() {

          @Override
          public void run() {
            try {
              AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
              mobileAppTracker.setGoogleAdvertisingId(info.getId(), info.isLimitAdTrackingEnabled());
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
              // If the advertising ID cannot be read, including a NullPointerException from a
              // missing result, the device's ANDROID_ID is sent instead.
              mobileAppTracker.setAndroidId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
          }
        }).start();
      }
    });
  }

  public static void measureSession()
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"measureSession");
          // The same session call that resume makes, without refreshing referral sources first.
          mobileAppTracker.measureSession();
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }

  public static void measureAction(final String eventIdOrName)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"measureAction:" + eventIdOrName);
          // Name-only form, with no revenue, currency or reference ID.
          mobileAppTracker.measureAction(eventIdOrName);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }

  public static void measureAction(final String eventIdOrName, final float revenueAmount, final String currencyCode)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"measureAction:" + eventIdOrName + " revenue:" + revenueAmount + " currencyCode:" + currencyCode);
          // Revenue and currency code pass through unchanged; no check is made that the code is
          // valid or the amount positive.
          mobileAppTracker.measureAction(eventIdOrName, revenueAmount, currencyCode);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }

  public static void measureAction(final String eventIdOrName, final String refId, final float revenueAmount, final String currencyCode)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"measureAction:" + eventIdOrName + " refId:" + refId + " revenue:" + revenueAmount + " currencyCode:" + currencyCode);
          // refId goes last in the SDK call, after the currency code, although it is the second
          // parameter of this method.
          mobileAppTracker.measureAction(eventIdOrName, revenueAmount, currencyCode, refId);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }

  public static void setDebugMode(final boolean yesorno)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"setDebugMode:" + yesorno);
          mobileAppTracker.setDebugMode(yesorno);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }

  public static void setAllowDuplicateRequests(final boolean yesorno)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"setAllowDuplicateRequests:" + yesorno);
          // The SDK's setAllowDuplicates is called with the flag as given.
          mobileAppTracker.setAllowDuplicates(yesorno);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }
  public static void setSiteId(final String siteId)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"setSiteId:" + siteId);
          mobileAppTracker.setSiteId(siteId);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }
  public static void setUserId(final String userId)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"setUserId:" + userId);
          mobileAppTracker.setUserId(userId);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }
  public static void setFacebookUserId(final String fbId)
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"setFacebookUserId:" + fbId);
          mobileAppTracker.setFacebookUserId(fbId);
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }
  public static void resume()
  {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG ,"Resume");
          // Depends on the activity saved by initializeWithMATAdvertiserId; referral sources are
          // set before the session is measured, so that session reflects them.
          mobileAppTracker.setReferralSources(mActivity);
          mobileAppTracker.measureSession();
        }
        catch (Exception e)
        {
          Log.e(TAG, "Exception thrown: " + e.toString(), e);
        }
      }
    });
  }
}
