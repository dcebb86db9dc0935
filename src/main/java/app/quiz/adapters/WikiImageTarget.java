/*
 * Receives the article thumbnail that WikiSummaryCallback asks Picasso to load for one question
 * row. It sizes that row's image view to the bitmap, records the size and URL on the review item,
 * and shows the bitmap so the flowing summary text wraps around it. Recording the URL lets later
 * binds reload the image through ReviewAdapter.loadWikiImage without a new summary request. The
 * failure and placeholder callbacks do nothing.
 */
package app.quiz.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class WikiImageTarget implements Target {
    /**
     * Supplies the holder and review item captured when the summary request was made.
     */
    final WikiSummaryCallback summaryCallback;
    final String imageUrl;

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio;
        ratio = (float) width / height;
        // A bitmap wider than tall gets a view of its own size: 600x300 gives ratio 2, height 300
        // and width 600. A square bitmap leaves the current layout size.
        if (ratio > 1) {
            summaryCallback.holder.wikiTextImage.getLayoutParams().height = (int) (((float) width / ratio));
            summaryCallback.holder.wikiTextImage.getLayoutParams().width = (int) (summaryCallback.holder.wikiTextImage.getLayoutParams().height * ratio);
        } else if (ratio < 1) {
            summaryCallback.holder.wikiTextImage.getLayoutParams().height = (int) (((float) height / ratio));
            summaryCallback.holder.wikiTextImage.getLayoutParams().width = (int) (summaryCallback.holder.wikiTextImage.getLayoutParams().height * ratio);
        }

        // Records whatever size the layout params hold after the branch above, together with the
        // URL, on the review item.
        summaryCallback.item.setWikipediaImageViewHeight(summaryCallback.holder.wikiTextImage.getLayoutParams().height);
        summaryCallback.item.setWikipediaImageViewWidth(summaryCallback.holder.wikiTextImage.getLayoutParams().width);
        summaryCallback.item.setWikipediaImageUrl(imageUrl);
        summaryCallback.holder.wikiTextImage.setImageBitmap(bitmap);
        summaryCallback.holder.wikiTextImage.requestLayout();
        summaryCallback.holder.wikiText.requestLayout();
    }

    WikiImageTarget(WikiSummaryCallback summaryCallback, String imageUrl){
        this.summaryCallback = summaryCallback;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
