package qualatix.com.quiz360.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.IronSource;

import app.game.PreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.fragments.SettingsFragment;
import qualatix.com.quiz360.utils.Utils;

/**
 * Hosts SettingsFragment, opened from the settings gear and the drawer of MainSlidingTabs. A
 * language change in the fragment recreates this activity, which then inflates in the new "lang".
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyLanguage(this, new PreferenceHelper(this));
        setContentView(R.layout.activity_settings);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setElevation(0);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.custom_action_bar_no_drawer);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_blue)));

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.bg_blue));

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsFragmentContainer, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
