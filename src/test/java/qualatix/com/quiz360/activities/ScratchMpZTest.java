package qualatix.com.quiz360.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.*;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScratchMpZTest {
    @Test
    public void scratch() throws Exception {
        AppRunner runner = new AppRunner(null);
        Robolectric.setupContentProvider(PicassoProvider.class, "qualatix.com.quiz360.com.squareup.picasso");
        Backend.get().reset();
        runner.signedIn("Ada Quiz");
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        prefs.putString("lang", "en");
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent().putExtra("tabSelect", 1));
        runner.settle(4000);
        RecyclerView gl = main.findViewById(R.id.games_list);
        View play = gl.getChildAt(1).findViewById(R.id.playButton);
        play.performClick();
        runner.settle(0);
        runner.out = System.out;
        MPGamePlayActivity g = (MPGamePlayActivity) runner.current();
        System.out.println(AppRunner.visibleText(g));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000)); runner.settle(0);
        g.findViewById(R.id.startGame).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000)); runner.settle(0);
        int[] B = {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4};
        for (int i = 0; i < 5 && runner.current() == g; i++) {
            QuestionData q = g.currentQuestion;
            System.out.println("Q " + q.getId() + " " + q.getQuestion() + " type " + q.getQuestionType());
            int t = q.getQuestionType();
            if (t == 9 || t == 10) {
                boolean st = t == 10 ? q.getAnswer1().equalsIgnoreCase("true") : ((TextView) g.findViewById(R.id.question_text)).getText().toString().equals(q.getQuestion().replace("XXX", q.getAnswer1()));
                g.findViewById(st ? R.id.true_button : R.id.false_button).performClick();
            } else g.findViewById(B[q.getCorrect() - 1]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600)); runner.settle(0);
        }
        runner.settle(1500);
        System.out.println("== now " + runner.current().getClass().getSimpleName() + "\n" + AppRunner.visibleText(runner.current()));
        System.out.println("results: " + Backend.get().roundResults());
        System.out.println("server game: rounds=" + Backend.get().games().get(0).rounds.size());
    }
}
