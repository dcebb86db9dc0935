/*
 * Presents the category list screen: onCreate styles the action bar with a custom green view,
 * shifts its title image and fills a RecyclerView with a CategoryAdapter in a vertical
 * LinearLayoutManager. The back key and the close menu item both finish with the same slide-up
 * exit animation. As on the badge screen, attachBaseContext applies the saved language before
 * ViewPump wraps the context, and onResume/onPause record the foreground screen name in
 * ApplicationData.visibleActivity and forward lifecycle changes to IronSource.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quiz.adapters.CategoryAdapter;

import app.game.PreferenceHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.utils.Utils;

public class CategoriesSelection extends AppCompatActivity {

  ImageView titleView;
  RecyclerView.Adapter adapter;
  RecyclerView categoriesList;
  RecyclerView.LayoutManager layoutManager;
  MenuItem closeItem;

  @Override
  public void onBackPressed() {

    this.finish();
    // Runs after finish so the screen leaves with a slide-up animation while the one beneath stays
    // put; the close menu item does the same.
    this.overridePendingTransition(R.anim.stay, R.anim.slide_up_out);

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_categories_selection);

    // set the toolbar
    getSupportActionBar().setTitle("");
    getSupportActionBar().setElevation(0);
    getSupportActionBar().setDisplayShowCustomEnabled(true);


    // The custom view supplies the title image. The default title was blanked and the elevation
    // removed above, so the bar blends with the green status bar set below.
    getSupportActionBar().setCustomView(R.layout.custom_action_bar_no_drawer);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_green)));


    applyStatusBarColor(R.color.bg_green);

    if (closeItem != null)
      closeItem.setVisible(true);

    titleView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.title);
    if (titleView != null) {
      // The cast expects the title to sit inside a LinearLayout, and the 18 dp left margin is
      // converted to pixels for the current screen density.
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();

      if (layoutParams != null) {
        layoutParams.setMargins(Utils.dpToPx(this, 18), 0, 0, 0);
        titleView.setLayoutParams(layoutParams);
      }
    }

    setupCategoryList();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_level_failed, menu);
    // The close item comes from the menu_level_failed menu and is handled in
    // onOptionsItemSelected.
    closeItem = menu.findItem(R.id.closeList);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.closeList) {
      this.finish();
      this.overridePendingTransition(R.anim.stay, R.anim.slide_up_out);
      return true;
    }
    else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void setupCategoryList() {

    try {
      // If the adapter constructor throws, the error goes to Crashlytics and adapter stays null,
      // so the list is never attached and no categories are shown.
      adapter = new CategoryAdapter(this);
    }
    catch (Exception ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
    }
    if (adapter != null) {
      categoriesList = (RecyclerView) findViewById(R.id.categoriesRecyclerView);
      categoriesList.setAdapter(adapter);
      // A LinearLayoutManager lays the categories out vertically, one per row.
      layoutManager = new LinearLayoutManager(this);
      categoriesList.setLayoutManager(layoutManager);


    }
  }

  //Requires api 21+
  private void applyStatusBarColor(int colorId) {

    Window window = this.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    // System bar background drawing is enabled first so the chosen status bar color is drawn.
    window.setStatusBarColor(this.getResources().getColor(colorId));

  }

  @Override
  protected void attachBaseContext(Context context) {
    Context mContext = applyLocale(context);
    super.attachBaseContext(ViewPumpContextWrapper.wrap(mContext));
  }

  private Context applyLocale(Context inBaseContext) {
    PreferenceHelper mPreferencesHelper = new PreferenceHelper(inBaseContext);
    // Same locale logic as the badge screen: the saved language becomes the default Locale, API 25
    // and later get a new configuration context, and older versions update the Resources
    // configuration in place.
    String mLang = mPreferencesHelper.getString("lang");
    Locale mLoc = new Locale(mLang);
    Locale.setDefault(mLoc);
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

  @Override
  protected void onPause() {
    super.onPause();

    ApplicationData.visibleActivity = "";

    // Pause and resume are forwarded to IronSource so its SDK follows this activity's lifecycle.
    IronSource.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    Class<? extends CategoriesSelection> mClass = getClass();
    String mSimpleName = mClass.getSimpleName();
    // Records this screen's simple name in visibleActivity while it is in the foreground; onPause clears
    // it.
    ApplicationData.visibleActivity = mSimpleName;

    IronSource.onResume(this);
  }

}
