/*
 * Binds challenge rows in a RecyclerView, choosing one of four visual styles from each item's game
 * type and then overlaying a completed or open state. onBindViewHolder picks a bind method by game
 * type, and that method sets colors, background pattern, icon, texts and the credit line on the
 * holder. A second pass then toggles the play button, timer, points and result mark from the
 * challenge status. Every recycled holder can come back with any style, so each path sets
 * visibility and layout values both ways instead of relying on defaults.
 */
package app.quiz.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.GameUtils;
import app.game.PreferenceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.utils.Utils;

public class ChallengeAdapter extends  RecyclerView.Adapter<ChallengeAdapter.ChallengeViewHolder>
{
    Context context;
    List<ChallengeData> challenges;
    /**
     * One shared string: every row shows the same time-left text, fixed when the adapter is built.
     */
    String timeLeftText;
    /**
     * Read only by buildCreditText, to check the stored language setting.
     */
    PreferenceHelper settings;
    public ChallengeAdapter(Context context, List<ChallengeData> challenges, String timeLeft)
    {
        this.context = context;
        this.challenges = challenges;
        this.timeLeftText = timeLeft;
        settings = new PreferenceHelper(context);

    }


    /**
     * Styles a row from the item's own colors: background and stroke from the background color,
     * the timer from the secondary color, and the title, possibly localized, as bottom text.
     */
    private void bindRegularChallenge(ChallengeViewHolder holder, ChallengeData challengeData)
    {

        // Both backgrounds must be GradientDrawable shapes in the row layout; any other drawable
        // type makes these casts throw ClassCastException.
        GradientDrawable timerGradientDrawable =
                (GradientDrawable) holder.timerBg.getBackground();

        GradientDrawable itemLayoutGradientDrawable =
                (GradientDrawable) holder.itemView.getBackground();

        // Prepends an alpha byte of 0x59 to make a translucent stroke of the same color, e.g.
        // "#1E88E5" becomes "#591E88E5"; this only parses when the color is in six-digit #RRGGBB
        // form.
        String strokeColor = challengeData.getBackgroundColor().replace("#","#59");

        itemLayoutGradientDrawable.setStroke(Utils.dpToPx(context, 11), Color.parseColor(strokeColor));
        itemLayoutGradientDrawable.setColor(Color.parseColor(challengeData.getBackgroundColor()));

        // Reset on every bind because a recycled holder may still carry the four or millionaire
        // pattern.
        holder.bgPattern.setBackground(context.getResources().getDrawable(R.drawable.regular_challenge_item_bg));

        // With no secondary color, the timer background is left as it is.
        if (challengeData.getSecondaryColor()!=null)
        {
            timerGradientDrawable.setColorFilter(Color.parseColor(challengeData.getSecondaryColor()), PorterDuff.Mode.SRC_OVER);

            timerGradientDrawable.setStroke(Utils.dpToPx(context, 3), Color.parseColor(challengeData.getBackgroundColor()));

        }


        holder.playButton.setTextColor(Color.parseColor(challengeData.getBackgroundColor()));



        // getIdentifier returns 0 when no drawable has that name; setting resource 0 clears the
        // icon so a recycled row does not keep the previous one.
        int iconId = context.getResources().getIdentifier(challengeData.getIcon(), "drawable", context.getPackageName());

        if (iconId>0)
            holder.categoryIcon.setImageResource(iconId);
        else
            holder.categoryIcon.setImageResource(0);


        holder.categoriesIconBg.setBackground(context.getResources().getDrawable(R.drawable.challenge_category_circle));


        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.categoriesIconBg.getLayoutParams();

        // Restores the square ratio that bindMillionaireChallenge changes to 1.1:1 on the same
        // view.
        param.dimensionRatio = "1:1";

        // Types 4, 5, 6 and 8 try to localize the title; 4 and 6 hide the top line, while 5 and 8
        // show the game type name above the title.
        if (challengeData.getGameType() == 5 || challengeData.getGameType() == 8 || challengeData.getGameType() == 4 || challengeData.getGameType() == 6)
        {
            if (challengeData.getGameType() == 4 || challengeData.getGameType() == 6)
            {
                holder.topText.setText("");
                holder.topText.setVisibility(View.GONE);
            }
            else
            {
                holder.topText.setVisibility(View.VISIBLE);
                holder.topText.setText(GameUtils.getGameTypeName(context, challengeData.getGameType()));
            }

            // a title may name a localized string resource
            int stringId = context.getResources().getIdentifier(challengeData.getTitle().replaceAll("\\s","").toLowerCase(), "string", context.getPackageName());

            // The title with whitespace removed and lowercased is used as a string resource name,
            // e.g. "World Capitals" looks up "worldcapitals"; with no match the raw title is
            // shown.
            if (stringId>0)
                holder.bottomText.setText(context.getResources().getString(stringId));
            else
                holder.bottomText.setText(challengeData.getTitle());

        }
        else
        {
            holder.topText.setText("");
            holder.topText.setVisibility(View.GONE);

            holder.bottomText.setText(challengeData.getTitle());
        }


        // Regular rows never show the credit line or avatar.
        holder.creditText.setVisibility(View.GONE);
        holder.userAvatar.setVisibility(View.GONE);

    }

