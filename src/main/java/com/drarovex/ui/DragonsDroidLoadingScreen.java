/*
 * Builds an animated full-screen overlay on the activity's primary container and tears it down
 * again. It has two forms: a scenic loading screen with a spinning icon and tip text, or a
 * traveling screen with a frame-animated flying dragon and a caption, and each form gets a
 * progress bar. The public methods hand their view work to runOnUiThread, so a background caller's
 * requests run in call order on the UI thread. The expected order is: construct, call one setup
 * method, show, update tips and progress, then hide. isLoadingScreen decides which animation show
 * starts and which teardown hide runs, and imageViewMap lets those later steps reach views the
 * setup created.
 */
package com.drarovex.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ImageUtils;

import java.util.HashMap;

public class DragonsDroidLoadingScreen {
  /**
   * Keys into imageViewMap; setup methods put these views, and the animation, progress and
   * teardown code read them back.
   */
  private static final String FLY_DRAGON = "fly_dragon";
  private static final String FOREGROUND_ONE = "fg1";
  private static final String FOREGROUND_TWO = "fg2";
  private static final String SPINNER = "spinner";
  private static final String DRAGON = "dragon";
  private static final String PROGRESS_BAR = "progressbar";

  private FrameLayout rootView;
  private FrameLayout loadingScreenLayout;
  /**
   * Only the loading setup sets this to true; left false, show and hide take the traveling path.
   */
  private boolean isLoadingScreen;
  private HashMap<String, ImageView> imageViewMap = new HashMap<String, ImageView>();
  /**
   * Horizontal scale where the progress bar's last animation ended, used as the start of the next
   * one.
   */
  private float curProgress;
  private float nextProgress;
  /**
   * Holds the latest tip so the loading setup can apply a tip that was given before its text view
   * existed.
   */
  private String nextTip = "";
  /**
   * Written on the caller's thread and read later in a posted runnable, so each runnable uses
   * whatever values are current when it runs.
   */
  private String nextProgressText;
  private TextView tipTextView;
  private TextView progressTextView;
  private TextView travelingTextView;
  private FrameLayout progressBarLayout;
  private String travelingString;

