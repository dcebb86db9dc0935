/*
 * Binds Wikipedia search results, each with a title, text and optional image, to RecyclerView
 * rows. setResults swaps in a new list and redraws every row, and a null list produces zero rows.
 */
package app.quiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.WikipediaSearchResultItem;

public class WikipediaResultAdapter extends RecyclerView.Adapter<WikipediaResultAdapter.ResultHolder> {

    List<WikipediaSearchResultItem> results;
    Context context;

    public WikipediaResultAdapter(List<WikipediaSearchResultItem> results, Context context){
        this.results = results;
        this.context = context;
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wikipedia_search_item,parent,false);
        return new ResultHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // A null list, for example before any search has returned, shows no rows.
        if(results!=null)
            return results.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        holder.articleText.setText(results.get(position).getArticleText());
        holder.articleTitle.setText(results.get(position).getArticleTitle());
        // A null or empty image address cancels any pending Picasso load for this recycled view
        // and shows the placeholder, so an older image cannot appear on the wrong row.
        if(results.get(position).getImageUrl()!=null && !results.get(position).getImageUrl().isEmpty())
            Picasso.get().load(results.get(position).getImageUrl()).placeholder(R.drawable.wikipedia_no_image).into(holder.articleImage);
        else {
            Picasso.get().cancelRequest(holder.articleImage);
            holder.articleImage.setImageResource(R.drawable.wikipedia_no_image);
        }
    }

    public class ResultHolder extends RecyclerView.ViewHolder{
        ImageView articleImage;
        TextView articleTitle;
        TextView articleText;

        public ResultHolder(View itemView) {
            super(itemView);

            articleImage = itemView.findViewById(R.id.articleImage);
            articleTitle = itemView.findViewById(R.id.articleTitle);
            articleText = itemView.findViewById(R.id.articleText);
        }
    }

    /**
     * Replaces the list reference and redraws all rows with no change animation.
     */
    public void setResults(List results) {
        this.results = results;
        notifyDataSetChanged();
    }
}
