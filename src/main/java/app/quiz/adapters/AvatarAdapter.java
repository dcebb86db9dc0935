/*
 * Feeds a RecyclerView of selectable profile pictures: a fixed set of drawable ids is shuffled
 * once per adapter, and each cell shows one of them, except that position 0 always shows an
 * add-photo image and position 1 shows the user's Facebook photo when a facebook_id is stored.
 * Taps are passed to the UserProfileFragment, which either opens the gallery, takes a Facebook
 * photo URL saved under user_photo, or receives a drawable id. Cells fade in the first time their
 * position is reached while scrolling forward, and a recycled view has its animation cleared.
 */
package app.quiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import app.game.PreferenceHelper;
import app.quiz.question.UserProfileFragment;

import qualatix.com.quiz360.R;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {

    /**
     * Shuffled drawable ids. Its size is the item count, so positions 0 and 1 each take up an
     * entry even when they show a different image.
     */
    ArrayList<Integer> avatarIds;

    Context context;
    /**
     * May be null, in which case taps do nothing.
     */
    UserProfileFragment avatarSelectListener;
    /**
     * Highest position animated so far. It starts at -1 so that position 0 animates on its first
     * bind.
     */
    private int selectedPosition = -1;
    PreferenceHelper preferenceStore;

    /**
     * The preference store is created before the id list because onBindViewHolder reads it. The
     * list is built and shuffled here, so its order stays fixed for the life of this adapter.
     */
    public AvatarAdapter(Context baseContext, UserProfileFragment listener) {
        context = baseContext;
        preferenceStore = new PreferenceHelper(context);
        loadAvatarIds();

        avatarSelectListener = listener;
    }

    /**
     * Fades in a cell only when its position is past every position animated so far, so scrolling
     * back up does not replay it. Example: after positions 0–5 are bound, selectedPosition is 5.
     * Rebinding 3 does nothing, while binding 6 animates and raises it to 6.
     */
    private void animateItem(View v, int position) {
        if (position > selectedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            v.startAnimation(animation);
            selectedPosition = position;
        }
    }

    /**
     * Builds the 74 candidate ids and then shuffles them, so each new adapter lists them in a
     * different random order.
     */
    private void loadAvatarIds() {
        avatarIds = new ArrayList<>();
        avatarIds.add(R.drawable.av100);
        avatarIds.add(R.drawable.av101);
        avatarIds.add(R.drawable.av102);
        avatarIds.add(R.drawable.av103);
        avatarIds.add(R.drawable.av104);
        avatarIds.add(R.drawable.av105);
        avatarIds.add(R.drawable.av106);
        avatarIds.add(R.drawable.av107);
        avatarIds.add(R.drawable.av108);
        avatarIds.add(R.drawable.av109);
        avatarIds.add(R.drawable.av110);
        avatarIds.add(R.drawable.av111);
        avatarIds.add(R.drawable.av112);
        avatarIds.add(R.drawable.av113);
        avatarIds.add(R.drawable.av114);
        avatarIds.add(R.drawable.av115);
        avatarIds.add(R.drawable.av116);
        avatarIds.add(R.drawable.av117);
        avatarIds.add(R.drawable.av118);
        avatarIds.add(R.drawable.av119);
        avatarIds.add(R.drawable.av120);
        avatarIds.add(R.drawable.av121);
        avatarIds.add(R.drawable.av122);
        avatarIds.add(R.drawable.av123);
        avatarIds.add(R.drawable.av124);
        avatarIds.add(R.drawable.av125);
        avatarIds.add(R.drawable.av126);
        avatarIds.add(R.drawable.av127);
        avatarIds.add(R.drawable.av128);
        avatarIds.add(R.drawable.av129);
        avatarIds.add(R.drawable.av130);
        avatarIds.add(R.drawable.av131);
        avatarIds.add(R.drawable.av132);
        avatarIds.add(R.drawable.av133);
        avatarIds.add(R.drawable.av134);
        avatarIds.add(R.drawable.av135);
        avatarIds.add(R.drawable.av136);
        avatarIds.add(R.drawable.av137);
        avatarIds.add(R.drawable.av138);
        avatarIds.add(R.drawable.av140);
        avatarIds.add(R.drawable.av141);
        avatarIds.add(R.drawable.av142);
        avatarIds.add(R.drawable.av143);
        avatarIds.add(R.drawable.av144);
        avatarIds.add(R.drawable.av145);
        avatarIds.add(R.drawable.av146);
        avatarIds.add(R.drawable.av147);
        avatarIds.add(R.drawable.av148);
        avatarIds.add(R.drawable.av149);
        avatarIds.add(R.drawable.av150);
        avatarIds.add(R.drawable.av151);
        avatarIds.add(R.drawable.av152);
        avatarIds.add(R.drawable.av153);
        avatarIds.add(R.drawable.av154);
        avatarIds.add(R.drawable.av155);
        avatarIds.add(R.drawable.av156);
        avatarIds.add(R.drawable.av157);
        avatarIds.add(R.drawable.av158);
        avatarIds.add(R.drawable.av159);
        avatarIds.add(R.drawable.av160);
        avatarIds.add(R.drawable.av161);
        avatarIds.add(R.drawable.av164);
        avatarIds.add(R.drawable.av166);
        avatarIds.add(R.drawable.av167);
        avatarIds.add(R.drawable.av168);
        avatarIds.add(R.drawable.av170);
        avatarIds.add(R.drawable.av171);
        avatarIds.add(R.drawable.av172);
        avatarIds.add(R.drawable.av173);
        avatarIds.add(R.drawable.av174);
        avatarIds.add(R.drawable.av175);
        avatarIds.add(R.drawable.av176);
        avatarIds.add(R.drawable.av177);
        avatarIds.add(R.drawable.av178);

        Collections.shuffle(avatarIds);
    }


    /**
     * Sets the image for this position and attaches a click handler that captures the same
     * position. Position 1 checks facebook_id both here and again at click time, so the shown
     * image and the chosen one each follow the stored id at that moment.
     */
    @Override
    public void onBindViewHolder(@NonNull AvatarViewHolder holder, final int position) {
        if (position == 0) {
            holder.avatarImage.setImageResource(R.drawable.add_photo);
        } else if (position == 1) {//if user has facebook photo
            // An empty id means no Facebook photo, and the shuffled avatar at index 1 is shown
            // instead.
            String fbId = preferenceStore.getString("facebook_id");
            if (!fbId.isEmpty()) {
                // The stored id fills the format argument of the facebook_photo_url string, and
                // Picasso loads that URL into the view asynchronously.
                String url = context.getString(R.string.facebook_photo_url, fbId);
                Picasso.get()
                        .load(url)
                        .into(holder.avatarImage);
            } else {
                holder.avatarImage.setImageResource(avatarIds.get(position));
            }
        } else
            holder.avatarImage.setImageResource(avatarIds.get(position));
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (avatarSelectListener != null) {

                    // The picker is closed before the gallery is opened.
                    if (position == 0) {
                        avatarSelectListener.hideAvatarSelection();
                        avatarSelectListener.pickImageFromGallery();
                    } else if (position == 1) {
                        String fbId = preferenceStore.getString("facebook_id");
                        if (!fbId.isEmpty()) {
                            String url = context.getString(R.string.facebook_photo_url, fbId);
                            // The URL is saved under user_photo before setProfileImage receives -1
                            // in place of a drawable id. The picker is hidden only on this path
                            // and the gallery path. Plain avatar taps leave it open.
                            preferenceStore.putString("user_photo", url);
                            avatarSelectListener.hideAvatarSelection();
                            avatarSelectListener.setProfileImage(-1);
                        } else {
                            avatarSelectListener.setProfileImage(avatarIds.get(position));
                        }
                    } else
                        avatarSelectListener.setProfileImage(avatarIds.get(position));
                }

            }
        });
        // The container, not the image, is animated, which is why resetAnimation clears the
        // container.
        animateItem(holder.container, position);
    }

    @NonNull
    @Override
    public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_avatar_item, parent, false);
        return new AvatarViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return avatarIds.size();
    }

    @Override
    public void onViewRecycled(@NonNull AvatarViewHolder holder) {
        // Clears any fade still running, so a reused view does not carry a half-finished animation
        // into its new position.
        holder.resetAnimation();
    }

    public class AvatarViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarImage;
        RelativeLayout container;

        public AvatarViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImage = (CircleImageView) itemView.findViewById(R.id.userImage);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
        }

        public void resetAnimation() {
            container.clearAnimation();
        }


    }
}