  public DragonsDroidLoadingScreen() {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // rootView is assigned inside the posted runnable, so it is only set once the UI thread
        // has run this; later posted work runs after it.
        rootView = VerdeActivity.getActivity().primaryContainer();
        loadingScreenLayout = new FrameLayout(rootView.getContext());
      }
    });
  }

  public void show() {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The layout is added here rather than at setup. A view that already has a parent cannot
        // be added again, so show expects a matching hide before it is called again.
        rootView.addView(loadingScreenLayout);
        loadingScreenLayout.setVisibility(View.VISIBLE);
        startAnimation();
      }
    });
  }

  public void hide() {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Same flag as startAnimation, so the teardown matches the form that was built: an instant
        // removal for the loading screen, or a fade and fly-off for the traveling screen.
        if (isLoadingScreen) {
          removeLoadingScreen();
        } else {
          removeAnimatedTraveling();
        }
      }
    });
  }

  public void setTipString(String tipString) {
    nextTip = tipString;
    // Before the loading setup runs, the tip is only stored;
    // setupAnimatedLoadingScreenInJavaUIThread then shows it via nextTip.
    if (tipTextView != null) {
      VerdeActivity.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          tipTextView.setText(nextTip);
        }
      });
    }
  }

  public void setTravelingString(String travelingString) {
    this.travelingString = travelingString;
    // Likewise stored until the traveling setup creates its text view and applies travelingString.
    if (travelingTextView != null) {
      VerdeActivity.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          travelingTextView.setText(DragonsDroidLoadingScreen.this.travelingString);
        }
      });
    }
  }

  public void showProgressBar() {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Resetting here, after any update queued before it, makes the next update grow the bar
        // from empty rather than from the last value.
        curProgress = 0;
        // progressBarLayout is created by setupProgressbar, so this needs one of the setup methods
        // to have run first.
        progressBarLayout.setVisibility(View.VISIBLE);
      }
    });
  }

  public void hideProgressBar() {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressBarLayout.setVisibility(View.INVISIBLE);
      }
    });
  }

  public void updateProgressBarWithText(String progressText, double progress) {
    this.nextProgressText = progressText;
    this.nextProgress = (float)progress;
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressTextView.setText(nextProgressText);

        // Scales only horizontally, pivoting on the left edge, so the bar grows rightward.
        // progress is a fraction of the bar width: with curProgress 0.25 and progress 0.5, the
        // fill animates from a quarter to half width over 500 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(curProgress, nextProgress, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setDuration(500);
        // Keeps the final scale after the animation ends; otherwise the view would draw unscaled,
        // which is the full-width fill.
        scaleAnimation.setFillAfter(true);
        imageViewMap.get(PROGRESS_BAR).startAnimation(scaleAnimation);
        // The end point becomes the start for the next update, so consecutive updates animate
        // continuously.
        curProgress = nextProgress;
      }
    });
  }

  /**
   * Both setup methods must run before show, because startAnimation reads the views that setup put
   * in imageViewMap.
   */
  public void setupAnimatedLoadingScreen() {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setupAnimatedLoadingScreenInJavaUIThread();
      }
    });
  }

  public void setupAnimatedTravelingScreen(final boolean retina) {
    VerdeActivity.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setupAnimatedTravelingScreenInJavaUIThread(retina);
      }
    });
  }

  private void setupAnimatedLoadingScreenInJavaUIThread() {
    // Sizes come from the container's current size, so the container should already be laid out; a
    // zero size gives zero-sized art and layouts.
    int screenWidth = rootView.getWidth();
    int screenHeight = rootView.getHeight();

    // Art is drawn for a 2048x1536 reference. On a 1024x768 container both ratios are 0.5, so
    // scale is 0.6 after the 1.2 enlargement. Taking the smaller ratio keeps the art within the
    // tighter dimension before that enlargement.
    float referenceWidth = 2048;
    float referenceHeight = 1536;
    float widthScale = 1.0f * screenWidth / referenceWidth;
    float heightScale = 1.0f * screenHeight / referenceHeight;
    float scale = Math.min(widthScale, heightScale);
    scale = scale * 1.2f;

    ImageView bg = new ImageView(rootView.getContext());
    // The load result is ignored here because the background is never resized; FIT_XY stretches it
    // over the layout instead.
    loadImage("LoadScreenAssets_BGMG_nowindmill.jpg", bg);
    bg.setScaleType(ImageView.ScaleType.FIT_XY);
    loadingScreenLayout.addView(bg);

    ImageView fg1 = new ImageView(rootView.getContext());
    // resizeImage casts to BitmapDrawable, and a failed load leaves a transparent colour drawable
    // instead, so resizing is done only on success.
    if (loadImage("LoadScreenAssets_FG1.png", fg1)) {
      resizeImage(fg1, scale);
    }
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.LEFT | Gravity.BOTTOM;
    // A negative margin pushes the foreground partly below the bottom edge, scaled with the art:
    // at scale 0.6 it is -103 px.
    params.bottomMargin = (int)(-173 * scale);
    fg1.setLayoutParams(params);
    loadingScreenLayout.addView(fg1);
    imageViewMap.put(FOREGROUND_ONE, fg1);

    ImageView fg2 = new ImageView(rootView.getContext());
    if (loadImage("LoadScreenAssets_FG2.png", fg2)) {
      resizeImage(fg2, scale);
    }
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
    params.rightMargin = (int)(-39 * scale);
    params.bottomMargin = (int)(-74 * scale);
    fg2.setLayoutParams(params);
    loadingScreenLayout.addView(fg2);
    imageViewMap.put(FOREGROUND_TWO, fg2);

    ImageView dragon = new ImageView(rootView.getContext());
    if (loadImage("LoadScreenAssets_Dragon.png", dragon)) {
      resizeImage(dragon, scale);
    }
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.LEFT;
    // No vertical gravity is set, so the dragon sits at the top, a tenth of the width in from the
    // left; setupLoadingScreenAnimation drifts it sideways.
    params.leftMargin = screenWidth/10;
    dragon.setLayoutParams(params);
    loadingScreenLayout.addView(dragon);
    imageViewMap.put(DRAGON, dragon);

    // The tip box is drawn at 912x87 and sized to three quarters of the width. At width 1024 that
    // is 768 px, tipScale ≈ 0.842 and height 73 px.
    float tipRefWidth = 912;
    float tipRefHeight = 87;
    int tipViewWidth = 3 * screenWidth/4;
    float tipScale = 1.0f * tipViewWidth / tipRefWidth;
    int tipViewHeight = (int)(tipRefHeight * tipScale);

    ImageView tipBackground = new ImageView(rootView.getContext());
    if (loadImage("LoadScreenAssets_textbox_withframing.png", tipBackground)) {
      resizeImage(tipBackground, tipScale);
    }
    FrameLayout.LayoutParams tipBLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tipBLayout.gravity = Gravity.CENTER;
    tipBackground.setLayoutParams(tipBLayout);

    // Bottom-centred container a tenth of the height above the edge; the box image is added first,
    // so the spinner and text layered later draw on top of it.
    FrameLayout fl = new FrameLayout(rootView.getContext());
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    params.bottomMargin = screenHeight/10;
    fl.setLayoutParams(params);
    fl.addView(tipBackground);

    ImageView spinner = new ImageView(rootView.getContext());
    if (loadImage("spinner1.png", spinner)) {
      resizeImage(spinner, tipScale);
    }
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    params.leftMargin = (int)(10 * tipScale);
    spinner.setLayoutParams(params);
    // The spinner is stored for the rotation in setupLoadingScreenAnimation and the clearAnimation
    // in removeLoadingScreen.
    imageViewMap.put(SPINNER, spinner);


    TextView tipText = new TextView(rootView.getContext());
    // The text area is the box less 91 reference px of width and 30 of height, shifted 81 px right
    // to clear the spinner. At tipScale ≈ 0.842 that is 691x47 px with a 68 px margin.
    params = new FrameLayout.LayoutParams((int)(tipViewWidth-91*tipScale), (int)(tipViewHeight - 30 * tipScale));
    params.leftMargin = (int)(81 * tipScale);
    tipText.setLayoutParams(params);
    tipText.setTextColor(Color.WHITE);
    // Font size is 35% of the text area height so the two allowed lines fit; 47 px gives about
    // 16.4 px.
    tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.35f);
    tipText.setMaxLines(2);
    tipText.setText(nextTip);
    tipText.setGravity(Gravity.CENTER_VERTICAL);

    AssetManager assets = VerdeActivity.getActivity().getAssets();
    // Typeface.createFromAsset throws if the font asset is absent, which would abort the rest of
    // this setup.
    Typeface tf = Typeface.createFromAsset(assets, "RobotoCondensed-Regular.ttf");
    tipText.setTypeface(tf);
    tipTextView = tipText;

    FrameLayout spinnerAndTextLayout = new FrameLayout(rootView.getContext());
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    spinnerAndTextLayout.setLayoutParams(params);
    spinnerAndTextLayout.addView(spinner);
    spinnerAndTextLayout.addView(tipText);
    fl.addView(spinnerAndTextLayout);

    loadingScreenLayout.addView(fl);

    // Set only after all loading-screen views are built, so show picks
    // setupLoadingScreenAnimation.
    isLoadingScreen = true;
    // Both setups end here, so the progress bar is added last and draws above everything else in
    // the overlay.
    setupProgressbar();
  }

  private void setupAnimatedTravelingScreenInJavaUIThread(boolean retina) {
    int screenWidth = rootView.getWidth();
    int screenHeight = rootView.getHeight();

    ImageView loadingCloud = new ImageView(rootView.getContext());
    loadImage("loadingCloud.png", loadingCloud);

    // Each factor is at least 1 and 1.5 times what the 1166x1469 cloud needs to cover that side,
    // and the larger factor wins. On 2048x1536 that gives scale ≈ 2.63, about 3071x3869 px.
    float scaleX = Math.max(1, 1.5f * screenWidth / 1166);
    float scaleY = Math.max(1, 1.5f * screenHeight / 1469);
    float scale = Math.max(scaleX, scaleY);

    FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams((int)(1166 * scale), (int)(1469 * scale));
    // Under CENTER gravity, FrameLayout adds the left margin and subtracts the right one (likewise
    // top and bottom), so these equal margins cancel and the oversized cloud stays centred while
    // overflowing every edge.
    imageLayout.leftMargin = -imageLayout.width / 2;
    imageLayout.topMargin = -imageLayout.height / 2;
    imageLayout.rightMargin = -imageLayout.width / 2;
    imageLayout.bottomMargin = -imageLayout.height / 2;
    imageLayout.gravity = Gravity.CENTER;

    loadingCloud.setLayoutParams(imageLayout);
    loadingScreenLayout.addView(loadingCloud);

    //create animation drawable
    AnimationDrawable animation = new AnimationDrawable();
    String sizeSuffix = retina? "@2x" : "";
    // Loads frames numbered 1, 3, 5 and so on (index 1 gives redDragonFlyingTop0001.png, with @2x
    // before the extension when retina) and stops at the first frame that is missing or fails to
    // load. If the first fails, the animation has no frames.
    for (int index = 1; index < 1024; ++index) {
      String imageName = String.format("redDragonFlyingTop%04d%s.png", index * 2 - 1, sizeSuffix);
      Drawable frame = null;
      try {
        frame = ImageUtils.Drawable(imageName);
      } catch(Exception ignored){
      }
      if (frame == null){
        break;
      }
      // Each frame shows for 60 ms.
      animation.addFrame(frame, 60);
    }
    // Not one-shot, so the frames loop until removeAnimatedTraveling stops the drawable.
    animation.setOneShot(false);

    //create flying dragon for traveling
    ImageView flyDragon = new ImageView(rootView.getContext());
    // The dragon box is a quarter of the container in each dimension, bottom-centred a twelfth of
    // the height up.
    FrameLayout.LayoutParams dragonParams = new FrameLayout.LayoutParams(screenWidth/4, screenHeight/4);
    dragonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    dragonParams.bottomMargin = screenHeight/12;
    // Flips the view vertically.
    flyDragon.setScaleY(-1);
    flyDragon.setLayoutParams(dragonParams);
    // The frames go in as the background, so setupTravelingScreenAnimation and
    // removeAnimatedTraveling start and stop them by casting getBackground().
    flyDragon.setBackground(animation);
    imageViewMap.put(FLY_DRAGON, flyDragon);
    loadingScreenLayout.addView(flyDragon);

    //append traveling text
    TextView travel = new TextView(rootView.getContext());
    FrameLayout.LayoutParams params;
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
    travel.setLayoutParams(params);
    travel.setText(travelingString);
    // A twentieth of the height, computed in integer division before the pixel size is applied.
    travel.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight/20);
    travel.setMaxLines(1);
    travel.setGravity(Gravity.CENTER_VERTICAL);
    AssetManager assets = VerdeActivity.getActivity().getAssets();
    Typeface tf = Typeface.createFromAsset(assets, "RobotoCondensed-Bold.ttf");
    travel.setTypeface(tf);
    // Stored so setTravelingString can replace the caption while it is on screen.
    travelingTextView = travel;
    loadingScreenLayout.addView(travelingTextView);

    setupProgressbar();
  }

  private void setupProgressbar() {
    int screenWidth = rootView.getWidth();
    int screenHeight = rootView.getHeight();

    FrameLayout progressBarBackground = new FrameLayout(rootView.getContext());
    // The bar is 350/1024 of the width and 31/768 of the height: 700x62 px on 2048x1536, with a 32
    // px bottom margin.
    FrameLayout.LayoutParams drawableLayout = new FrameLayout.LayoutParams(screenWidth * 350 / 1024, screenHeight * 31 / 768);
    drawableLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    drawableLayout.bottomMargin = screenHeight/48;
    progressBarBackground.setLayoutParams(drawableLayout);
    progressBarBackground.setBackgroundColor(Color.BLACK);

    ImageView progressBar = new ImageView(rootView.getContext());
    FrameLayout.LayoutParams fillLayout =new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    progressBar.setLayoutParams(fillLayout);
    // The 2 px padding lets the black background show as a border around the green fill.
    progressBar.setPadding(2,2,2,2);
    // The fill is a plain colour over the whole view; updateProgressBarWithText shows progress by
    // scaling this view horizontally.
    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#01B06F"));
    progressBar.setImageDrawable(colorDrawable);
    imageViewMap.put(PROGRESS_BAR, progressBar);

    progressBarBackground.addView(progressBar);


    TextView progressText = new TextView(rootView.getContext());
    fillLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    progressText.setLayoutParams(fillLayout);
    progressText.setGravity(Gravity.CENTER);
    progressText.setTextColor(Color.WHITE);

    progressText.setText("downloading ...");
    // The bar height is computed in integers first, then 60% of it is used as the text size.
    progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 31 / 768 * 0.6f);

    AssetManager assets = VerdeActivity.getActivity().getAssets();
    Typeface tf = Typeface.createFromAsset(assets, "RobotoCondensed-Regular.ttf");
    progressText.setTypeface(tf);
    progressTextView = progressText;
    progressBarBackground.addView(progressText);

    loadingScreenLayout.addView(progressBarBackground);

    progressBarLayout = progressBarBackground;

    // Called from setup on the UI thread, so the bar starts invisible until showProgressBar.
    hideProgressBar();
  }

  /**
   * Uses the same flag as hide, so each form animates only the views its setup created.
   */
  private void startAnimation() {
    if (isLoadingScreen){
      setupLoadingScreenAnimation();
    } else {
      setupTravelingScreenAnimation();
    }
  }

  private void setupLoadingScreenAnimation() {
    int width = rootView.getWidth();

    // Both foregrounds share one animation that grows to 110% around their centres and back every
    // 8 s, repeating forever.
    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setDuration(8000);
    scaleAnimation.setRepeatMode(Animation.REVERSE);
    scaleAnimation.setRepeatCount(Animation.INFINITE);
    imageViewMap.get(FOREGROUND_ONE).startAnimation(scaleAnimation);
    imageViewMap.get(FOREGROUND_TWO).startAnimation(scaleAnimation);

    // The dragon drifts left by a fifteenth of the width, 68 px at width 1024, over 10 s, and then
    // back.
    TranslateAnimation translateAnimation = new TranslateAnimation(0, -width / 15, 0, 0);
    translateAnimation.setDuration(10000);
    translateAnimation.setInterpolator(new LinearInterpolator());
    translateAnimation.setFillAfter(false);
    translateAnimation.setRepeatMode(Animation.REVERSE);
    translateAnimation.setRepeatCount(Animation.INFINITE);
    imageViewMap.get(DRAGON).startAnimation(translateAnimation);

    RotateAnimation rotateAnimation = new RotateAnimation(0, 359.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setInterpolator(new LinearInterpolator());
    rotateAnimation.setRepeatCount(Animation.INFINITE);
    // One full turn every 800 ms at constant speed.
    rotateAnimation.setDuration(800);
    imageViewMap.get(SPINNER).startAnimation(rotateAnimation);
  }

  private void setupTravelingScreenAnimation() {
    ImageView flyDragon = imageViewMap.get(FLY_DRAGON);
    ((AnimationDrawable) flyDragon.getBackground()).start();

    // Vertically moves from rootView height minus translationY down to translationY. With zero
    // translation the dragon rises from one container height below its place into it over 500 ms.
    TranslateAnimation translateAnimation = new TranslateAnimation(flyDragon.getTranslationX(),
                                                                   flyDragon.getTranslationX(),
                                                                   rootView.getHeight() - flyDragon.getTranslationY(),
                                                                   flyDragon.getTranslationY());
    translateAnimation.setDuration(500);
    flyDragon.startAnimation(translateAnimation);
  }

  /**
   * The looping animations are cleared before the overlay is detached.
   */
  private void removeLoadingScreen() {
    imageViewMap.get(FOREGROUND_ONE).clearAnimation();
    imageViewMap.get(FOREGROUND_TWO).clearAnimation();
    imageViewMap.get(DRAGON).clearAnimation();
    imageViewMap.get(SPINNER).clearAnimation();
    loadingScreenLayout.setVisibility(View.GONE);
    rootView.removeView(loadingScreenLayout);
  }

  private void removeAnimatedTraveling() {
    // Fades the whole overlay from opaque to transparent.
    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
    animation.setFillAfter(true);
    // The layout fades out while the dragon flies off, and onAnimationEnd does the teardown.
    // fillAfter keeps the layout transparent until it is removed.
    animation.setDuration(800);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        loadingScreenLayout.setVisibility(View.GONE);
        loadingScreenLayout.clearAnimation();
        imageViewMap.get(FLY_DRAGON).clearAnimation();
        ((AnimationDrawable) imageViewMap.get(FLY_DRAGON).getBackground()).stop();
        rootView.removeView(loadingScreenLayout);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    loadingScreenLayout.startAnimation(animation);

    // The frames are started again so the dragon keeps flapping while it leaves.
    ImageView flyDragon = imageViewMap.get(FLY_DRAGON);
    ((AnimationDrawable) flyDragon.getBackground()).start();

    // Moves the dragon from its current vertical offset to one container height upward, off the
    // top edge over 800 ms; fillAfter holds it there until the fade's end listener removes the
    // overlay.
    TranslateAnimation flyAnimation = new TranslateAnimation(flyDragon.getTranslationX(),
                                                             flyDragon.getTranslationX(),
                                                             flyDragon.getTranslationY(),
                                                             rootView.getHeight() * -1);
    flyAnimation.setDuration(800);
    flyAnimation.setFillAfter(true);
    flyDragon.startAnimation(flyAnimation);
  }

  /**
   * Returns true when the asset's drawable was set. On any exception it logs, leaves the view
   * transparent and returns false, so callers skip resizeImage.
   */
  private boolean loadImage(String fileName, ImageView imageView){
    try {
      imageView.setImageDrawable(ImageUtils.Drawable(fileName));
      return true;
    } catch(Exception e) {
      Log.e("DragonsDroidLoadingScreen", "Could not load image from " + fileName, e);
      imageView.setImageResource(android.R.color.transparent);
      return false;
    }
  }
  /**
   * Needs a BitmapDrawable and replaces it with a new bitmap scaled by truncated width and height
   * without filtering: 500x300 at 0.6 becomes 300x180.
   */
  private void resizeImage(ImageView imageView, float scale) {
    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
    Bitmap bitmap = drawable.getBitmap();
    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
        (int) (bitmap.getHeight() * scale), false);
    imageView.setImageBitmap(bitmap);
  }

}
