/*
 * Sets up the statistics screen: the layout, a custom blue action bar with an up button, a blue
 * status bar, and the category display names loaded from resources. The SeekBar callbacks have
 * empty bodies, and chartColors is a public static palette of ten colors.
 */
package qualatix.com.quiz360.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;

public class StatsActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Ten entries; index 1 and index 6 hold the same rgb(76, 212, 170) value, so code that cycles
     * through the palette by index shows that color twice.
     */
    public static final int[] chartColors = new int[] {
            Color.rgb(154,114,236), Color.rgb(76, 212, 170), Color.rgb(243,129,172), Color.rgb(96,168,243), Color.rgb(255,217,104),
            Color.rgb(233, 79, 79), Color.rgb(76, 212, 170), Color.rgb(59,123,188), Color.rgb(242, 111, 111), Color.rgb(29, 194, 151)
    };

    /**
     * Stays null until the end of onCreate loads R.array.categories_display.
     */
    protected String[] categoryNames = null;
    ImageView titleImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        //set action bar type
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that provides one.
        ab.setTitle("");
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setCustomView(R.layout.custom_action_bar_no_drawer);

        titleImage = ab.getCustomView().findViewById(R.id.title);

        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.bg_blue));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setElevation(0);

        //change status bar color
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.bg_blue));

        categoryNames = getResources().getStringArray(R.array.categories_display);
    }

    /**
     * The seek bar callbacks do nothing, so progress and touch changes have no effect here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Only the ViewPump wrap is applied; the stored "lang" preference is not applied on this
     * screen, which keeps the incoming context's locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


}
