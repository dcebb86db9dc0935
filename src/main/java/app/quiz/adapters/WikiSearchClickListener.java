/*
 * Opens SearchWikipedia for a result when a row's selection was cleared by
 * ReviewAdapter.onWikiSearchClick. It passes whether the stage was completed and uses the row's
 * adapter position as the request code.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import qualatix.com.quiz360.activities.SearchWikipedia;

class WikiSearchClickListener implements View.OnClickListener {
    final ReviewAdapter reviewAdapter;
    final ReviewAdapter.QuestionViewHolder holder;

    @Override
    public void onClick(View view) {
        // holder.position is read when the tap happens, so it reflects the holder's latest bind
        // rather than the bind that installed this listener.
        Intent intent = new Intent(reviewAdapter.context, SearchWikipedia.class);
        intent.putExtra("isSuccess", reviewAdapter.stage.isCompleted());
        ((Activity) reviewAdapter.context).startActivityForResult(intent, holder.position);
    }

    WikiSearchClickListener(ReviewAdapter reviewAdapter, ReviewAdapter.QuestionViewHolder holder){
        this.reviewAdapter = reviewAdapter;
        this.holder = holder;
    }
}
