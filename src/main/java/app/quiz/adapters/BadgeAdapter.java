/*
 * Binds a mixed list of Badge rows and group headers, and each Badge's own view type chooses the
 * layout. The holder looks up badge views only when the inflated layout contains a currentBadge
 * view. Badge rows resolve their images and texts by resource name at bind time and can preview
 * the next badge with its progress. Unlocked badges open the BadgeReceived screen when tapped,
 * while locked ones show a lock and, for incremental badges, score progress. Binding a locked
 * all-time-score badge can also update user_score in preferences.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import java.text.NumberFormat;
import java.util.List;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.BadgeReceived;
import qualatix.com.quiz360.model.Badge;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.BadgeViewHolder> {

    Context context;
    /**
     * Positions index this list directly, for the view type as well as the content.
     */
    List<Badge> badges;
    PreferenceHelper preferenceStore;

    public BadgeAdapter(Context baseContext, List<Badge> mBadges) {
        badges = mBadges;
        context = baseContext;
        preferenceStore = new PreferenceHelper(context);
    }

    @NonNull
    @Override
    public BadgeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // View type 0 is a badge row; any other value inflates a group header.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.badge_item, viewGroup, false);
            return new BadgeViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.badge_group_header, viewGroup, false);
            return new BadgeViewHolder(itemView);
        }
    }

    /**
     * Each visibility, alpha and click listener is set on every path, because holders are recycled
     * between locked and unlocked badge rows.
     */
    @Override
    public void onBindViewHolder(@NonNull final BadgeViewHolder viewHolder, final int i) {
        if (badges.get(i).getViewType() == 0) {

            // -1 means there is no next badge. getIdentifier returns 0 for an unknown name, so
            // both cases fail the > 0 checks below.
            int nextResource = -1;//default value

            if (badges.get(i).getNextBadge() != null)
                nextResource = context.getResources().getIdentifier(badges.get(i).getNextBadge().getBadgeImage(), "drawable", context.getPackageName());
            //get resource id of current badge image
            int currentResource = context.getResources().getIdentifier(badges.get(i).getBadgeImage(), "drawable", context.getPackageName());

            if (currentResource > 0)
                viewHolder.currentBadgeImage.setImageResource(currentResource);

            // The next badge appears as a half-opacity preview. Its progress bar and score appear
            // only for incremental badges.
            if (nextResource > 0) {
                viewHolder.nextBadgeImage.setAlpha(0.5f);
                viewHolder.nextBadgeImage.setImageResource(nextResource);
                viewHolder.nextBadgeImage.setVisibility(View.VISIBLE);
                viewHolder.nextBadgeText.setVisibility(View.VISIBLE);
                if (badges.get(i).isIncremental()) {
                    viewHolder.nextBadgeProgress.setVisibility(View.VISIBLE);
                    viewHolder.nextBadgeScore.setVisibility(View.VISIBLE);

                    // Casting to float before the division keeps the fraction: a score of 30
                    // against a criteria of 120 gives 25.0. A zero criteria gives Infinity or NaN
                    // instead of an exception.
                    float nextBadgeProgress = (float) badges.get(i).getNextBadge().getCurrentScore() / badges.get(i).getNextBadge().getCriteria() * 100;
                    viewHolder.nextBadgeProgress.setProgress(nextBadgeProgress);
                    viewHolder.nextBadgeScore.setText(badges.get(i).getNextBadge().getCurrentScore() + "/" + badges.get(i).getNextBadge().getCriteria());
                } else {
                    viewHolder.nextBadgeProgress.setVisibility(View.GONE);
                    viewHolder.nextBadgeScore.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE keeps the next-badge image, text and score holding their space in the
                // row, while the progress bar is GONE.
                viewHolder.nextBadgeImage.setVisibility(View.INVISIBLE);
                viewHolder.nextBadgeProgress.setVisibility(View.GONE);
                viewHolder.nextBadgeText.setVisibility(View.INVISIBLE);
                viewHolder.nextBadgeScore.setVisibility(View.INVISIBLE);
            }

            // The title resource is looked up by the badge's title name and formatted with the
            // criteria as a locale-grouped integer, e.g. 10000 becomes 10,000 in an English
            // locale. An unknown name is only logged and leaves the header text as it was.
            int badgeTitleResource = context.getResources().getIdentifier(badges.get(i).getBadgeTitle(), "string", context.getPackageName());

            if (badgeTitleResource > 0) {
                String criteria = NumberFormat.getIntegerInstance().format(badges.get(i).getCriteria());
                viewHolder.badgeHeader.setText(context.getResources().getString(badgeTitleResource, criteria));
            } else {
                Log.i("quiz360", badges.get(i).getBadgeTitle());
            }
            //badges outside the all-time score group
            if (badges.get(i).getGroupId() != 4) {
                // Other groups use their own description resource with the formatted criteria. An
                // unresolved name leaves the text unchanged.
                int badgeResource = context.getResources().getIdentifier(badges.get(i).getBadgeDescription(), "string", context.getPackageName());
                String criteria = NumberFormat.getIntegerInstance().format(badges.get(i).getCriteria());
                if (badgeResource > 0) {
                    viewHolder.badgeText.setText(context.getResources().getString(badgeResource, criteria));
                }
            } else {
                //if is rookie badge
                if (badges.get(i).getBadgeTitle().toLowerCase().indexOf("rookie") > -1) {
                    // The rookie test matches the title case-insensitively anywhere in the name,
                    // and the rookie description takes no criteria argument.
                    viewHolder.badgeText.setText(context.getResources().getString(R.string.all_time_score_rookie_desc));
                } else {
                    String criteria = NumberFormat.getIntegerInstance().format(badges.get(i).getCriteria());
                    viewHolder.badgeText.setText(context.getResources().getString(R.string.all_time_score_clever_desc, criteria));
                }
            }


            // Unlocked: full opacity, no lock and no progress, and the image opens the badge
            // detail screen.
            if (badges.get(i).isUnlocked()) {
                viewHolder.currentBadgeImage.setAlpha(1.0f);
                viewHolder.currentBadgeProgress.setVisibility(View.GONE);
                viewHolder.currentBadgeScore.setVisibility(View.GONE);
                viewHolder.lockIcon.setVisibility(View.INVISIBLE);
                viewHolder.currentBadgeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the extras the BadgeReceived screen is given: the image name, the
                        // localized title, is_new_badge set to false, and the description. Title
                        // and description are rebuilt from the same Badge at click time.
                        Intent badgeReceivedIntent = new Intent(context, BadgeReceived.class);
                        badgeReceivedIntent.putExtra("badge_image", badges.get(i).getBadgeImage());
                        int titleResource = context.getResources().getIdentifier(badges.get(i).getBadgeTitle(), "string", context.getPackageName());
                        // Empty strings are sent when the title or description name does not
                        // resolve.
                        String badgeTitle = "";
                        if (titleResource > 0) {
                            badgeTitle = context.getResources().getString(titleResource, badges.get(i).getCriteria());
                        }
                        badgeReceivedIntent.putExtra("badge_title", badgeTitle);
                        badgeReceivedIntent.putExtra("is_new_badge", false);

                        String badgeDescription = "";

                        //badges outside the all-time score group
                        if (badges.get(i).getGroupId() != 4) {
                            int badgeResource = context.getResources().getIdentifier(badges.get(i).getBadgeDescription(), "string", context.getPackageName());
                            String criteria = NumberFormat.getIntegerInstance().format(badges.get(i).getCriteria());
                            if (badgeResource > 0) {
                                badgeDescription = context.getResources().getString(badgeResource, criteria);
                            }
                        } else {
                            //if is rookie badge
                            if (badges.get(i).getBadgeTitle().toLowerCase().indexOf("rookie") > -1) {
                                badgeDescription = context.getResources().getString(R.string.all_time_score_rookie_desc);
                            } else {
                                String criteria = NumberFormat.getIntegerInstance().format(badges.get(i).getCriteria());
                                badgeDescription = context.getResources().getString(R.string.all_time_score_clever_desc, criteria);
                            }
                        }
                        badgeReceivedIntent.putExtra("badge_description", badgeDescription);
                        // The context must be an Activity, because it is cast for the slide-up
                        // transition right after startActivity. Any other context throws a
                        // ClassCastException there.
                        context.startActivity(badgeReceivedIntent);
                        ((Activity) context).overridePendingTransition(R.anim.bottom_up, R.anim.stay);

                    }
                });
            } else {
                // Locked: half opacity and the lock shown. The click listener is removed so a
                // recycled holder does not keep an unlocked badge's handler.
                viewHolder.currentBadgeProgress.setVisibility(View.VISIBLE);
                viewHolder.currentBadgeScore.setVisibility(View.VISIBLE);
                viewHolder.lockIcon.setVisibility(View.VISIBLE);
                viewHolder.currentBadgeImage.setAlpha(0.5f);
                viewHolder.currentBadgeImage.setOnClickListener(null);

                // A non-incremental locked badge shows only the lock, with no progress.
                if (!badges.get(i).isIncremental()) {
                    viewHolder.currentBadgeProgress.setVisibility(View.GONE);
                    viewHolder.currentBadgeScore.setVisibility(View.GONE);
                } else {
                    int currentScore = badges.get(i).getCurrentScore();

                    //handle all-time score badges
                    if (badges.get(i).getGroupId() == 4) {
                        // When the badge's score is exactly 100 above the stored user_score, the
                        // stored value is raised to match: stored 400 with current 500 writes 500,
                        // while stored 400 with current 550 writes nothing. The write happens
                        // during binding, so it runs each time this row is bound.
                        if (badges.get(i).getCurrentScore() - preferenceStore.getInt("user_score") == 100) {
                            preferenceStore.putInt("user_score", currentScore);
                        }
                    }

                    // Uses the same percentage rule as the next-badge bar, applied to this badge's
                    // own score.
                    float badgeProgress = (float) currentScore / badges.get(i).getCriteria() * 100;
                    viewHolder.currentBadgeProgress.setProgress(badgeProgress);
                    viewHolder.currentBadgeScore.setText(currentScore + "/" + badges.get(i).getCriteria());
                }

            }
        } else {
            //header view
            viewHolder.groupHeader.setText(badges.get(i).getHeaaderText());
        }
    }

    @Override
    public int getItemCount() {

        return badges.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and onBindViewHolder both branch on this same value, so a row's
        // layout and its binding stay in step.
        return badges.get(position).getViewType();
    }

    /**
     * One holder class serves both layouts. Only the fields found in the inflated layout are set,
     * and the rest stay null.
     */
    public class BadgeViewHolder extends RecyclerView.ViewHolder {

        TextView badgeHeader;
        TextView badgeText;
        TextView nextBadgeText;
        ImageView currentBadgeImage;
        ImageView nextBadgeImage;
        TextView groupHeader;
        ImageView lockIcon;
        TextView currentBadgeScore;
        TextView nextBadgeScore;
        RoundCornerProgressBar currentBadgeProgress;
        RoundCornerProgressBar nextBadgeProgress;


        public BadgeViewHolder(@NonNull View itemView) {
            super(itemView);
            currentBadgeImage = itemView.findViewById(R.id.currentBadge);

            // Whether the currentBadge view is present decides which fields are looked up,
            // regardless of the view type.
            if (currentBadgeImage != null) { //for badge items
                currentBadgeProgress = itemView.findViewById(R.id.currentBadgeProgress);
                currentBadgeScore = itemView.findViewById(R.id.currentBadgeScoreTv);
                nextBadgeImage = itemView.findViewById(R.id.nextBadge);
                nextBadgeProgress = itemView.findViewById(R.id.nextBadgeProgress);
                nextBadgeScore = itemView.findViewById(R.id.next_badge_score_tv);

                badgeHeader = itemView.findViewById(R.id.badgeHeader);
                badgeText = itemView.findViewById(R.id.badgeText);
                nextBadgeText = itemView.findViewById(R.id.nextBadgeText);
                lockIcon = itemView.findViewById(R.id.badgeLock);
            } else {
                groupHeader = itemView.findViewById(R.id.group_header);
            }

        }


    }
}
