package qualatix.com.quiz360.model;

/**
 * Object representing a badge in the system
 */
public class Badge {

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * viewType is a plain int chosen by the caller; 0 is both the default and a possible value.
     */
    private int viewType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Badge id
     */
     private int id;

    /**
     * Whether progress toward this badge is incremental
     */
     private boolean isIncremental;

    /**
     * Whether this badge can be earned multiple times
     */
     private boolean isMultiple;

    /**
     * Counts the number of times user has earned this badge
     */
     private int count;


    /**
     * Current user score
     */
     private int currentScore;

    /**
     * Badge title
     */
    private String badgeTitle;

    /**
     * Badge name
     */
    private String badgeName;

    /**
     * Badge description text
     */
    private String badgeDescription;

    /**
     * Badge image
     */
     private String badgeImage;

    /**
     * Badge criteria score needed to gain this badge
     */
     private int criteria;

    /**
     * The unit of the stats that will define this criteria
     */
     private String criteriaUnit;

    /**
     * Badge associated group id
     */
     private int groupId;

    /**
     * Whether this badge is unlocked for the user
     */
     private boolean isUnlocked;

    /**
     * Providing the next badge in the series
     */
     private Badge nextBadge;

    /**
     * Header text for this badge
     */
     private String heaaderText;


    public String getBadgeTitle() {
        return badgeTitle;
    }

    public void setBadgeTitle(String badgeTitle) {
        this.badgeTitle = badgeTitle;
    }

    /**
     * The isIncremental field is read by isIncremental() and written by setIncremental(), so
     * bean-style mapping names the property "incremental"; isMultiple and isUnlocked follow the
     * same pattern.
     */
    public boolean isIncremental() {
        return isIncremental;
    }

    public void setIncremental(boolean incremental) {
        isIncremental = incremental;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getHeaaderText() {
        return heaaderText;
    }

    public void setHeaaderText(String heaaderText) {
        this.heaaderText = heaaderText;
    }

    /**
     * nextBadge links badges into a chain that ends at null, and is null until set. Nothing here
     * stops a badge from pointing back into its own chain, so a walk along it should not rely on
     * reaching null alone.
     */
    public Badge getNextBadge() {
        return nextBadge;
    }

    public void setNextBadge(Badge nextBadge) {
        this.nextBadge = nextBadge;
    }

    public String getBadgeName() {
        return badgeName;
    }

    public void setBadgeName(String badgeName) {
        this.badgeName = badgeName;
    }

    public String getBadgeDescription() {
        return badgeDescription;
    }

    public void setBadgeDescription(String badgeDescription) {
        this.badgeDescription = badgeDescription;
    }

    public int getCount() {
        return count;
    }

    /**
     * count is stored as given and is not tied to isMultiple, so a count above 1 can exist even
     * when isMultiple is false.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    public String getBadgeImage() {
        return badgeImage;
    }

    public void setBadgeImage(String badgeImage) {
        this.badgeImage = badgeImage;
    }

    /**
     * criteria and currentScore are independent ints; for example, currentScore 40 with criteria
     * 100 is stored as is, and isUnlocked is never derived from them here.
     */
    public int getCriteria() {
        return criteria;
    }

    public void setCriteria(int criteria) {
        this.criteria = criteria;
    }

    public String getCriteriaUnit() {
        return criteriaUnit;
    }

    public void setCriteriaUnit(String criteriaUnit) {
        this.criteriaUnit = criteriaUnit;
    }


    public boolean isMultiple() {
        return isMultiple;
    }

    public void setMultiple(boolean multiple) {
        isMultiple = multiple;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setUnlocked(boolean unlocked) {
        isUnlocked = unlocked;
    }

}
