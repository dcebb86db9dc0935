/*
 * Renders one quiz question and its answers into a share layout picked from the "questionType"
 * intent extra, then turns that layout into an image and opens the system share sheet for it.
 * onCreate chooses the layout and status bar color, fills the text through buildQuestionText, and
 * fills the answers through setShuffledAnswers. A delayed runnable then calls captureView,
 * saveBitmapToCache and shareSavedImage in that order. The writer and the sharer both build the
 * same path, "images/image.jpeg" under the cache directory, so the two must stay in step.
 * attachBaseContext applies the stored "lang" preference before any view is inflated.
 */
package qualatix.com.quiz360.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ironsource.mediationsdk.IronSource;

import app.game.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;

public class ShareQuestionActivity extends Activity {

    /**
     * Bound in onCreate only after the type-specific layout is set; topTextView holds the question
     * text for image-style types, while questionText serves classic and true/false types.
     */
    TextView questionText, answer1View, answer2View, answer3View, answer4View,topTextView;
    RelativeLayout questionLayout;
    ImageView questionImage;
    ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here is replaced below by one chosen from questionType, and all
        // findViewById calls run after that replacement, so they resolve against the final layout.
        setContentView(R.layout.question_classic_share);

        // A missing extra defaults to 1, the classic text question.
        int questionType = getIntent().getIntExtra("questionType", 1);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Type 1 gets a pink status bar; every other type, true/false included, gets dark green.
        if (questionType != 1) {
            window.setStatusBarColor(getResources().getColor(R.color.bg_green_dark));
        } else {
            window.setStatusBarColor(getResources().getColor(R.color.bg_pink));
        }

        // Type 1 is classic, 9 and 10 use the true/false layout, 7 the flag layout, and any other
        // value (for example 2, 3, 4 or 5) falls to the image layout.
        if (questionType == 1) {
            setContentView(R.layout.question_classic_share);
        } else if (questionType == 9 || questionType == 10) {
            setContentView(R.layout.question_tf_share);
        } else if (questionType == 7) {
            setContentView(R.layout.question_flag_share);
        } else {
            setContentView(R.layout.question_image_share);
        }

        String question = getIntent().getStringExtra("question");

        String ans1 = getIntent().getStringExtra("ans1");
        String ans2 = getIntent().getStringExtra("ans2");
        String ans3 = getIntent().getStringExtra("ans3");
        String ans4 = getIntent().getStringExtra("ans4");
        String questionImageName = getIntent().getStringExtra("questionImage");
        String modifiedQuestion = getIntent().getStringExtra("modifiedQuestion");

        questionLayout = findViewById(R.id.questionLo);
        questionText = findViewById(R.id.questionText);
        answer1View = findViewById(R.id.ans1);
        answer2View = findViewById(R.id.ans2);
        answer3View = findViewById(R.id.ans3);
        answer4View = findViewById(R.id.ans4);
        topTextView = findViewById(R.id.topTextView);
        closeButton = findViewById(R.id.closeShare);


        String textQuestion = buildQuestionText(questionType, question, modifiedQuestion, ans1);

        // Classic and true/false layouts show the text in questionText; image layouts show it in
        // topTextView above the picture.
        if (questionType == 1) {
            questionText.setText(textQuestion);
        } else if (questionType != 9 && questionType != 10) {
            questionImage = findViewById(R.id.question_image);

            // Looks up a drawable whose name is the "questionImage" extra; getIdentifier returns 0
            // when no drawable has that name.
            int resId = getResources().getIdentifier(
                    questionImageName,
                    "drawable",
                    getPackageName()
            );
            questionImage.setImageResource(resId);

            topTextView.setText(textQuestion);

        } else {
            questionText.setText(textQuestion);

        }

        // True/false layouts take no answer texts, so only the other types fill the four answer
        // views.
        if (questionType != 9 && questionType != 10) {
            setShuffledAnswers(ans1, ans2, ans3, ans4);
        }

