/*
 * Shows Wikipedia search suggestions from a Cursor by reading columns 1, 2 and 3 as the title,
 * text and image address. newView inflates the same item layout that WikipediaResultAdapter uses,
 * and bindView fills it from the cursor's current row.
 */
package app.quiz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import qualatix.com.quiz360.R;

public class WikipediaSearchAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    Context context;

    public WikipediaSearchAdapter(Context context, Cursor c) {
        // Passing false turns off automatic requerying when the cursor's data changes.
        super(context, c, false);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Any exception while binding is recorded and logged, which can leave the row partly
        // filled.
        try {
            TextView articleTitle = (TextView) view.findViewById(R.id.articleTitle);
            // Each view is null-checked, so the layout can leave out any of the three views.
            if (articleTitle != null) {
                articleTitle.setText(cursor.getString(1));
            }
            TextView articleText = (TextView) view.findViewById(R.id.articleText);
            if (articleText != null) {
                articleText.setText(cursor.getString(2));
            }
            ImageView articleImage = (ImageView) view.findViewById(R.id.articleImage);
            if (articleImage != null) {
                String imageUrl = cursor.getString(3);
                // An empty or null address cancels any pending load for this reused view and shows
                // the local placeholder instead.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.ls_wiki).into(articleImage);
                } else {
                    Picasso.get().cancelRequest(articleImage);
                    articleImage.setImageResource(R.drawable.ls_wiki);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("quiz360log","ex: "+ex.getMessage());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.wikipedia_search_item, parent, false);
    }
}
