/*
 * Shows a badge award screen. onCreate reads the badge drawable name, title and description from
 * intent extras, builds the styled text, starts an endless burst rotation and schedules a particle
 * burst and a stars reveal. The share buttons log an analytics event. One then opens a Facebook
 * share dialog, whose result returns through onActivityResult into the CallbackManager; the other
 * opens a tweet intent built by shareToTwitter. attachBaseContext applies the saved language
 * before any view is inflated, and onResume/onPause keep ApplicationData.visibleActivity and
 * IronSource in step with the foreground state.
 */
package qualatix.com.quiz360.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.plattysoft.leonids.ParticleSystem;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import app.game.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;

public class BadgeReceived extends Activity {

  ImageView burstView;
  ImageView starsView;
  TextView badgeText;
  RelativeLayout badgeBackground;
  CallbackManager callbackManager;
  ShareDialog shareDialog;
  TextView closeView;
  ImageView badgeImage;
  ImageButton facebookShareButton;
  ImageButton twitterShareButton;
  Button twitterLoginButton;
  private FirebaseAnalytics analytics;
  /**
   * Held so onDestroy can cancel the infinitely repeating rotation started by startBurstRotation.
   */
  private ObjectAnimator burstAnimator;

  int mode = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Forwards every activity result to the Facebook CallbackManager, which is how the share
    // dialog's outcome reaches the callback registered in onCreate, so callbackManager must
    // already exist.
    callbackManager.onActivityResult(requestCode, resultCode, intent);

  }

  @Override
  public void onBackPressed() {
    finish();
    // Called after finish so the screen leaves with the slide-down exit animation; the close label
    // does the same.
    this.overridePendingTransition(R.anim.stay, R.anim.bottom_down);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FacebookSdk.sdkInitialize(getApplicationContext());
    setContentView(R.layout.activity_badge_received);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow().setStatusBarColor(ContextCompat.getColor(this, (R.color.bg_pink_dark)));

    // Obtain the FirebaseAnalytics instance.
    analytics = FirebaseAnalytics.getInstance(this);

    final String badgeNameString = getIntent().getStringExtra("badge_image");
    final String badgeTitleString = getIntent().getStringExtra("badge_title");
    final String badgeDescriptionString = getIntent().getStringExtra("badge_description");

    // Defaults to true, so an intent without this extra gets the "new achievement" layout.
    boolean isNewBadge = getIntent().getBooleanExtra("is_new_badge", true);

    callbackManager = CallbackManager.Factory.create();
    shareDialog = new ShareDialog(this);
    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
      @Override
      public void onSuccess(Sharer.Result result) {

      }

      @Override
      public void onCancel() {

      }

      @Override
      public void onError(FacebookException error) {
      }
    });

    burstView = (ImageView) findViewById(R.id.burst);
    badgeText = (TextView) findViewById(R.id.badge_text);
    badgeBackground = (RelativeLayout) findViewById(R.id.badge_bg);

    starsView = (ImageView) findViewById(R.id.badge_stars);

    closeView = (TextView) findViewById(R.id.close);

    badgeImage = (ImageView) findViewById(R.id.badgeImage);

    facebookShareButton = (ImageButton) findViewById(R.id.facebook_share);
    twitterShareButton = (ImageButton) findViewById(R.id.twitter_share);
    twitterLoginButton = (Button) findViewById(R.id.twitter_login_button);

    twitterShareButton.setVisibility(View.VISIBLE);

    // Looks up the badge_image extra as a drawable name at runtime, e.g. "quiz_master" resolves
    // R.drawable.quiz_master; getIdentifier returns 0 when no drawable has that name.
    int badgeId = getResources().getIdentifier(badgeNameString, "drawable", getPackageName());
    badgeImage.setImageResource(badgeId);

    closeView.setOnClickListener(null);
    closeView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
        BadgeReceived.this.overridePendingTransition(R.anim.stay, R.anim.bottom_down);
      }
    });

    facebookShareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        try {
          Bundle bundle = new Bundle();
          bundle.putString("action", "facebook");
          // Logging failures are sent to Crashlytics, and the share still goes ahead.
          analytics.logEvent("badge_share", bundle);
        }
        catch (Exception ex) {
          FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // When no dialog can show link content, the click does nothing beyond the analytics event.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

          // A name containing "all_time_score_" keeps only the rest, in upper case, e.g.
          // "all_time_score_gold" becomes "GOLD"; any other name just swaps underscores for
          // spaces, e.g. "quiz_master" becomes "quiz master".
          String mBadgeName = badgeNameString.indexOf("all_time_score_") > -1 ? badgeNameString.replace("all_time_score_", "").toUpperCase() : badgeNameString.replace("_", " ");
          // The link page name is the raw badge name with spaces turned into underscores, and the
          // quote fills the unlock_badge_message string with the readable name.
          ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://www.quizsite.example/" + badgeNameString.replace(" ", "_") + ".html")).setQuote(getString(R.string.unlock_badge_message, mBadgeName)).setShareHashtag(new ShareHashtag.Builder().setHashtag("#TRIVIA360").build()).build();

          shareDialog.show(linkContent);
        }
      }
    });

    twitterShareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("action", "twitter");
        analytics.logEvent("badge_share", bundle);

        String mBadgeName = badgeNameString.indexOf("all_time_score_") > -1 ? badgeNameString.replace("all_time_score_", "").toUpperCase() : badgeNameString.replace("_", " ");
        String mShareText = getString(R.string.unlock_badge_message, mBadgeName);

        shareToTwitter(mShareText + "\n #TRIVIA360", badgeNameString);

      }
    });

    // For a new badge the text reads "New achievement unlocked" then the styled title; otherwise
    // the styled title comes first, followed by the plain description.
    SpannableString badgeTitleSpannable = new SpannableString("");
    SpannableString newBadgeTextSpannable = new SpannableString(badgeTitleString);
    if (isNewBadge) {

      badgeTitleSpannable = new SpannableString("New achievement unlocked\n");

    }
    else {

      newBadgeTextSpannable = new SpannableString(badgeTitleString + "\n");
      badgeTitleSpannable = new SpannableString(badgeDescriptionString);
    }

    // Bold, 1.85x size and the loaded font cover the whole title span, including its trailing
    // newline in the not-new case, while the other part keeps the TextView's own style.
    newBadgeTextSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, newBadgeTextSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    newBadgeTextSpannable.setSpan(new RelativeSizeSpan(1.85f), 0, newBadgeTextSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    newBadgeTextSpannable.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/bebas_neue.otf")), 0, newBadgeTextSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    SpannableStringBuilder badgeSpannable = new SpannableStringBuilder();
    if (isNewBadge) {

      badgeSpannable.append(badgeTitleSpannable);
      badgeSpannable.append(newBadgeTextSpannable);
    }
    else {

      badgeSpannable.append(newBadgeTextSpannable);
      badgeSpannable.append(badgeTitleSpannable);
    }

    badgeText.setText(badgeSpannable);

    // Swallows clicks on the burst image
    burstView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

      }
    });

    startBurstRotation();

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        // One second after creation, emits 75 star particles in a single burst from the badge
        // background, each living 4000 ms with a 1000 ms fade-out, with speed and spin drawn from
        // the given ranges.
        new ParticleSystem(BadgeReceived.this, 75, R.drawable.badge_small_star, 4000L).setSpeedRange(0.05f, 0.07f)
            .setRotationSpeedRange(45f, 90f).setFadeOut(1000L)
            .oneShot(badgeBackground, 75);
      }
    };

    handler.postDelayed(runnable, 1000);

    Handler secondStarHandler = new Handler();
    Runnable secondStarRunnable = new Runnable() {

      @Override
      public void run() {
        starsView.setVisibility(View.VISIBLE);
      }
    };

    // The extra stars image appears four seconds after creation, independently of the particle
    // burst.
    secondStarHandler.postDelayed(secondStarRunnable, 4000);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // visibleActivity holds the simple name of the foreground activity and is cleared whenever it
    // pauses.
    ApplicationData.visibleActivity = "";

    IronSource.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    Class<? extends BadgeReceived> mClass = getClass();
    String mSimpleName = mClass.getSimpleName();
    ApplicationData.visibleActivity = mSimpleName;

    IronSource.onResume(this);
  }

  @Override
  protected void onDestroy() {
    if (burstAnimator != null) {
      // Cancelling stops the endless animator, which would otherwise keep driving burstView after
      // the activity is gone.
      burstAnimator.cancel();
      burstAnimator = null;
    }
    super.onDestroy();
  }

  private void shareToTwitter(final String status, String mBadgeImage) {
    // The tweet text and the badge page link are each percent-encoded as UTF-8 query values.
    String tweetURL = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(status), urlEncode("http://www.quizsite.example/" + mBadgeImage.replace(" ", "_") + ".html"));
    Uri uri = Uri.parse(tweetURL);
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Narrow down to official Twitter app, if available:
    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
    // Each handler whose package starts with "com.twitter" pins the intent to that package, so
    // with several matches the last one wins. With none, the intent stays implicit and any app
    // that views URLs can open it.
    for (ResolveInfo info : matches) {
      if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
        intent.setPackage(info.activityInfo.packageName);
      }
    }
    startActivity(intent);
  }

  private void startBurstRotation() {

    if (burstView != null) {
      // Makes one full 0–360° turn every 12.7 s at constant speed, repeated forever, and is
      // skipped if the burst view is missing from the layout.
      ObjectAnimator animator = ObjectAnimator.ofFloat(burstView, "rotation", 0f, 360f);
      animator.setInterpolator(new LinearInterpolator());
      animator.setDuration(12700);
      animator.setRepeatCount(ObjectAnimator.INFINITE);
      animator.start();
      burstAnimator = animator;
    }
  }

  @Override
  protected void attachBaseContext(Context context) {
    // The language is applied before ViewPump wraps the context, so inflated views and their fonts
    // use the localized resources.
    Context mContext = applyLocale(context);
    super.attachBaseContext(ViewPumpContextWrapper.wrap(mContext));
  }

  private Context applyLocale(Context inBaseContext) {
    PreferenceHelper mPreferencesHelper = new PreferenceHelper(inBaseContext);
    // Reads the saved language code, and the next lines also make it the process-wide default
    // Locale.
    String mLang = mPreferencesHelper.getString("lang");
    Locale mLoc = new Locale(mLang);
    Locale.setDefault(mLoc);
    // On API 25 and later a new configuration context is created; older versions get the existing
    // Resources configuration changed in place and the same context back.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
      return createLocalizedContext(inBaseContext, mLoc);
    }
    else {
      return updateLegacyLocale(inBaseContext, mLoc);
    }
  }

  @TargetApi(Build.VERSION_CODES.N_MR1)
  private Context createLocalizedContext(Context inBaseContext, Locale inLoc) {
    Configuration mConfig = new Configuration(inBaseContext.getResources().getConfiguration());
    mConfig.setLocale(inLoc);
    return inBaseContext.createConfigurationContext(mConfig);
  }

  private Context updateLegacyLocale(Context inBaseContext, Locale inLoc) {
    Resources mResources = inBaseContext.getResources();
    Configuration mConfiguration = mResources.getConfiguration();
    mConfiguration.locale = inLoc;
    mResources.updateConfiguration(mConfiguration, mResources.getDisplayMetrics());
    return inBaseContext;
  }

  private String urlEncode(String input) {
    try {
      // An unsupported encoding yields an empty string, leaving that part of the tweet URL blank.
      return URLEncoder.encode(input, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      return "";
    }
  }

}
