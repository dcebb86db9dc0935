package scratchrest;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.activities.*;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScratchRestTest {
    private static void questions() {
        ApplicationData.activeQuestions = new ArrayList<>();
        ApplicationData.answeredQuestions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            QuestionData q = new QuestionData();
            q.setId(100 + i); q.setQuestionType(1); q.setQuestion("Question number " + i);
            q.setAnswer1("Answer " + i); q.setIsUsed(true); q.setDidAnswerCorrect(i != 1);
            ApplicationData.answeredQuestions.add(q);
        }
    }
    @Test
    public void completed() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppRunner r = new AppRunner(System.out);
        r.signedIn("Ada Quiz");
        questions();
        Intent i = new Intent(r.app, LevelCompleted.class).putExtra("noq", 3).putExtra("correctAnswers", 2).putExtra("timeLeft", 30500L);
        r.launch(LevelCompleted.class, i);
        r.settle(6000);
        System.out.println("AFTER: " + AppRunner.visibleText(r.current()));
    }
    @Test
    public void failed() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppRunner r = new AppRunner(System.out);
        r.signedIn("Ada Quiz");
        questions();
        Intent i = new Intent(r.app, LevelFailed.class).putExtra("noq", 3).putExtra("correctAnswers", 1).putExtra("timeLeft", 500L);
        r.launch(LevelFailed.class, i);
        r.settle(6000);
        System.out.println("AFTER: " + AppRunner.visibleText(r.current()));
    }
}
