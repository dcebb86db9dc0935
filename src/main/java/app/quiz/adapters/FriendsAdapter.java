/*
 * Shows a list of friends with their name, avatar and a play button that opens a multiplayer game
 * against that friend. Binding loads either a remote image through Picasso or a bundled drawable
 * named by the image value. Clicking play checks the shared list of active games in
 * ApplicationData: it shows a waiting message, resumes the game, or starts a new one. The hosting
 * context must be an MPFriendsListActivity, because the click handler casts it to that type and to
 * Activity.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.game.PreferenceHelper;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MPFriendsListActivity;
import qualatix.com.quiz360.activities.MPGamePlayActivity;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.Friend;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.utils.Utils;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder>
{
    Context context;
    List<Friend> friends;
    PreferenceHelper settings;
    public FriendsAdapter(Context context, List<Friend> friends)
    {
        this.context = context;
        this.friends = friends;
        settings = new PreferenceHelper(context);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, final int position)
    {

        // Display names are passed through Utils.shortenName with limit 13.
        holder.nameText.setText(Utils.shortenName(friends.get(position).getDisplayName(),13));


        // A value goes to Picasso when it starts with "http", or contains no "av", and does not
        // contain "silo_man"; e.g. "avatar_3" is looked up as a drawable instead.
        String imageUrl = friends.get(position).getImageUrl();

        // remote images are loaded, bundled avatars are looked up by name
        if (imageUrl!=null && !imageUrl.isEmpty() && (imageUrl.startsWith("http") || imageUrl.indexOf("av")<0) && imageUrl.indexOf("silo_man")<0)
        {
            Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.silo_man)
                    .into(holder.userImage);
        }
        else
        {
            // The match is a substring anywhere in the value, so any non-http value containing
            // "av", or any value containing "silo_man", takes this path. A null, empty or unknown
            // name falls back to silo_man.
            Picasso.get().cancelRequest(holder.userImage);
            // Canceling first stops a pending remote load from an earlier bind of this recycled
            // view from overwriting the bundled image; getIdentifier gives 0 for unknown names.
            int imageId = imageUrl != null ? context.getResources().getIdentifier(imageUrl, "drawable", context.getPackageName()) : 0;

            if (imageId>0)
            {
                holder.userImage.setImageResource(imageId);
            }
            else
                holder.userImage.setImageResource(R.drawable.silo_man);
        }




        // The position is captured at bind time, and the friend's data is read again when the
        // button is clicked.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final String displayName = friends.get(position).getDisplayName();
                final int id = friends.get(position).getId();
                final String imageUrl = friends.get(position).getImageUrl();

                int existActiveGameId = -1;
                boolean isPendingGame = false;
                boolean isMyTurn = false;

                ArrayList<GameData> activeGames = ApplicationData.getGames();

                if (activeGames!=null)
                {
                    // Stops at the first active game against this friend, so at most one of the
                    // two flags is set.
                    for(GameData gameData: ApplicationData.getGames())
                    {
                        if (gameData.getOpID() == id && gameData.isActive())
                        {
                            existActiveGameId = gameData.getGameId();

                            if (!gameData.isMyTurn())
                            {
                                isPendingGame = true;
                            }
                            else
                                isMyTurn = true;

                            break;
                        }
                    }
                }



                // Opponent's turn shows a waiting message, my turn resumes that game by id, and no
                // active game starts a new one.
                if (isPendingGame)
                {
                    ((MPFriendsListActivity)context).showPendingGameMessage(displayName);


                }
                else if (isMyTurn)
                {
                    // The list activity is finished after launch, so going back does not return to
                    // it.
                    Intent intent = new Intent(context, MPGamePlayActivity.class);
                    intent.putExtra("game_id", existActiveGameId);

                    context.startActivity(intent);

                    ((Activity)context).overridePendingTransition(R.anim.activity_slide_in_from_right,R.anim.activity_slide_out_to_left);

                    ((Activity)context).finish();


                }
                else
                {
                    // A new game is described by the opponent's details and always uses game type
                    // 1.
                    Intent intent = new Intent(context, MPGamePlayActivity.class);
                    intent.putExtra("isNewFriendGame", true);
                    intent.putExtra("opName", displayName);
                    intent.putExtra("opId", id);
                    intent.putExtra("gameType", 1);
                    intent.putExtra("opImageUrl", imageUrl);
                    intent.putExtra("opCountry", friends.get(position).getCountry());

                    context.startActivity(intent);

                    ((Activity)context).overridePendingTransition(R.anim.activity_slide_in_from_right,R.anim.activity_slide_out_to_left);

                    ((Activity)context).finish();
                }


            }});
    }


    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View personView = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_list_item, parent,false);

        FriendViewHolder friendViewHolder = new FriendViewHolder(personView);

        return friendViewHolder;
    }



    @Override
    public int getItemCount() {
        // The list must be non-null; unlike the other adapters, there is no null check.
        return friends.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder
    {
        CircleImageView userImage;
        TextView nameText;
        Button playButton;

        public FriendViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.userImage);
            nameText = itemView.findViewById(R.id.nameTV);
            playButton = itemView.findViewById(R.id.playButton);
        }
    }

}