        // The capture is posted 1120 ms later rather than run here, because during onCreate the
        // views are not yet measured or laid out and would have no size to draw.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                captureView(questionLayout);
            }
        }, 1120);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * For type 1, "?" is appended unless the text already ends in "...", "...." or ":", so
     * "Capital of France" becomes "Capital of France?" and "Complete the phrase:" is kept as is.
     * Type 9 swaps every "XXX" for ans1, and type 10 uses the question as is. Types 2, 3, 7, 4 and
     * 5 ignore the question and use fixed string resources. Any other type returns "". For types
     * 1, 9 and 10, question must be non-null.
     */
    private String buildQuestionText(int questionType, String question, String modifiedQuestion, String ans1) {

        String textQuestion = "";

        if (questionType == 1) {
            if (question.endsWith("...") || question.endsWith("....") || question.endsWith(":")) {
                textQuestion = question;
            } else {
                textQuestion = question + "?";
            }
        } else if (questionType == 9 || questionType == 10) {
            if (questionType == 9) {
                textQuestion = question.replace("XXX", ans1);
            } else if (questionType == 10) {
                textQuestion = question;
            }
        } else if (questionType == 2) {
            textQuestion = getResources().getString(R.string.place_question_country);
        } else if (questionType == 3) {
            textQuestion = getResources().getString(R.string.place_question_city);
        } else if (questionType == 7) {
            textQuestion = getString(R.string.flag_question);
        } else if (questionType == 4) {
            textQuestion = getResources().getString(R.string.animal_question);
        } else if (questionType == 5) {
            textQuestion = getResources().getString(R.string.nature_question);
        }

        return textQuestion;

    }

    // places the four answers at random positions
    private void setShuffledAnswers(String ans1, String ans2, String ans3, String ans4) {

        // Builds a random permutation. Each round draws a random remaining answer number and a
        // random remaining slot, puts that answer in that slot, then removes both from their
        // lists. Example: if index=2 and indexIsPos=0, ans3 goes into slot 0, leaving answers
        // [1,2,4] and slots [1,2,3] for the next draw.
        Random r = new Random();
        int low = 0;
        int high = 4;
        int index = r.nextInt(high - low) + low;
        int indexIsPos = r.nextInt(high - low) + low;

        ArrayList<Integer> answersIndex = new ArrayList<>();
        answersIndex.add(1);
        answersIndex.add(2);
        answersIndex.add(3);
        answersIndex.add(4);

        ArrayList<Integer> positionIndex = new ArrayList<>();
        positionIndex.add(0);
        positionIndex.add(1);
        positionIndex.add(2);
        positionIndex.add(3);

        String[] shuffledAnswers = new String[4];

        int numVal = answersIndex.get(index);
        int pos = positionIndex.get(indexIsPos);

        // Four rounds, one per answer, so each slot 0 to 3 is filled exactly once.
        for (int j = 1; j <= 4; j++) {

            if (numVal == 1) {
                shuffledAnswers[pos] = ans1;
            } else if (numVal == 2) {
                shuffledAnswers[pos] = ans2;
            } else if (numVal == 3) {
                shuffledAnswers[pos] = ans3;
            } else if (numVal == 4) {
                shuffledAnswers[pos] = ans4;
            }

            // On the fourth round the lists are not shrunk again; they would be empty, and
            // nextInt(0) throws IllegalArgumentException.
            if (j < 4) {
                // index is a primitive int, so the remove(int) overload removes by position rather
                // than by the Integer value.
                answersIndex.remove(index);
                answersIndex.trimToSize();
                positionIndex.remove(indexIsPos);
                positionIndex.trimToSize();

                // (size-1)-0+1 equals size, giving a range of 0 to size-1. answersIndex.size()
                // serves both draws because the two lists shrink together and stay the same
                // length.
                index = r.nextInt((answersIndex.size() - 1) - low + 1) + low;
                indexIsPos = r.nextInt((answersIndex.size() - 1) - low + 1) + low;

                pos = positionIndex.get(indexIsPos);
                numVal = answersIndex.get(index);
            }

        }

        answer1View.setText(shuffledAnswers[0]);
        answer2View.setText(shuffledAnswers[1]);
        answer3View.setText(shuffledAnswers[2]);
        answer4View.setText(shuffledAnswers[3]);

    }

    /**
     * Takes the view's drawing cache as a bitmap and passes it straight on to be written and
     * shared.
     */
    private void captureView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap bitmap = view.getDrawingCache();
        saveBitmapToCache(bitmap);
    }

    /**
     * Writes a JPEG at quality 100. mkdirs returns false when the folder already exists, and that
     * result is ignored. Sharing starts only after the stream closes; an IOException prints the
     * trace and skips sharing.
     */
    private void saveBitmapToCache(Bitmap bitmap) {
        try {
            File imagesFolder = new File(getCacheDir(), "images");
            imagesFolder.mkdirs();

            // The fixed file name means each share overwrites the previous image.
            FileOutputStream fos = new FileOutputStream(imagesFolder + "/" + "image.jpeg");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();


            shareSavedImage();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the path saveBitmapToCache wrote. getUriForFile throws IllegalArgumentException
     * unless the authority matches a declared FileProvider whose paths include this folder.
     */
    private void shareSavedImage() {
        File imagesFolder = new File(getCacheDir(), "images");
        File file = new File(imagesFolder, "image.jpeg");

        Uri uri = FileProvider.getUriForFile(ShareQuestionActivity.this, "qualatix.com.quiz360.myapp.fileprovider", file);

        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without storage
            // permission; the MIME type comes from the provider, based on the .jpeg extension.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(intent, getString(R.string.share_on)));

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While this screen is resumed, ApplicationData.visibleActivity holds the class name
        // "ShareQuestionActivity". It is cleared to "" on pause.
        ApplicationData.visibleActivity = "";
        IronSource.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        ApplicationData.visibleActivity = this.getClass().getSimpleName();
        IronSource.onResume(this);

    }

    /**
     * The locale is applied before the ViewPump wrap, so resources and inflated views use the
     * chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = applyLanguage(newBase);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads the "lang" preference, sets it as the JVM default locale, and returns a context
     * configured with it. SDK_INT > 24 means API 25 and up, where a copied Configuration feeds
     * createConfigurationContext. Older versions instead change the shared Resources configuration
     * in place and return the same context.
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
