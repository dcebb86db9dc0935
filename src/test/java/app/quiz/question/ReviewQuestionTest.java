package app.quiz.question;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReviewQuestionTest {

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        runner = new AppRunner(null);
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Backend.get().reset();
        runner.signedIn("Zed Tester");
        prefs = new PreferenceHelper(runner.app);
        prefs.putString("lang", "en");
    }

    @Test
    public void scratch() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        runner.settle(500);
        main.findViewById(R.id.reviewQuestion).performClick();
        for (int k = 0; k < 20; k++) {
            runner.settle(0);
            com.lorentzos.flingswipe.SwipeFlingAdapterView sv = main.findViewById(R.id.frame);
            StringBuilder ids = new StringBuilder();
            if (ApplicationData.reviewQuestions != null) for (qualatix.com.quiz360.model.QuestionData q : ApplicationData.reviewQuestions) ids.append(q.getId()).append(' ');
            String tl;
            try { tl = String.valueOf(sv == null ? "nosv" : sv.getTopCardListener()); } catch (Exception e) { tl = e.toString(); }
            System.out.println("k" + k + " ids=" + ids + " tl=" + tl + " w=" + (sv == null ? -1 : sv.getWidth()) + " children=" + (sv == null ? -1 : sv.getChildCount()));
        }
        runner.settle(1800);
        System.out.println("TEXT1 " + AppRunner.visibleText(main));
        System.out.println("Q " + ApplicationData.reviewQuestions.size() + " " + ((TextView) main.findViewById(R.id.frame).findViewById(R.id.questionText)).getText());
        main.findViewById(R.id.okButton).performClick();
        runner.settle(800);
        System.out.println("Q " + ApplicationData.reviewQuestions.size() + " up=" + ApplicationData.upVotes + " down=" + ApplicationData.downVotes);
        main.findViewById(R.id.deleteButton).performClick();
        runner.settle(800);
        main.findViewById(R.id.skipButton).performClick();
        runner.settle(800);
        main.findViewById(R.id.okButton).performClick();
        runner.settle(800);
        System.out.println("Q " + ApplicationData.reviewQuestions.size() + " up=" + ApplicationData.upVotes + " down=" + ApplicationData.downVotes);
        main.findViewById(R.id.addQuestion).performClick();
        runner.settle(1000);
        System.out.println("VOTES " + Backend.get().votes());
        System.out.println(Backend.get().requests());
    }
}
