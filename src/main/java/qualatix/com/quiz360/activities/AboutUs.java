package qualatix.com.quiz360.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.game.PreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.utils.Utils;

/**
 * About screen opened from the drawer of MainSlidingTabs: the app name and its version name.
 */
public class AboutUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyLanguage(this, new PreferenceHelper(this));
        setContentView(R.layout.activity_about_us);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setElevation(0);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_blue)));
        getWindow().setStatusBarColor(getResources().getColor(R.color.bg_blue));

        ((TextView) findViewById(R.id.aboutAppName)).setText(R.string.app_name);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.aboutVersion)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The package is always installed while it runs, so the version line just stays empty.
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
