/*
 * Renders one row per game round of a match-status list, with layout and colours chosen by the
 * mode given at construction. getItemCount shows at least three rows, and more when the rounds
 * list or the current round of ApplicationData.lastGame goes past three, so rows can exist with no
 * GameRoundData behind them. onBindViewHolder reads that shared static lastGame and compares each
 * row's 1-based round with the game's current round. It then fills scores or turn labels from the
 * matching GameRoundData, and treats rows past the list end as future rounds. Bottom dividers are
 * hidden on the third row while the game is at round three or earlier, and on the current round's
 * row after that.
 */
package app.quiz.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.game.PreferenceHelper;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.List;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.utils.Utils;

public  class RoundStatusAdapter  extends RecyclerView.Adapter<RoundStatusAdapter.RoundViewHolder>{
    List<GameRoundData> rounds;
    Context context;
    int mode;//1 = pre-game screen, 2 = round winner screen, 3 = round lost screen, otherwise default
    /**
     * Read once in the constructor from the "lang" preference. The span sizing in onBindViewHolder
     * and buildTurnLabel compare it with language codes, so those calls expect it to be non-null.
     */
    String lang;
    PreferenceHelper prefs;

    public RoundStatusAdapter(Context context, List<GameRoundData> rounds, int mode)
    {
        this.rounds = rounds;
        this.context = context;
        this.mode=mode;
        this.prefs=new PreferenceHelper(context);
        lang=prefs.getString("lang");
    }

