/*
 * Binds a ranked list of LeaderboardItem objects to a RecyclerView, with the option of merging the
 * first three items into one podium row. When showTopThree is set, adapter position 0 uses view
 * type 1 and shows items 0 to 2. Each later position p shows item p+2 with rank p+3. Without it,
 * position p shows item p with the rank stored in the item. For both row kinds, an image value
 * that looks like a web address is loaded with Picasso, and any other value is looked up as a
 * drawable name. The current user's row gets its own background, and it falls back to values saved
 * in PreferenceHelper when its name or photo is empty.
 */
package app.quiz.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.NumberFormat;
import java.util.ArrayList;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.LeaderboardItem;
import qualatix.com.quiz360.utils.Utils;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Podium and list rows index this same list: in podium mode, items 0 to 2 belong to the podium
     * row and list rows start at item 3.
     */
    private ArrayList<LeaderboardItem> items;
    /**
     * Changes three things together: the row count, the view type of position 0, and the mapping
     * from adapter position to item index. These must stay consistent with each other.
     */
    boolean showTopThree;
    /**
     * Supplies the user's level, name and photo when the user's own item has an empty name or
     * image value.
     */
    PreferenceHelper prefs;

    public LeaderboardAdapter(Context context, ArrayList<LeaderboardItem> items, boolean showTopThree){
        this.items = items;
        this.context = context;
        this.showTopThree = showTopThree;
        prefs = new PreferenceHelper(context);
    }

    /**
     * A value containing "av" (unless it starts with "http") or "silo_man" is treated as a drawable
     * name, not a web address. A name with no matching drawable makes getIdentifier return 0, so
     * the default silo_man_lb image is used.
     */
    private void loadUserImage(int position, CircleImageView grImage){
        String url = this.items.get(position).getImageUrl();
        if (url != null && !url.isEmpty() && (url.startsWith("http") || url.indexOf("av") < 0) && url.indexOf("silo_man") < 0) {
            Picasso.get().load(url).placeholder(R.drawable.silo_man).into(grImage);
        } else {
            int resID = context.getResources().getIdentifier(url, "drawable", context.getPackageName());
            if (resID > 0) {
                grImage.setImageResource(resID);
            } else {
                grImage.setImageResource(R.drawable.silo_man_lb);
            }
        }
    }

    /**
     * Builds a drawable name from the country by removing spaces, lowercasing, and appending "_r".
     * For example, "United States" becomes "unitedstates_r". When the country is null or matches
     * the empty-string check, the flag view is not touched.
     */
    private void loadCountryFlag(int position, ImageView flag){
        if(this.items.get(position).getCountry()!=null
                && this.items.get(position).getCountry()!= "") {
            final int flagId = context.getResources().getIdentifier(this.items.get(position).getCountry().replace(" ", "")
                    .toLowerCase() + "_r", "drawable", context.getPackageName());
            flag.setImageResource(flagId);
        }
    }

    /**
     * With showTopThree, two fewer rows than items: 10 items give 8 rows, the top-three block plus
     * 7 list rows for items 3-9. Without it, one row per item.
     */
    @Override
    public int getItemCount() {
        if (this.items!=null)
            return showTopThree ? items.size()-2 : items.size();
        return 0;
    }

    private int lastPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The podium row reads items 0, 1 and 2 directly, so it needs at least three items in the
        // list.
        if (holder.getItemViewType() == 1){//Type 1 is the top three view
            final TopThreeHolder tHolder = (TopThreeHolder) holder;
            loadUserImage(0, tHolder.firstPlaceUserImage);
            loadUserImage(1, tHolder.secondPlaceUserImage);
            loadUserImage(2, tHolder.thirdPlaceUserImage);

            // Podium names are cut to 15 characters by Utils.shortenName, one fewer than ordinary
            // list rows.
            tHolder.firstPlaceName.setText(Utils.shortenName(items.get(0).getName(),15));
            tHolder.secondPlaceName.setText(Utils.shortenName(items.get(1).getName(),15));
            tHolder.thirdPlaceName.setText(Utils.shortenName(items.get(2).getName(),15));

            loadCountryFlag(0, tHolder.firstPlaceFlag);
            loadCountryFlag(1, tHolder.secondPlaceFlag);
            loadCountryFlag(2, tHolder.thirdPlaceFlag);

            // The default-locale integer format adds grouping, so a score of 12345 shows as
            // "12,345" in an English locale.
            tHolder.firstPlaceScore.setText(NumberFormat.getIntegerInstance().format(items.get(0).getScore()));
            tHolder.secondPlaceScore.setText(NumberFormat.getIntegerInstance().format(items.get(1).getScore()));
            tHolder.thirdPlaceScore.setText(NumberFormat.getIntegerInstance().format(items.get(2).getScore()));

            // The localized level label is joined directly to the number with no separator added
            // here.
            tHolder.firstPlaceLevel.setText(context.getString(R.string.level)+items.get(0).getLevel());
            tHolder.secondPlaceLevel.setText(context.getString(R.string.level)+items.get(1).getLevel());
            tHolder.thirdPlaceLevel.setText(context.getString(R.string.level)+items.get(2).getLevel());

        }
        else {//Type 2 is the list item view
            final ListItemHolder lHolder = (ListItemHolder) holder;
            // In podium mode the rank comes from the adapter position, not from the item. Position
            // 1 gives rank 4, which is item index 3. Otherwise the item's own getPosition value is
            // shown.
            int rank;
            if(!showTopThree)
                rank = items.get(position).getPosition();
            else
                rank = position+3;
            String rankStr = NumberFormat.getIntegerInstance().format(rank);
            // Converts the adapter position to a list index. In podium mode the offset is 2
            // because one row stands for three items. For example, position 1 maps to item 3.
            int pos = position + 2;
            if (!showTopThree)
                pos = position;
            // The current user's row is highlighted. When the user's item has an empty name, the
            // level and name come from the saved preferences "user_level" and "user_name" instead.
            if (this.items.get(pos).isUser()) {
                lHolder.itemLayout.setBackgroundColor(Color.rgb(218, 89, 139));
                if (items.get(pos).getName().equals("")) {
                    lHolder.levelText.setText("" + prefs.getInt("user_level"));
                    lHolder.nameText.setText(prefs.getString("user_name"));
                } else {
                    lHolder.levelText.setText("" + items.get(pos).getLevel());
                    lHolder.nameText.setText(items.get(pos).getName());
                }
                loadCountryFlag(pos, lHolder.countryFlag);
            }
            else {
                lHolder.itemLayout.setBackgroundColor(Color.rgb(242, 120, 167));
                lHolder.levelText.setText("" + items.get(pos).getLevel());
                // Other players' names are cut to 16 characters. The user's own name is shown in
                // full.
                lHolder.nameText.setText(Utils.shortenName(items.get(pos).getName(),16));
                loadCountryFlag(pos, lHolder.countryFlag);
            }
            lHolder.positionText.setText(rankStr);

            String scoreStr = NumberFormat.getIntegerInstance().format(items.get(pos).getScore());
            lHolder.scoreText.setText(scoreStr);
            // Only an empty (not null) image value on the user's row is replaced with the saved
            // "user_photo".
            String imageUrl = items.get(pos).getImageUrl();
            if (imageUrl!= null && imageUrl.isEmpty() && items.get(pos).isUser())
                imageUrl = prefs.getString("user_photo");
            // Uses the same web-address-versus-drawable rule as loadUserImage, applied to the
            // possibly replaced value.
            if (imageUrl != null && !imageUrl.isEmpty() && (imageUrl.startsWith("http") || imageUrl.indexOf("av") < 0) && imageUrl.indexOf("silo_man") < 0) {
                Log.e("quiz360log", "imageUrl: "+imageUrl);
                Picasso.get().load(imageUrl).placeholder(R.drawable.silo_man).into(lHolder.userImage);
            } else {
                // Cancels any Picasso load still pending for this recycled view, so it cannot
                // later overwrite the local drawable set below.
                Picasso.get().cancelRequest(lHolder.userImage);
                int resID = context.getResources().getIdentifier(imageUrl, "drawable", context.getPackageName());
                if (resID > 0) {
                    lHolder.userImage.setImageResource(resID);
                } else {
                    lHolder.userImage.setImageResource(R.drawable.silo_man_lb);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the podium layout, and every other type inflates the single list
        // row layout.
        if(viewType==1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_top3_item_new, parent, false);
            return new TopThreeHolder(itemView);
        }
        else{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_item_new, parent, false);
            return new ListItemHolder(itemView);
        }
    }

    // 1 is top three layout. 2 is the list items layout
    @Override
    public int getItemViewType(int position) {
        if(position==0&&showTopThree) //The first item is the top three
            return 1;
        else
            return 2;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

    }

    /**
     * Looks up the row's child views once when the row is inflated, so binding does not search the
     * layout again.
     */
    public class ListItemHolder extends RecyclerView.ViewHolder {
        TextView positionText;
        TextView nameText;
        TextView scoreText;
        TextView levelText;
        CircleImageView userImage;
        CircleImageView countryFlag;
        ConstraintLayout itemLayout;

        public ListItemHolder(View itemView) {
            super(itemView);
            positionText = (TextView) itemView.findViewById(R.id.positionTv);
            nameText = (TextView) itemView.findViewById(R.id.nameTv);
            scoreText = (TextView) itemView.findViewById(R.id.scoreTv);
            levelText = (TextView) itemView.findViewById(R.id.levelTv);
            userImage = (CircleImageView) itemView.findViewById(R.id.userImage);
            countryFlag = (CircleImageView) itemView.findViewById(R.id.userCountryIv);
            itemLayout = (ConstraintLayout) itemView.findViewById(R.id.itemLo);
        }
    }

    /**
     * Holds the views for the three podium slots. Each place has an image, flag, name, score and
     * level view, which onBindViewHolder fills from items 0, 1 and 2.
     */
    public class TopThreeHolder extends RecyclerView.ViewHolder {
        ConstraintLayout containerOne;
        ConstraintLayout containerTwo;
        ConstraintLayout containerThree;

        CircleImageView firstPlaceUserImage;
        CircleImageView secondPlaceUserImage;
        CircleImageView thirdPlaceUserImage;

        CircleImageView firstPlaceFlag;
        CircleImageView secondPlaceFlag;
        CircleImageView thirdPlaceFlag;

        TextView firstPlaceName;
        TextView secondPlaceName;
        TextView thirdPlaceName;

        TextView firstPlaceScore;
        TextView secondPlaceScore;
        TextView thirdPlaceScore;

        TextView firstPlaceLevel;
        TextView secondPlaceLevel;
        TextView thirdPlaceLevel;

        public TopThreeHolder(View itemView) {
            super(itemView);
            containerOne = (ConstraintLayout)itemView.findViewById(R.id.container1);
            containerTwo = (ConstraintLayout)itemView.findViewById(R.id.container2);
            containerThree = (ConstraintLayout)itemView.findViewById(R.id.container3);

            secondPlaceUserImage = (CircleImageView)itemView.findViewById(R.id.userImageSecondPlace);
            firstPlaceUserImage = (CircleImageView)itemView.findViewById(R.id.userImageFirstPlace);
            thirdPlaceUserImage = (CircleImageView)itemView.findViewById(R.id.userImageThirdPlace);

            secondPlaceFlag = (CircleImageView)itemView.findViewById(R.id.flagImageSecondPlace);
            firstPlaceFlag = (CircleImageView)itemView.findViewById(R.id.flagImageFirstPlace);
            thirdPlaceFlag = (CircleImageView)itemView.findViewById(R.id.flagImageThirdPlace);

            secondPlaceName = (TextView)itemView.findViewById(R.id.nameTvSecondPlace);
            firstPlaceName = (TextView)itemView.findViewById(R.id.nameTvFirstPlace);
            thirdPlaceName = (TextView)itemView.findViewById(R.id.nameTvThirdPlace);

            secondPlaceScore = (TextView)itemView.findViewById(R.id.scoreTvSecondPlace);
            firstPlaceScore = (TextView)itemView.findViewById(R.id.scoreTvFirstPlace);
            thirdPlaceScore = (TextView)itemView.findViewById(R.id.scoreTvThirdPlace);

            secondPlaceLevel = (TextView)itemView.findViewById(R.id.levelTvSecondPlace);
            firstPlaceLevel = (TextView)itemView.findViewById(R.id.levelTvFirstPlace);
            thirdPlaceLevel = (TextView)itemView.findViewById(R.id.levelTvThirdPlace);
        }
    }
}