    /**
     * Same styling as a regular row, but the top line is always hidden and the credited author's
     * name, flag and avatar are shown.
     */
    private void bindCreditChallenge(ChallengeViewHolder holder, ChallengeData challengeData)
    {

        GradientDrawable timerGradientDrawable =
                (GradientDrawable) holder.timerBg.getBackground();

        GradientDrawable itemLayoutGradientDrawable =
                (GradientDrawable) holder.itemView.getBackground();

        String strokeColor = challengeData.getBackgroundColor().replace("#","#59");

        itemLayoutGradientDrawable.setStroke(Utils.dpToPx(context, 11), Color.parseColor(strokeColor));
        itemLayoutGradientDrawable.setColor(Color.parseColor(challengeData.getBackgroundColor()));

        holder.bgPattern.setBackground(context.getResources().getDrawable(R.drawable.regular_challenge_item_bg));

        if (challengeData.getSecondaryColor()!=null)
        {
            timerGradientDrawable.setColorFilter(Color.parseColor(challengeData.getSecondaryColor()), PorterDuff.Mode.SRC_OVER);

            timerGradientDrawable.setStroke(Utils.dpToPx(context, 3), Color.parseColor(challengeData.getBackgroundColor()));

        }


        holder.playButton.setTextColor(Color.parseColor(challengeData.getBackgroundColor()));



        int iconId = context.getResources().getIdentifier(challengeData.getIcon(), "drawable", context.getPackageName());

        if (iconId>0)
            holder.categoryIcon.setImageResource(iconId);
        else
            holder.categoryIcon.setImageResource(0);


        holder.categoriesIconBg.setBackground(context.getResources().getDrawable(R.drawable.challenge_category_circle));


        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.categoriesIconBg.getLayoutParams();

        param.dimensionRatio = "1:1";


        holder.topText.setText("");
        holder.topText.setVisibility(View.GONE);

        holder.bottomText.setText(challengeData.getTitle());


        // The credit line appears only for a non-empty credit, and the avatar only when an image
        // URL is present as well.
        if (challengeData.getCredit()!=null && !challengeData.getCredit().isEmpty())
        {
            String creditString = buildCreditText(challengeData);
            holder.creditText.setText(creditString);
            holder.creditText.setVisibility(View.VISIBLE);

            if (challengeData.getUserImageUrl()!=null)
            {
                loadAvatar(challengeData, holder);
                holder.userAvatar.setVisibility(View.VISIBLE);
            }
            else
                holder.userAvatar.setVisibility(View.GONE);

        }
        else
        {
            holder.creditText.setVisibility(View.GONE);
            holder.userAvatar.setVisibility(View.GONE);
        }

    }

    /**
     * Builds "name, flag", e.g. credit "Player" with flag F gives "Player, F"; names over 13
     * characters go through Utils.shortenName with limit 13 and then have dots removed, and the
     * flag is left out when the stored language is "he".
     */
    private String buildCreditText(ChallengeData challengeData)
    {
        StringBuilder creditStringBuilder = new StringBuilder();

        if (challengeData.getCredit()!=null)
        {
            if (challengeData.getCredit().length() > 13)
            {
                creditStringBuilder.append(Utils.shortenName(challengeData.getCredit(),13).replace(".", ""));
            }
            else
                creditStringBuilder.append(challengeData.getCredit());

            if (challengeData.getCreditFlag() !=null && !settings.getString("lang").equals("he"))
            {
                creditStringBuilder.append(", ");
                creditStringBuilder.append(challengeData.getCreditFlag());
            }
        }

        return creditStringBuilder.toString();

    }


