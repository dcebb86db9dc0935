package qualatix.com.quiz360.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager of the game-over review list. GameOverActivity moves the list itself
 * with its own snap-to-start smooth scroller passed to startSmoothScroll.
 */
public class CustomScrollLayoutManager extends LinearLayoutManager {

    public CustomScrollLayoutManager(Context context) {
        super(context);
    }
}