    @NonNull
    @Override
    public RoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Modes 2 and 3 each inflate their own end-of-round layout; every other mode uses
        // mp_round_status_item.
        View contactView=null;
        if (mode==2) {  //round winner screen
             contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_round_status_item_game_end, parent, false);
        }else if(mode==3) //round lost screen
        {
            contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_round_status_item_game_end_lost, parent, false);
        }
        else{
             contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_round_status_item, parent, false);
        }
        RoundViewHolder vh=new RoundViewHolder(contactView);
        // Each row's height is set to 32% of the parent's current height, so about three rows fit
        // (3 x 0.32 = 0.96). For example, a 900px parent gives 288px rows; a parent not yet laid
        // out has height 0 and yields 0-height rows.
        ViewGroup.LayoutParams params=contactView.getLayoutParams();
        params.height=(int)(parent.getHeight()*0.32);
        contactView.setLayoutParams(params);
        return  vh;

    }

    @Override
    public int getItemCount() {
        // Traced cases: null rounds gives 3, and 2 rounds gives 3 even if lastGame is at round 5,
        // because the size check returns first. 5 rounds with current round 6 gives 6; 5 rounds
        // with current round 3 gives 5.
        if(rounds!=null) {
            if(rounds.size()<3)
                return 3;
            if(ApplicationData.lastGame!=null && ApplicationData.lastGame.getRoundNumber()>3) {
                return ApplicationData.lastGame.getRoundNumber();
            }
            return rounds.size();
        }
        return 3;
    }

    @Override
    public void onBindViewHolder(@NonNull RoundViewHolder holder, int position) {
        // Modes 1 and 2 colour only the top dividers, so their bottom dividers keep the layout's
        // colour. Mode 3 and the default branch colour all four dividers.
        if(mode==1 || mode==2) { //1 = current round mode, 2 = round winner screen
            holder.rightDividerView.setBackgroundColor(context.getResources().getColor(R.color.pre_game_current_round));
            holder.leftDividerView.setBackgroundColor(context.getResources().getColor(R.color.pre_game_current_round));
        }else if(mode==3) { //mode==3 means round losing screen
            holder.rightDividerView.setBackgroundColor(context.getResources().getColor(R.color.loser_screen_round));
            holder.leftDividerView.setBackgroundColor(context.getResources().getColor(R.color.loser_screen_round));
            holder.leftBottomDividerView.setBackgroundColor(context.getResources().getColor(R.color.loser_screen_round));
            holder.rightBottomDividerView.setBackgroundColor(context.getResources().getColor(R.color.loser_screen_round));

        }
        else
        {
            holder.rightDividerView.setBackgroundColor(Color.parseColor("#eaeaef"));
            holder.leftDividerView.setBackgroundColor(Color.parseColor("#eaeaef"));
            holder.leftBottomDividerView.setBackgroundColor(Color.parseColor("#eaeaef"));
            holder.rightBottomDividerView.setBackgroundColor(Color.parseColor("#eaeaef"));
        }

        // Rows stand for rounds position+1, so with the game at round 2, position 1 is current,
        // position 0 completed and position 2 future. Each state then picks a background and text
        // colour per mode; a background of 0 clears any drawable.
        if(ApplicationData.lastGame!=null && rounds!=null) {
            if (ApplicationData.lastGame.getRoundNumber() == position + 1) { //Current Round
                if (mode == 1) {
                    holder.roundNumberView.setBackgroundResource(R.drawable.current_round_status_image);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.pre_game_current_round));
                } else if (mode == 2) { //round winner screen
                    holder.roundNumberView.setBackgroundResource(0);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.winner_screen_round));
                } else if(mode==3) //round losing screen
                {  holder.roundNumberView.setBackgroundResource(0);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.loser_screen_round));
                }
                else {
                    holder.roundNumberView.setBackgroundResource(R.drawable.disabled_status_round);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.white));
                }
            } else if (ApplicationData.lastGame.getRoundNumber() > position + 1) { //round completed
                if (mode == 1) {
                    holder.roundNumberView.setBackgroundResource(R.drawable.disabled_status_round);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.pre_game_disabled_round));
                } else if (mode == 2) { //round winner screen
                    holder.roundNumberView.setBackgroundResource(0);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.winner_screen_round));
                }
                else if(mode==3) //round losing screen
                {  holder.roundNumberView.setBackgroundResource(0);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.loser_screen_round));
                }
                else {
                    holder.roundNumberView.setBackgroundResource(R.drawable.disabled_status_round_end);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.white));
                }
            } else if (ApplicationData.lastGame.getRoundNumber() < position + 1) { //round in future
                if (mode == 1) {
                    holder.roundNumberView.setBackgroundResource(R.drawable.disabled_status_round);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.pre_game_disabled_round));
                } else if (mode == 2) { //round winner screen
                    holder.roundNumberView.setBackgroundResource(0);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.winner_screen_round));
                }
                else if(mode==3) //round losing screen
                {  holder.roundNumberView.setBackgroundResource(0);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.loser_screen_round));
                }
                else {
                    holder.roundNumberView.setBackgroundResource(R.drawable.disabled_status_round_end);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
            // Both turn icons are hidden first so a recycled row does not keep an earlier icon;
            // the branches below show only the icons they need.
            holder.userTurnIcon.setVisibility(View.INVISIBLE);
            holder.opTurnIcon.setVisibility(View.INVISIBLE);
            // Rows backed by a GameRoundData take their number from the data rather than from the
            // position.
            if(rounds.size()>position) {
                GameRoundData round = rounds.get(position);
                holder.roundNumberView.setText("" + round.getRoundNumber());
                if (round.isActive()) {
                    // An active round counts as answered when isResponse is true or the opponent's
                    // raw result is non-empty. Mode 1 then shows the mp_played string on the
                    // opponent side and your_turn on the user side; mode 0 shows only the opponent
                    // score; other modes leave the user side blank.
                    if(round.isResponse() || (round.getOpRawResult()!=null && !round.getOpRawResult().isEmpty())) {

                        holder.userScoreView.setText("");
                        if(mode==1) {

                            holder.opScoreView.setTextColor(context.getResources().getColor(R.color.black));
                            // The opponent's "played" text is drawn black at 40% opacity.
                            holder.opScoreView.setAlpha((float) 0.4);
                            String txt=context.getString(R.string.mp_played);
                            holder.opScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            // The semibold font is loaded from assets and applied as a span over
                            // the whole string rather than as the view's typeface.
                            CalligraphyTypefaceSpan SFUIDisplayRegular = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(),  "fonts/SourceSansPro-Semibold.ttf"));
                            SpannableString str = new SpannableString(txt);
                            str.setSpan(SFUIDisplayRegular, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.opScoreView.setText(str);

                            holder.userScoreView.setTextColor(context.getResources().getColor(R.color.white));
                            holder.userScoreView.setText(context.getString(R.string.your_turn));
                            holder.userScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            holder.userTurnIcon.setVisibility(View.VISIBLE);
                        }
                        else if(mode==0)
                            holder.opScoreView.setText(""+round.getOpScore());

                    }
                    else {
                        // With no answer yet, the row shows whose turn it is from
                        // lastGame.isMyTurn(). If it is the user's turn, only the user icon shows.
                        // Otherwise, modes 1 and 2 show the user's score next to the opponent
                        // icon, and other modes show the opponent turn label built by
                        // buildTurnLabel.
                        if (ApplicationData.lastGame.isMyTurn()) {
                            holder.userTurnIcon.setVisibility(View.VISIBLE);
                            if (mode == 1 || mode == 2)
                                holder.userScoreView.setTextColor(Color.parseColor("#ffd968"));
                        } else {
                            if (mode == 1 || mode == 2) {
                                holder.userScoreView.setTextColor(Color.parseColor("#ffd968"));
                                holder.opTurnIcon.setImageResource(R.drawable.game_status_your_turn_icon);
                                holder.userScoreView.setText(""+round.getUserScore());
                            } else {
                                holder.opTurnIcon.setImageResource(R.drawable.game_status_your_turn_icon_round_end);
                                String txt=buildTurnLabel();


                                SpannableString str = new SpannableString(txt);
                               // The whole label is scaled to 55% of the view's text size for it,
                               // es, pt, fr and de, and to 60% for every other language.
                               if(lang.equals("it") || lang.equals("es") || lang.equals("pt") || lang.equals("fr") || lang.equals("de"))
                                   str.setSpan(new RelativeSizeSpan(0.55f), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                               else
                                  str.setSpan(new RelativeSizeSpan(0.60f), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                holder.opScoreView.setTextColor(Color.parseColor("#6e6e8c"));
                                holder.opScoreView.setText(str);


                                CalligraphyTypefaceSpan SFUIDisplayRegular = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf"));
                                holder.userScoreView.setTextColor(Color.parseColor("#9a9aad"));

                                // The same SpannableString variable is reused to hold the user's
                                // score with the semibold span.
                                txt = ""+round.getUserScore();
                                  str = new SpannableString(txt);
                                str.setSpan(SFUIDisplayRegular, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                holder.userScoreView.setText(str);




                            }

                            // The opponent turn icon is shown in both modes of this not-my-turn
                            // branch.
                            holder.opTurnIcon.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    // For a finished round, only the lower of the two scores gets the semibold
                    // span. For example, with user 3 and opponent 5, "3" is styled, and in mode 0
                    // the opponent's 5 takes h2h_green_bg.
                    if (round.getOpScore() > round.getUserScore()) {
                        String txt=""+round.getUserScore();
                        CalligraphyTypefaceSpan   SFUIDisplayRegular=new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf"));
                        SpannableString str = new SpannableString(""+round.getUserScore());
                        str.setSpan(SFUIDisplayRegular, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.userScoreView.setText(str);
                        holder.opScoreView.setText("" + round.getOpScore());
                        if(mode==0) {
                            holder.userScoreView.setTextColor(Color.parseColor("#9a9aad"));
                            holder.opScoreView.setTextColor(context.getResources().getColor(R.color.h2h_green_bg));
                        }else if(mode==1 || mode==2){
                            holder.userScoreView.setTextColor(Color.parseColor("#d3eae6"));
                            holder.opScoreView.setTextColor(Color.parseColor("#ffd968"));
                        }else if(mode==3){ //round lost screen
                            holder.userScoreView.setTextColor(Color.parseColor("#d3eae6"));
                            holder.opScoreView.setTextColor(Color.parseColor("#ffd968"));
                        }
                    } else if (round.getOpScore() < round.getUserScore()) {
                        String txt=""+round.getOpScore();
                        CalligraphyTypefaceSpan   SFUIDisplayRegular=new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf"));
                        SpannableString str = new SpannableString(""+round.getOpScore());
                        str.setSpan(SFUIDisplayRegular, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.opScoreView.setText(str);
                        holder.userScoreView.setText("" + round.getUserScore());
                        if(mode==0) {
                            holder.userScoreView.setTextColor(context.getResources().getColor(R.color.h2h_green_bg));
                            holder.opScoreView.setTextColor(Color.parseColor("#9a9aad"));

                        }
                        else  if(mode==1 || mode==2 || mode==3){
                            holder.userScoreView.setTextColor(Color.parseColor("#ffd968"));
                            holder.opScoreView.setTextColor(Color.parseColor("#d3eae6"));
                        }

                    } else {
                        if(mode==0) {
                            holder.userScoreView.setTextColor(context.getResources().getColor(R.color.h2h_green_bg));
                            holder.opScoreView.setTextColor(context.getResources().getColor(R.color.h2h_green_bg));
                        }
                        else if(mode==1 || mode==2 || mode==3){
                            holder.userScoreView.setTextColor(Color.parseColor("#ffd968"));
                            holder.opScoreView.setTextColor(Color.parseColor("#ffd968"));
                        }
                        holder.userScoreView.setText("" + round.getUserScore());
                        holder.opScoreView.setText("" + round.getOpScore());
                    }
                }


            }
            else{
                //Future Round
                holder.roundNumberView.setText(""+(position+1));
                // A row past the data whose round equals the game's current round shows the
                // your_turn label with the user icon. For example, with 2 rounds of data and
                // current round 3, position 2 gets it.
                if(ApplicationData.lastGame.getRoundNumber()==position+1){
                    if (mode == 1 || mode==2) {
                        holder.userTurnIcon.setImageResource(R.drawable.game_status_your_turn_icon);
                        holder.userScoreView.setTextColor(context.getResources().getColor(R.color.white));

                    }
                    else{
                        holder.userTurnIcon.setImageResource(R.drawable.game_status_your_turn_icon_round_end);
                        holder.userScoreView.setTextColor(Color.parseColor("#6e6e8c"));

                    }
                    holder.userTurnIcon.setVisibility(View.VISIBLE);
                    holder.userScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    holder.userScoreView.setText(context.getString(R.string.your_turn));
                }
                else{
                    holder.userTurnIcon.setVisibility(View.INVISIBLE);
                }
            }
        } else {

                // With no lastGame or no rounds list, rows are placeholders numbered from the
                // position. Only the first row, or every row in mode 2, shows your_turn with the
                // current-round styling.
                holder.roundNumberView.setText("" + (position + 1));
                if ((position + 1) == 1 || mode==2) {
                    holder.userTurnIcon.setVisibility(View.VISIBLE);
                    holder.userScoreView.setTextColor(context.getResources().getColor(R.color.white));
                    holder.userScoreView.setText(context.getString(R.string.your_turn));
                    holder.userScoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    holder.userTurnIcon.setImageResource(R.drawable.game_status_your_turn_icon);
                    holder.roundNumberView.setBackgroundResource(R.drawable.current_round_status_image);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.pre_game_current_round));
                } else {
                    holder.userTurnIcon.setVisibility(View.INVISIBLE);
                    holder.roundNumberView.setBackgroundResource(R.drawable.disabled_status_round);
                    holder.roundNumberView.setTextColor(context.getResources().getColor(R.color.pre_game_disabled_round));
                }
                holder.opTurnIcon.setVisibility(View.INVISIBLE);

        }

        // The bottom dividers are hidden on the row that ends the visible sequence. At round 2
        // that is position 2, the third row; at round 5 it is position 4. bottomDividerView is
        // null-checked because findViewById returns null when the inflated layout has no
        // bottomDivider.
        if(ApplicationData.lastGame!=null && ApplicationData.lastGame.getRoundNumber()<=3 && position==2){

            holder.leftBottomDividerView.setVisibility(View.INVISIBLE);
            holder.rightBottomDividerView.setVisibility(View.INVISIBLE);
            if(holder.bottomDividerView!=null) {
                holder.bottomDividerView.setVisibility(View.INVISIBLE);
            }
        }
        else if(ApplicationData.lastGame==null && position==2)
        {

            holder.leftBottomDividerView.setVisibility(View.INVISIBLE);
            holder.rightBottomDividerView.setVisibility(View.INVISIBLE);
            if(holder.bottomDividerView!=null) {
                holder.bottomDividerView.setVisibility(View.INVISIBLE);
            }
        }
        else if(ApplicationData.lastGame!=null && ApplicationData.lastGame.getRoundNumber()>3 && ApplicationData.lastGame.getRoundNumber()==(position+1))
        {

            holder.leftBottomDividerView.setVisibility(View.INVISIBLE);
            holder.rightBottomDividerView.setVisibility(View.INVISIBLE);
            if(holder.bottomDividerView!=null) {
                holder.bottomDividerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holds the views of one round row; the same ids are looked up whichever of the three layouts
     * was inflated.
     */
    public  class  RoundViewHolder extends RecyclerView.ViewHolder
    {
        TextView userScoreView;
        TextView opScoreView;
        TextView roundNumberView;
        ImageView opTurnIcon;
        ImageView userTurnIcon;
        ImageView rightDividerView;
        ImageView leftDividerView;
        ImageView leftBottomDividerView;
        ImageView rightBottomDividerView;
        ImageView bottomDividerView;

        public RoundViewHolder(View itemView) {
            super(itemView);
            userScoreView=(TextView) itemView.findViewById(R.id.user_score);
            opScoreView=(TextView) itemView.findViewById(R.id.op_score);
            roundNumberView=(TextView) itemView.findViewById(R.id.round_number);
            opTurnIcon=(ImageView) itemView.findViewById(R.id.op_turn);
            userTurnIcon=(ImageView) itemView.findViewById(R.id.user_turn);
            rightDividerView=(ImageView) itemView.findViewById(R.id.rightDivider);
            leftDividerView=(ImageView) itemView.findViewById(R.id.leftDivider);
             leftBottomDividerView=(ImageView) itemView.findViewById(R.id.leftBottomDivider);
             rightBottomDividerView=(ImageView) itemView.findViewById(R.id.rightBottomDivider);
            bottomDividerView=(ImageView) itemView.findViewById(R.id.bottomDivider) ;
        }
    }

    // Builds the "opponent's turn" label; name position and length depend on the language
    private String buildTurnLabel(){
        // The opponent's name from lastGame is joined with user_turn in a per-language order and
        // passed to Utils.shortenName with a limit. en and nl put the name (8) first with no
        // space; de, ja, sv and hi put the name (8) first with a space. ru and he put the string
        // first with name (10); fr and pt use name (8), and es and it use name (7). Any other
        // language puts the name (9) first with no space. It reads lastGame without a null check,
        // so it relies on its caller's non-null lastGame branch.
        String msgStr="";
        if(lang.equals("en"))
            msgStr=Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),8)+context.getString(R.string.user_turn);
        else if(lang.equals("nl"))
            msgStr=Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),8)+context.getString(R.string.user_turn);
        else  if(!lang.equals("ja") && !lang.equals("sv") && !lang.equals("hi")) {

            if (lang.equals("de")) {
                msgStr=Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),8)+" "+context.getString(R.string.user_turn);
            } else if (lang.equals("ru") || lang.equals("he")) {
                msgStr = context.getString(R.string.user_turn) + " " + Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(), 10);
            } else if (lang.equals("fr")) {
                msgStr = context.getString(R.string.user_turn) + " " + Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(), 8);
            } else if(lang.equals("pt")) {
                msgStr = context.getString(R.string.user_turn) + " " + Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),8);
            }
            else if(lang.equals("es") || lang.equals("it")) {
                msgStr = context.getString(R.string.user_turn) + " " + Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),7);
            }
            else {
                msgStr = Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(), 9) + context.getString(R.string.user_turn);
            }
        }
        else {
            msgStr=Utils.shortenName(ApplicationData.lastGame.getOpDisplayName(),8)+" "+context.getString(R.string.user_turn);
        }
        return msgStr;
    }

}