    /**
     * Uses a fixed palette and icon instead of the item's colors, with the game type name as
     * bottom text.
     */
    private void bindFourChallenge(ChallengeViewHolder holder, ChallengeData challengeData)
    {

        GradientDrawable timerGradientDrawable =
                (GradientDrawable) holder.timerBg.getBackground();

        GradientDrawable itemLayoutGradientDrawable =
                (GradientDrawable) holder.itemView.getBackground();

        itemLayoutGradientDrawable.setStroke(Utils.dpToPx(context, 11), Color.parseColor("#5900adf5"));
        itemLayoutGradientDrawable.setColor(Color.parseColor("#00adf5"));

        holder.bgPattern.setBackground(context.getResources().getDrawable(R.drawable.four_challenge_item_bg));

        // The secondary color is only tested for presence; the timer colors applied are fixed.
        if (challengeData.getSecondaryColor()!=null)
        {
            timerGradientDrawable.setColorFilter(Color.parseColor("#0a91d7"), PorterDuff.Mode.SRC_OVER);

            timerGradientDrawable.setStroke(Utils.dpToPx(context, 3), Color.parseColor("#00adf5"));
        }


        holder.playButton.setTextColor(Color.parseColor("#00adf5"));



        int iconId = context.getResources().getIdentifier(challengeData.getIcon(), "drawable", context.getPackageName());

        holder.categoryIcon.setImageResource(R.drawable.four_item_icon);


        holder.categoriesIconBg.setBackground(context.getResources().getDrawable(R.drawable.four_icon_bg));

        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.categoriesIconBg.getLayoutParams();

        param.dimensionRatio = "1:1";

        holder.topText.setText("");
        holder.topText.setVisibility(View.GONE);

        holder.bottomText.setText(GameUtils.getGameTypeName(context, challengeData.getGameType()));


        holder.creditText.setVisibility(View.GONE);
        holder.userAvatar.setVisibility(View.GONE);


    }

