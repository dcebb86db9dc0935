/*
 * Reads and updates the user's badge progress, stored as a JSON list of Badge objects under
 * 'badge_list' in the quiz preferences. Every public method loads the list through loadBadges,
 * which parses the stored JSON or, when nothing is stored, starts the GetUserBadges service and
 * returns null. The check methods find the first badge with a given group id and compare scores
 * with that badge's own criteria when locked, or with its next badge's criteria when unlocked. The
 * update methods change one group's score and write the whole list back, and exceptions are
 * recorded to Crashlytics and turned into false, -1 or no change.
 */
package app.game;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qualatix.com.quiz360.model.Badge;
import qualatix.com.quiz360.services.GetUserBadges;

public class BadgeManager {

    Context context;
    PreferenceHelper prefs;

    public BadgeManager(Context context) {
        this.context = context;
        prefs = new PreferenceHelper(context);
    }

    /**
     * The TypeToken keeps the List<Badge> element type, which a plain class literal would lose to
     * erasure.
     */
    private List<Badge> parseBadges(String jsonList) {

        List<Badge> badges = new Gson().fromJson(jsonList, new TypeToken<List<Badge>>() {
        }.getType());
        return badges;
    }

    /* Returns the stored badges, or starts fetching them when none are stored */

    private List<Badge> loadBadges() {
        if (prefs != null) {

            String badgeList = prefs.getString("badge_list");
            // PreferenceHelper.getString returns an empty string for a missing key, so empty here
            // means no list has been stored yet.
            if (!badgeList.isEmpty()) {
                return parseBadges(badgeList);
            } else {
                try {
                    Intent intent = new Intent(context, GetUserBadges.class);
                    // The service is only started here; this call still returns null, so callers
                    // see no badges until a list is stored under badge_list.
                    this.context.startService(intent);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

            }
        }
        return null;
    }

    private String serializeBadges(List<Badge> badges) {
        Gson jsonConverter = new Gson();
        return jsonConverter.toJson(badges);
    }

    /* Tells if group7 will be activated with addScore applied*/

    public boolean checkGroup7Progress(int addScore) {
        try {
            List<Badge> badges = loadBadges();
            if (badges != null) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).getGroupId() == 7) {
                        Badge group7 = badges.get(i);
                        if (group7.isUnlocked()) {

                            Badge nextBadge = group7.getNextBadge();

                            if (nextBadge == null) {
                                return false;
                            }
                            int nextCriteria = nextBadge.getCriteria();
                            int theScore = group7.getCurrentScore() + addScore;

                            return theScore >= nextCriteria;

                        } else {

                            return group7.getCurrentScore() >= group7.getCriteria();
                        }
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }

    /* Tells if addScore exceeds the next group4 criteria */

    public boolean checkGroup4Progress(int addScore) {
        try {
            List<Badge> badges = loadBadges();
            if (badges != null) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).getGroupId() == 4) {
                        Badge group4 = badges.get(i);

                        if (group4.isUnlocked()) {

                            Badge nextBadge = group4.getNextBadge();

                            if (nextBadge == null) {
                                return false;
                            } else {

                                return addScore > nextBadge.getCriteria();
                            }

                        } else {

                            return addScore > group4.getCriteria();
                        }
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }

    /* Tells if group6 will be activated with addScore applied */

    public boolean checkGroup6Progress(int addScore) {
        try {
            List<Badge> badges = loadBadges();
            if (badges != null) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).getGroupId() == 6) {
                        Badge group6 = badges.get(i);
                        if (group6.isUnlocked()) {

                            Badge nextBadge = group6.getNextBadge();

                            if (nextBadge == null) {
                                return false;
                            }
                            int nextCriteria = nextBadge.getCriteria();
                            int theScore = group6.getCurrentScore() + addScore;

                            return theScore >= nextCriteria;

                        } else {
                            return group6.getCurrentScore() + addScore >= group6.getCriteria();
                        }
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }

    /*Returns the next criteria*/

    public int getGroup1NextCriteria() {
        try {
            List<Badge> badges = loadBadges();
            if (badges != null) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).getGroupId() == 1) {
                        Badge group1 = badges.get(i);
                        if (group1 != null) {

                            if (group1.isUnlocked()) {

                                Badge nextBadge = group1.getNextBadge();
                                if (nextBadge != null) {
                                    return nextBadge.getCriteria();
                                }
                            } else {

                                return group1.getCriteria();
                            }
                            return -1;

                        }
                        return -1;

                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return -1;
    }

    /**
     * Adds one to the first group-6 badge's score and saves the whole list back, even when no
     * group-6 badge is found; nothing is saved when no list is stored.
     */
    public void incrementGroup6Score() {
        try {
            List<Badge> badges = loadBadges();
            if (badges != null) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).getGroupId() == 6) {
                        Badge group6 = badges.get(i);

                        if (group6 != null) {
                            group6.setCurrentScore(group6.getCurrentScore() + 1);
                        }

                        break;
                    }
                }
                // The full list is re-serialized and written with commit, so it is stored before
                // this method returns.
                prefs.putString("badge_list", serializeBadges(badges));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /* Increments the group7 score by addScore */

    public void addGroup7Score(int addScore) {
        try {
            List<Badge> badges = loadBadges();
            if (badges != null) {
                for (int i = 0; i < badges.size(); i++) {
                    if (badges.get(i).getGroupId() == 7) {
                        Badge group7 = badges.get(i);

                        if (group7 != null) {
                            group7.setCurrentScore(group7.getCurrentScore() + addScore);
                        }

                        break;
                    }
                }
                prefs.putString("badge_list", serializeBadges(badges));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
