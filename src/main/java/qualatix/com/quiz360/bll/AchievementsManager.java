/*
 * Answers whether a badge group can move to its next level and updates group scores, working on a
 * badge list kept as JSON under the badge_list preference. Each query reloads and parses the list,
 * finds the first badge with the wanted group id, and compares a score with that badge's own
 * criteria when it is locked or its next badge's criteria when unlocked. The update methods change
 * one score and write the whole list back. With nothing cached, loading asks the GetUserBadges
 * service to fetch the list and callers get their failure value; exceptions are recorded to
 * Crashlytics, not thrown.
 */
package qualatix.com.quiz360.bll;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.game.PreferenceHelper;

import qualatix.com.quiz360.model.Badge;
import qualatix.com.quiz360.services.GetUserBadges;

public class AchievementsManager {

    PreferenceHelper cache;
    Context context;

    public AchievementsManager(Context context){
        this.context = context;
        cache = new PreferenceHelper(context);
    }

    private List<Badge> parseBadges(String badges){

        Gson gson = new Gson();

        // The anonymous TypeToken subclass keeps the List<Badge> element type at runtime, so Gson
        // builds Badge objects rather than maps.
        return gson.fromJson(badges, new TypeToken<List<Badge>>(){}.getType());
    }

    private List<Badge> loadBadges(){

            if(cache != null) {
                String stringList = cache.getString("badge_list");
                if(!stringList.isEmpty()) {
                    List<Badge> badges = parseBadges(stringList);
                    return badges;
                }
                else{
                    // No cached badges yet: ask the service to fetch them
                    try {
                        // This does not wait for the service: the call still returns null, so
                        // callers answer false or -1 until a later call finds the list cached.
                        Intent i = new Intent(context, GetUserBadges.class);
                        context.startService(i);
                    }
                    catch (Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    return null;
                }
            }
            else
                return null;


    }

    private String serializeBadges(List<Badge> badgeList){
        Gson gson = new Gson();
        String jsonCartList = gson.toJson(badgeList);
        return jsonCartList;
    }

    /**
     * Example: an unlocked badge with score 40, a bonus of 15 and a next level at 50 gives 55 >=
     * 50, so true. A locked badge is checked on its stored score against its own criteria, and an
     * unlocked badge with no next badge gives false.
     */
    public boolean canUnlockGroup7(int bonusScore) {
        try {
            List<Badge> badgeList = loadBadges();
            Badge nextBadge;
            Badge badge;
            if (badgeList != null) {
                for (int i = 0; i < badgeList.size(); i++) {

                    if (badgeList.get(i).getGroupId() == 7) {
                        badge = badgeList.get(i);
                        if (badge.isUnlocked()) {
                            nextBadge = badge.getNextBadge();
                            if (nextBadge != null && (badge.getCurrentScore() + bonusScore) >= nextBadge.getCriteria())
                                return true;
                            else
                                return false;
                        } else {
                            if (badge.getCurrentScore() >= badge.getCriteria())
                                return true;
                            else
                                return false;
                        }
                    }
                }
                // Reached only when no badge in the list has group id 7.
                return false;
            } else
                return false;
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }

    }

    /**
     * Compares bonusScore alone with the criteria, strictly: against a criteria of 100, a bonus of
     * 101 gives true and 100 gives false. The badge's stored score plays no part here.
     */
    public boolean canUnlockGroup4(int bonusScore){

        try {
            List<Badge> badgeList = loadBadges();
            if (badgeList != null) {
                for (int i = 0; i < badgeList.size(); i++) {
                    if (badgeList.get(i).getGroupId() == 4) {
                        Badge badge = badgeList.get(i);
                        if (badge.isUnlocked()) {
                            Badge nextBadge = badge.getNextBadge();
                            if (nextBadge != null && bonusScore > nextBadge.getCriteria())
                                return true;
                            else
                                return false;
                        } else {
                            if (bonusScore > badge.getCriteria())
                                return true;
                            else
                                return false;
                        }
                    }
                }
                return false;
            } else
                return false;
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }

    }

    /**
     * Both branches add correctAnswers to the stored score and use >=; for example, score 8 plus 2
     * against a criteria of 10 gives true.
     */
    public boolean canUnlockGroup6(int correctAnswers) {

        try {
            List<Badge> badgeList = loadBadges();
            Badge nextBadge;
            Badge badge;
            if (badgeList != null) {
                for (int i = 0; i < badgeList.size(); i++) {

                    if (badgeList.get(i).getGroupId() == 6) {
                        badge = badgeList.get(i);
                        if (badge.isUnlocked()) {
                            nextBadge = badge.getNextBadge();
                            if (nextBadge != null && (badge.getCurrentScore() + correctAnswers) >= nextBadge.getCriteria())
                                return true;
                            else
                                return false;
                        } else {
                            if (badge.getCurrentScore() + correctAnswers >= badge.getCriteria())
                                return true;
                            else
                                return false;
                        }
                    }
                }
                return false;
            } else
                return false;
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }

    }


    /**
     * Returns the score the player must reach next: the locked badge's own criteria, or the next
     * badge's once unlocked. -1 means there is no list, no group 1 badge, no further level, or an
     * error occurred.
     */
    public int getNextGroup1Criteria(){
        try {
            List<Badge> badgeList = loadBadges();
            if (badgeList != null) {
                for (int i = 0; i < badgeList.size(); i++) {
                    if (badgeList.get(i).getGroupId() == 1) {
                        Badge badge = badgeList.get(i);
                        if (badge != null) {
                            if (badge.isUnlocked()) {
                                Badge nextBadge = badge.getNextBadge();
                                if (nextBadge != null)
                                        return nextBadge.getCriteria();
                                else
                                    return -1;
                            } else {
                                    return badge.getCriteria();
                            }
                        } else
                            return -1;
                    }
                }
                return -1;
            } else
                return -1;
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return -1;
        }

    }

    public void incrementGroup6Score(){

            try {
                List<Badge> badgeList = loadBadges();
                if (badgeList != null) {
                    for (int i = 0; i < badgeList.size(); i++) {
                        if (badgeList.get(i).getGroupId() == 6) {
                            Badge badge = badgeList.get(i);
                            if (badge != null) {
                                // Only the first group 6 badge is changed; the break stops the
                                // search there.
                                badge.setCurrentScore(badge.getCurrentScore() + 1);
                            }
                            break;
                        }
                    }
                    // Writing the list back is what makes the change last, since every method
                    // reloads from the cache.
                    cache.putString("badge_list", serializeBadges(badgeList));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        public void addGroup7Score(int bonusScore){
            try {
                List<Badge> badgeList = loadBadges();
                if (badgeList != null) {
                    for (int i = 0; i < badgeList.size(); i++) {
                        if (badgeList.get(i).getGroupId() == 7) {
                            Badge badge = badgeList.get(i);
                            if (badge != null) {
                                // Adds bonusScore as given, so a negative value lowers the score;
                                // the list is then saved the same way as in incrementGroup6Score.
                                badge.setCurrentScore(badge.getCurrentScore() + bonusScore);
                            }
                            break;
                        }
                    }
                    cache.putString("badge_list", serializeBadges(badgeList));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

    }

}