    /**
     * Fixed palette and icon; unlike the other styles, the timer is always restyled and the icon
     * background is widened to 1.1:1.
     */
    private void bindMillionaireChallenge(ChallengeViewHolder holder, ChallengeData challengeData)
    {

        GradientDrawable timerGradientDrawable =
                (GradientDrawable) holder.timerBg.getBackground();

        GradientDrawable itemLayoutGradientDrawable =
                (GradientDrawable) holder.itemView.getBackground();

        itemLayoutGradientDrawable.setStroke(Utils.dpToPx(context, 11), Color.parseColor("#599a72ec"));
        itemLayoutGradientDrawable.setColor(Color.parseColor("#9a72ec"));

        holder.bgPattern.setBackground(context.getResources().getDrawable(R.drawable.millionaire_item_dollar_bg));



        timerGradientDrawable.setColorFilter(Color.parseColor("#7f54d8"), PorterDuff.Mode.SRC_OVER);
        timerGradientDrawable.setStroke(Utils.dpToPx(context, 3), Color.parseColor("#9a72ec"));

        holder.playButton.setTextColor(Color.parseColor("#7f54d8"));



        holder.categoryIcon.setImageResource(R.drawable.millionaire_item_icon);



        holder.categoriesIconBg.setBackground(context.getResources().getDrawable(R.drawable.millionaire_icon_bg));


        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.categoriesIconBg.getLayoutParams();

        param.dimensionRatio = "1.1:1";

        holder.topText.setText("");
        holder.topText.setVisibility(View.GONE);

        holder.bottomText.setText(GameUtils.getGameTypeName(context,  challengeData.getGameType()));

        holder.creditText.setVisibility(View.GONE);
        holder.userAvatar.setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (challenges!=null)
            return challenges.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(ChallengeViewHolder holder, int position)
    {
        ChallengeData challengeData = challenges.get(position);


        // Type 1 gets the millionaire style, 2 the four style, 20 the credit style; 5 and any
        // other type get the regular style.
        if (challengeData.getGameType() ==1)
        {
            bindMillionaireChallenge(holder, challengeData);
        }
        else if (challengeData.getGameType() == 2)
        {
            bindFourChallenge(holder, challengeData);
        }
        else if (challengeData.getGameType() == 5)
        {
            bindRegularChallenge(holder, challengeData);
        }
        else if (challengeData.getGameType() == 20)
        {
            // A failure while binding a credit row is reported to Crashlytics instead of crashing;
            // the status pass below still runs, so the row may keep partly applied styling.
            try
            {
                bindCreditChallenge(holder, challengeData);
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
        else
            bindRegularChallenge(holder, challengeData);


        // A status above zero marks the challenge done: play, timer and points area are hidden and
        // a check mark with its background is shown.
        if (challengeData.getChallengeStatus().getStatus()>0)
        {
            holder.playButton.setVisibility(View.INVISIBLE);
            holder.timeLeftText.setVisibility(View.INVISIBLE);
            holder.timerBg.setVisibility(View.INVISIBLE);
            holder.pointsLayout.setVisibility(View.INVISIBLE);

            holder.challengeResultIcon.setVisibility(View.VISIBLE);
            holder.challengeResultBg.setVisibility(View.VISIBLE);

            holder.challengeResultIcon.setImageResource(R.drawable.ic_check);
            holder.challengeResultBg.setImageResource(R.drawable.challenge_completed_bg_mark);

            holder.pointsText.setVisibility(View.VISIBLE);
            holder.pointsIcon.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.categoriesIconBg.getLayoutParams();

            // Anchoring top and bottom to the content view centers the category icon vertically.
            param.topToTop = holder.contentView.getId();
            param.bottomToBottom = holder.contentView.getId();


        }
        else
        {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.timeLeftText.setVisibility(View.VISIBLE);
            holder.timerBg.setVisibility(View.VISIBLE);

            holder.pointsText.setVisibility(View.VISIBLE);
            holder.pointsIcon.setVisibility(View.VISIBLE);

            holder.challengeResultIcon.setVisibility(View.INVISIBLE);
            holder.challengeResultBg.setVisibility(View.INVISIBLE);

            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.categoriesIconBg.getLayoutParams();

            // -1 is ConstraintLayout's UNSET, which drops the bottom anchor so the icon sits at
            // the top while the timer and play button are shown.
            param.bottomToBottom = -1;
            param.topToTop = holder.contentView.getId();

            holder.pointsLayout.setVisibility(View.VISIBLE);
        }

        holder.timeLeftText.setText(this.timeLeftText);
        // Building a string keeps setText on its text overload.
        holder.pointsText.setText(""+challengeData.getPoints());
    }

    @NonNull
    @Override
    public ChallengeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Inflated against the parent for layout params but not attached, as RecyclerView attaches
        // rows itself.
        View personView = LayoutInflater.from(parent.getContext()).inflate(R.layout.challenge_item, parent,false);
        ChallengeViewHolder challengeViewHolder = new ChallengeViewHolder(personView);

        return challengeViewHolder;
    }

    /**
     * Delegates loading of the remote avatar into the circular image view to Utils.
     */
    private void loadAvatar(ChallengeData challengeData, ChallengeViewHolder holder)
    {
        //load user img
        Utils.loadAvatarImage(holder.userAvatar, challengeData.getUserImageUrl(), context);
    }

    /**
     * Looks up the row's child views once per inflated row so binds reuse them.
     */
    public class ChallengeViewHolder extends RecyclerView.ViewHolder
    {
        CircleImageView userAvatar;
        TextView creditText;
        ConstraintLayout itemLayout;
        ConstraintLayout pointsLayout;
        TextView timeLeftText;
        ImageView categoriesIconBg;
        ImageView bgPattern;
        ImageView categoryIcon;
        TextView topText;
        TextView bottomText;
        ImageView timerBg;
        ImageView contentView;
        Button playButton;
        ImageView challengeResultIcon;
        ImageView challengeResultBg;
        TextView pointsText;
        ImageView pointsIcon;


        public ChallengeViewHolder(View itemView) {
            super(itemView);
            userAvatar = itemView.findViewById(R.id.userAvatar);
            creditText = itemView.findViewById(R.id.creditText);
            itemLayout = itemView.findViewById(R.id.chellengeItemLo);
            pointsLayout = itemView.findViewById(R.id.pointsLo);
            timeLeftText = itemView.findViewById(R.id.timeLeftTV);
            categoriesIconBg = itemView.findViewById(R.id.categoriesIconBG);
            bgPattern = itemView.findViewById(R.id.bgPattern);
            categoryIcon = itemView.findViewById(R.id.categoryIcon);
            topText = itemView.findViewById(R.id.topText);
            pointsText = itemView.findViewById(R.id.pointsTv);
            bottomText = itemView.findViewById(R.id.bottomText);
            timerBg =  itemView.findViewById(R.id.timerBG);
            playButton = itemView.findViewById(R.id.playButton);
            challengeResultIcon = itemView.findViewById(R.id.challengeResultIcon);
            pointsIcon = itemView.findViewById(R.id.pointsIcon);
            contentView  = itemView.findViewById(R.id.content);
            challengeResultBg = itemView.findViewById(R.id.challengeResultBG);
        }
    }

}
