/*
 * Binds a list of Comment objects into RecyclerView rows that show the comment text, user name,
 * date and an avatar. setComments swaps the whole list and rebinds every row. onBindViewHolder
 * fills each row, hides the separator line on the last one, then hands the image url to
 * loadAvatar. loadAvatar picks one of three image sources: a bundled drawable, a Picasso download,
 * or a bitmap from Utils.loadBitmap.
 */
package app.quiz.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.game.PreferenceHelper;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.Comment;
import qualatix.com.quiz360.model.QuestionReviewItem;
import qualatix.com.quiz360.utils.Utils;

public class CommentAdapter  extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Every callback indexes straight into this list, so it must be non-null before the adapter is
     * attached to a RecyclerView.
     */
    List<Comment> comments;
    QuestionReviewItem reviewItem;
    Context context;
    PreferenceHelper prefs;
public CommentAdapter(Context context, QuestionReviewItem reviewItem, List<Comment> comments) {
    this.context = context;
    this.prefs = new PreferenceHelper(context);
    this.reviewItem = reviewItem;
    this.comments = comments;


}

/**
 * Replaces the list reference and calls notifyDataSetChanged, so every visible row is rebound; no
 * item-level diffing is done.
 */
public void setComments(List<Comment> comments) {
    this.comments = comments;
    notifyDataSetChanged();
}


    /**
     * Caches the view lookups of one question_comment_item row so binding does not repeat
     * findViewById.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
    TextView commentTextView;
    TextView commentDateView;
        TextView userNameView;
    CircleImageView avatarImage;
    ImageView bottomLine;
        ConstraintLayout holderLayout;
    public CommentViewHolder(View itemView) {
        super(itemView);
        avatarImage=(CircleImageView) itemView.findViewById(R.id.userImageView);
        bottomLine=(ImageView) itemView.findViewById(R.id.imageBottomLine);
        holderLayout=(ConstraintLayout) itemView.findViewById(R.id.holderLo);
        userNameView=(TextView) itemView.findViewById(R.id.userNameTv);
        commentDateView=(TextView) itemView.findViewById(R.id.commentDateTv);
        commentTextView=(TextView) itemView. findViewById(R.id.commentTv);
    }
}

    @Override
    public void onViewRecycled(@NonNull CommentViewHolder holder) {

    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only to build correct layout params.
        View contactView= LayoutInflater.from(parent.getContext()).inflate(R.layout.question_comment_item, parent, false);
        CommentViewHolder vh=new CommentViewHolder(contactView);
        return  vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        holder.commentTextView.setText(comments.get(position).getCommentText());
        holder.userNameView.setText(comments.get(position).getUserName());
        holder.commentDateView.setText(comments.get(position).getCommentDate());
        // Only the last row hides its bottom line; with 3 comments, position 2 hides it and 0 and
        // 1 show it. The explicit VISIBLE branch is needed because a recycled holder keeps
        // whatever visibility it had before.
        if(position==comments.size()-1)
            holder.bottomLine.setVisibility(View.INVISIBLE);
        else
            holder.bottomLine.setVisibility(View.VISIBLE);

        loadAvatar(comments.get(position).getImageUrl(),holder);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    // Avatar names and missing urls map to bundled drawables, http urls are loaded remotely, anything else is a local bitmap
    private void loadAvatar(String url, CommentViewHolder holder) {
        // Cancels any pending Picasso load for this reused ImageView, so a slow earlier download
        // cannot land on the avatar of a different comment.
        Picasso.get().cancelRequest(holder.avatarImage);
        // Any non-http url containing "av" or "silo_man" takes this branch; http urls are always
        // loaded remotely.
        if(url==null || url.isEmpty() || (!url.startsWith("http") && (url.indexOf("av")>=0 || url.indexOf("silo_man")>=0))){
            // getIdentifier returns 0 when no drawable has that name, and a null url skips the
            // lookup with 0. Any result of 0 or less falls back to silo_man_lb.
            int resid = url != null ? context.getResources().getIdentifier(url, "drawable", context.getPackageName()) : 0;

            if(resid > 0)
                holder.avatarImage.setImageResource(resid);
            else
                holder.avatarImage.setImageResource(R.drawable.silo_man_lb);

        }
        else if(url.startsWith("http")){
            // The silo_man drawable is shown until the download finishes.
            Picasso.get().load(url).placeholder(R.drawable.silo_man).into(holder.avatarImage);
        }
        else{
            // Only non-http urls that contain neither "av" nor "silo_man" reach here; the bitmap
            // Utils.loadBitmap returns is set directly.
            Bitmap bitmap  = Utils.loadBitmap(context, url);
            holder.avatarImage.setImageBitmap(bitmap);
        }
    }
}
