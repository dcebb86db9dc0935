/*
 * Shows the multiplayer games list held in ApplicationData.getGames(), where each entry is either
 * a game row (view type 0) or a group header (view type 1). getItemViewType reads the entry's
 * type, and onCreateViewHolder inflates the matching layout. The holder fills only the fields that
 * layout contains, and onBindViewHolder then fills a game row or a header from the same entry.
 * Game rows combine data from the list entry with the user's name, photo and country, which are
 * read from PreferenceHelper. The play, view and delete buttons are switched according to whether
 * the game is active and whose turn it is.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.game.MessageUtils;
import app.game.PreferenceHelper;
import spans.SeparatorSpan;

import java.util.Calendar;
import java.util.Locale;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MPGamePlayActivity;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.utils.Utils;

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameViewHolder> {
    /**
     * A game row has every view field filled and groupHeader null; a header row has only
     * groupHeader filled, so the item fields stay null and must not be touched for view type 1.
     */
    public class GameViewHolder extends RecyclerView.ViewHolder

    {
        TextView userName, opName, resultText, viewButton;
        ImageView opImage, userImage, opFlag, userFlag, userWinnerIcon, opWinnerIcon, userWinnerBg, opWinnerBg;
        Button playButton;
        ImageButton deleteButton;
        TextView groupHeader;
        ConstraintLayout container;

        public GameViewHolder(View v)

        {
            super(v);
            groupHeader = v.findViewById(R.id.group_header);
            // Header rows only contain the group title
            if (groupHeader == null) {
                container = v.findViewById(R.id.container);
                userImage = v.findViewById(R.id.userImage);
                opImage = v.findViewById(R.id.opImage);
                opFlag = v.findViewById(R.id.opFlag);
                userFlag = v.findViewById(R.id.userFlag);
                userWinnerBg = v.findViewById(R.id.userImageWinnerBG);
                opWinnerBg = v.findViewById(R.id.opImageWinnerBG);
                playButton = v.findViewById(R.id.playButton);
                viewButton = v.findViewById(R.id.viewButton);
                resultText = v.findViewById(R.id.resultTv);
                opName = v.findViewById(R.id.opName);
                userName = v.findViewById(R.id.userName);
                userWinnerIcon = v.findViewById(R.id.userWinner);
                opWinnerIcon = v.findViewById(R.id.opWinner);
                deleteButton=v.findViewById(R.id.deleteGameButton);

            }
        }

        public void resetView() {
        }

    }

    private int lastAnimatedPosition = -1;
    Context context;
    PreferenceHelper prefs;
    boolean enabled;
    String playButtonText = "";
    String viewButtonText = "";

    /**
     * The language is applied before the button labels are looked up, so the cached play and view
     * texts come out in the chosen language. They are read once here rather than on every bind.
     */
    public GameListAdapter(Context context, boolean enabled) {
        this.enabled = enabled;
        this.context = context;
        prefs = new PreferenceHelper(context);
        Utils.applyLanguage(context, prefs);
        playButtonText = Utils.getStringForLocale(Locale.getDefault(), R.string.play_short, context);
        viewButtonText = Utils.getStringForLocale(Locale.getDefault(), R.string.view, context);
    }


    /**
     * A null URL leaves the view's current image untouched. An empty URL shows the default
     * drawable. A value containing "av" (unless it starts with "http") or "siol_man" is used as a
     * drawable resource name.
     * Anything else is a local file unless it starts with "http", which also covers https.
     */
    private void loadOpponentImage(ImageView opImg, String imageUrl) {


        if (imageUrl != null) {
            // Cancelling any pending Picasso request first keeps a slow download from an earlier
            // binding of this recycled view from overwriting the image chosen now.
            Picasso.get().cancelRequest(opImg);
            if ((imageUrl.isEmpty() || (!imageUrl.startsWith("http") && imageUrl.indexOf("av") >= 0) || imageUrl.indexOf("siol_man") >= 0)) {
                if (imageUrl.isEmpty()) {
                    opImg.setImageResource(R.drawable.silo_man);

                } else {

                    // A name such as an avatar drawable name is resolved to a resource id at
                    // runtime through getIdentifier.
                    opImg.setImageResource(context.getResources().getIdentifier(imageUrl, "drawable", context.getPackageName()));
                }

            } else {

                if (!imageUrl.startsWith("http")) {

                    opImg.setImageBitmap(Utils.loadBitmap(context, imageUrl));

                } else {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.silo_man).into(opImg);
                }


            }


        }
    }

    /**
     * Applies the same four-way choice as loadOpponentImage to the photo stored under the
     * "user_photo" preference, with no null check on the stored value.
     */
    private void loadUserImage(ImageView userImg) {


        String userImageUrl = prefs.getString("user_photo");
        if ((userImageUrl.isEmpty() || (!userImageUrl.startsWith("http") && userImageUrl.indexOf("av") >= 0) || userImageUrl.indexOf("siol_man") >= 0)) {
            if (userImageUrl.isEmpty()) {
                userImg.setImageResource(R.drawable.silo_man);

            } else {

                userImg.setImageResource(context.getResources().getIdentifier(userImageUrl, "drawable", context.getPackageName()));
            }

        } else {

            if (!userImageUrl.startsWith("http")) {

                userImg.setImageBitmap(Utils.loadBitmap(context, userImageUrl));

            } else {
                Picasso.get().load(userImageUrl).placeholder(R.drawable.silo_man).into(userImg);
            }


        }


    }

    @Override
    public int getItemCount() {

        // A null games list counts as empty, so the list shows no rows before the games are
        // loaded.
        if (ApplicationData.getGames() != null)
            return ApplicationData.getGames().size();
        return 0;
    }

    @Override
    public void onBindViewHolder(GameViewHolder holder, final int position) {

        // Only type 0 rows reach the item views; onCreateViewHolder pairs that type with the
        // mp_game_item layout, whose holder has them.
        if (ApplicationData.getGames().get(position).getViewType() == 0) {

            if (ApplicationData.getGames().get(position).isShouldHighlight()) {
                // The highlight lasts until getHighlighTime, a millisecond timestamp. Once it has
                // passed, the row turns white and the flag is cleared, so later binds skip the
                // time check.
                if (ApplicationData.getGames().get(position).getHighlighTime() > Calendar.getInstance().getTimeInMillis()) {

                    // Every branch sets the background, because a recycled container would
                    // otherwise keep the colour of the row it showed before.
                    holder.container.setBackgroundColor(context.getResources().getColor(R.color.mp_updated_item));

                } else {
                    holder.container.setBackgroundColor(context.getResources().getColor(R.color.white));
                    ApplicationData.getGames().get(position).setShouldHighlight(false);
                }
            } else {
                holder.container.setBackgroundColor(context.getResources().getColor(R.color.white));

            }
            loadUserImage(holder.userImage);
            loadOpponentImage(holder.opImage, ApplicationData.getGames().get(position).getOpImageUrl());


            // Both names are cut down by Utils.shortenName with a limit of 13, so that long names
            // fit beside the score.
            holder.userName.setText(Utils.shortenName(prefs.getString("user_name"), 13));
            holder.opName.setText(Utils.shortenName(ApplicationData.getGames().get(position).getOpDisplayName(), 13));
            Utils.loadIconResource(holder.opFlag, ApplicationData.getGames().get(position).getOpCountryName(), context);
            Utils.loadIconResource(holder.userFlag, prefs.getString("user_country"), context);

            final String userRW = "" + ApplicationData.getGames().get(position).getUserRoundWins();
            final String opRW = "" + ApplicationData.getGames().get(position).getOpRoundWins();
            final String onGoingScore = userRW + " : " + opRW;
            // Only the colon is styled. For 3 and 1 round wins the text is "3 : 1", indexOf(":")
            // is 2, and so the span covers [2,3). That character is drawn gray at 86% size with a
            // SeparatorSpan.
            SpannableString span = new SpannableString(onGoingScore);
            span.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#b3b0c4")), onGoingScore.indexOf(":"), onGoingScore.indexOf(":") + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new RelativeSizeSpan(0.86F), onGoingScore.indexOf(":"), onGoingScore.indexOf(":") + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new SeparatorSpan(), onGoingScore.indexOf(":"), onGoingScore.indexOf(":") + 1, 0);
            holder.resultText.setText(span);
            holder.resultText.setGravity(Gravity.CENTER);

            // Active games hide every winner marker. Whether play, delete or neither is offered
            // then depends on whose turn it is.
            if (ApplicationData.getGames().get(position).isActive()) {
                holder.userWinnerIcon.setVisibility(View.INVISIBLE);
                holder.opWinnerIcon.setVisibility(View.INVISIBLE);
                holder.userWinnerBg.setVisibility(View.INVISIBLE);
                holder.opWinnerBg.setVisibility(View.INVISIBLE);
                // When it is the opponent's turn, neither play nor view is offered, and delete
                // appears only if the game entry allows it.
                if (!ApplicationData.getGames().get(position).isMyTurn()) {
                    holder.playButton.setVisibility(View.GONE);
                    holder.viewButton.setVisibility(View.GONE);
                    if(ApplicationData.getGames().get(position).isDelete())
                    {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                    // The listener looks up the game id by the bound position when it is clicked,
                    // and MessageUtils performs the delete.
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new MessageUtils().deleteGame(context,
                                    ApplicationData.getGames().get(position).getGameId());
            }
                    });

                }
                else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.viewButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    // An empty cached label leaves the button's layout text in place.
                    if (!playButtonText.isEmpty())
                        holder.playButton.setText(playButtonText);
                    holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // The game screen opens only when ApplicationData.soundReady is set;
                            // otherwise the no-internet message is shown. The cast that follows
                            // requires the adapter's context to be an Activity.
                            if (ApplicationData.soundReady) {
                                Intent i = new Intent(context, MPGamePlayActivity.class);
                                // The game id and the list position are passed as extras, under
                                // the keys "game_id" and "indexId", to MPGamePlayActivity.
                                i.putExtra("game_id", ApplicationData.getGames().get(position).getGameId());
                                i.putExtra("indexId", position);
                                context.startActivity(i);
                                ((Activity) context).overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);

                            } else {
                                MessageUtils.show(context, context.getString(R.string.no_internet_connection), R.color.h2h_green_bg_dark, 0);


                            }

                        }
                    });
                }

            } else

            {
                // Finished games offer only the view button, and the winner markers are chosen by
                // comparing round wins.
                holder.playButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.viewButton.setVisibility(View.VISIBLE);
                if (!viewButtonText.isEmpty())
                    holder.viewButton.setText(viewButtonText);

                // The side with more round wins gets both its winner icon and its highlight
                // background; for example 4 to 2 marks the user. A tie hides all four markers.
                if (ApplicationData.getGames().get(position).getUserRoundWins() > ApplicationData.getGames().get(position).getOpRoundWins()) {
                    holder.userWinnerIcon.setVisibility(View.VISIBLE);
                    holder.opWinnerIcon.setVisibility(View.INVISIBLE);
                    holder.userWinnerBg.setVisibility(View.VISIBLE);

                    holder.opWinnerBg.setVisibility(View.INVISIBLE);
                } else if (ApplicationData.getGames().get(position).getUserRoundWins() < ApplicationData.getGames().get(position).getOpRoundWins()) {
                    holder.userWinnerIcon.setVisibility(View.INVISIBLE);
                    holder.opWinnerIcon.setVisibility(View.VISIBLE);
                    holder.userWinnerBg.setVisibility(View.INVISIBLE);
                    holder.opWinnerBg.setVisibility(View.VISIBLE);

                } else {
                    holder.userWinnerIcon.setVisibility(View.INVISIBLE);
                    holder.opWinnerIcon.setVisibility(View.INVISIBLE);
                    holder.userWinnerBg.setVisibility(View.INVISIBLE);
                    holder.opWinnerBg.setVisibility(View.INVISIBLE);
                }
            }


        } else if (ApplicationData.getGames().get(position).getViewType() == 1) {

            // Header rows show only the entry's header text.
            holder.groupHeader.setText(ApplicationData.getGames().get(position).getHeaderText());


        }

    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view

        if (viewType == 0) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mp_game_item, parent, false);
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Each game row is sized to 30% of the list's current height, so a parent 1000 px tall
            // gives rows of 300 px.
            int newHeight = (int) (parent.getHeight() * 0.3);
            layoutParams.height = newHeight;
            v.setLayoutParams(layoutParams);

            GameViewHolder vh = new GameViewHolder(v);
            return vh;
        } else {

            // Any view type other than 0 inflates the group header layout.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mp_games_list_group_header, parent, false);
            GameViewHolder vh = new GameViewHolder(v);
            return vh;
        }

    }

    /**
     * The type comes from the same list entry that onBindViewHolder reads, which keeps layout and
     * binding in step.
     */
    @Override
    public int getItemViewType(int position) {
        return ApplicationData.getGames().get(position).getViewType();
    }

    @Override
    public void onViewRecycled(GameViewHolder holder)

    {
        // resetView is called whenever a row is recycled.
        holder.resetView();
    }
}
