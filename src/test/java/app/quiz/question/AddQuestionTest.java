package app.quiz.question;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AddQuestionTest {

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        runner = new AppRunner(System.out);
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
        ((EditText) main.findViewById(R.id.questionText)).setText("Which planet is called the Red Planet?");
        ((EditText) main.findViewById(R.id.correctAnswer)).setText("Mars");
        ((EditText) main.findViewById(R.id.wrongAnswer1)).setText("Venus");
        ((EditText) main.findViewById(R.id.wrongAnswer2)).setText("Jupiter");
        ((EditText) main.findViewById(R.id.wrongAnswer3)).setText("Saturn");
        ((android.widget.Spinner) main.findViewById(R.id.selectCategory)).setSelection(2);
        runner.settle(300);
        SearchView search = main.findViewById(R.id.wikiSearchView);
        AutoCompleteTextView text = search.findViewById(R.id.search_src_text);
        text.requestFocus();
        search.setQuery("Marie", false);
        runner.settle(1500);
        System.out.println("cursor " + search.getSuggestionsAdapter().getCount() + " popup " + text.isPopupShowing());
        text.showDropDown();
        runner.settle(100);
        ListPopupWindow popup = ReflectionHelpers.getField(text, "mPopup");
        System.out.println("showing " + popup.isShowing() + " " + text.hasFocus() + " " + text.hasWindowFocus());
        System.out.println("click " + popup.performItemClick(0));
        runner.settle(300);
        main.findViewById(R.id.submitQuestion).performClick();
        runner.settle(1500);
        System.out.println(AppRunner.visibleText(main));
        System.out.println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println(Backend.get().addedQuestions());
        System.out.println(Backend.get().requests());
    }
}
