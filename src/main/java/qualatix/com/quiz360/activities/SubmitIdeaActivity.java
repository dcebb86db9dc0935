/*
 * Collects an idea and an optional email, passes both to SubmitIdeaService through an intent,
 * shows a thank-you message and closes three seconds later. An empty idea shows a red prompt
 * instead and keeps the screen open. The action bar and status bar are styled blue,
 * attachBaseContext applies the stored "lang" preference, and the pause and resume events are
 * forwarded to IronSource.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;

import app.game.MessageUtils;
import app.game.PreferenceHelper;

import java.util.Locale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.services.SubmitIdeaService;

public class SubmitIdeaActivity extends AppCompatActivity {

    ImageView titleImage;
    TextInputEditText messageEditText;
    EditText emailEditText;
    FrameLayout submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_idea);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setCustomView(R.layout.custom_action_bar_no_drawer);
        titleImage = (ImageView) ab.getCustomView().findViewById(R.id.title);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.bg_blue));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setElevation(0);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.bg_blue));

        messageEditText = findViewById(R.id.messageEditText);
        emailEditText = findViewById(R.id.emailEditText);
        submitButton = findViewById(R.id.submitButton);

        // Only the message is checked. The email is sent as typed, even when it is "". If
        // startService throws, the error goes to Crashlytics, but the thank-you message and the
        // delayed close still happen.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                android.content.Intent saveIntent = new android.content.Intent(SubmitIdeaActivity.this, SubmitIdeaService.class);

                String message = messageEditText.getText().toString();

                // isEmpty checks only length, so a message of spaces alone counts as filled in.
                if (!message.isEmpty()) {
                    saveIntent.putExtra("idea", message);
                    saveIntent.putExtra("email", emailEditText.getText().toString());

                    try {
                        startService(saveIntent);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }

                    MessageUtils.showMessage(
                            SubmitIdeaActivity.this,
                            getString(R.string.add_question_thanks),
                            R.color.bg_blue_dark, 0);

                    // The 3000 ms delay keeps the thank-you message on screen before the activity
                    // finishes.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 3000);

                } else {

                    MessageUtils.showMessage(
                            SubmitIdeaActivity.this,
                            getString(R.string.write_your_idea),
                            R.color.bg_red, 0);

                }

            }
        });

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
        newBase = applyLanguage(newBase);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Same locale handling as the share screen: the "lang" preference becomes the default locale,
     * with createConfigurationContext on API 25 and up and an in-place Resources update below
     * that.
     */
    private Context applyLanguage(Context context) {
        PreferenceHelper prefs = new PreferenceHelper(context);
        String lang = prefs.getString("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Context retContext;
        if (Build.VERSION.SDK_INT > 24) {
            retContext = updateLocaleApi25(context, locale);
        } else {
            retContext = updateLocaleLegacy(context, locale);
        }

        return retContext;
    }

    @TargetApi(25)
    private Context updateLocaleApi25(Context c, Locale locale) {
        Configuration configuration = new Configuration(c.getResources().getConfiguration());
        configuration.setLocale(locale);
        return c.createConfigurationContext(configuration);
    }

    private Context updateLocaleLegacy(Context c, Locale locale) {
        Resources res = c.getResources();
        Configuration configuration = res.getConfiguration();
        configuration.locale = locale;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return c;
    }


}
