/*
 * Wraps one QuestionData with per-item review state: favorite and vote flags, Wikipedia title,
 * text, image and selection data, expanded and loaded flags, image view size and the selected tab.
 * The wrapped question and wikipediaServerUpdate are public fields that also have accessors, so
 * both routes reach the same value. Every other member is a private field behind a getter and
 * setter with no checks.
 */
package qualatix.com.quiz360.model;

public class QuestionReviewItem {
    private boolean favorite,upVote,downVote;
    private String articleTitle, wikiText,wikipediaImageUrl,wikipediaSelected;
    /**
     * Holds the reference passed to the constructor or setter, not a copy, so changes to that
     * QuestionData show through here.
     */
    public QuestionData questionData;
    private boolean isWikiTextExpanded,isWikiLoaded;
    /**
     * The width and height fields begin with a capital letter; their setters assign them without
     * this, which works because the parameter names start lower case.
     */
    private int WikipediaImageViewWidth, WikipediaImageViewHeight,selectedTab;
    private int wikipediaID;
    public boolean wikipediaServerUpdate;

    public String getWikipediaArticleText() {
        return wikipediaArticleText;
    }

    public void setWikipediaArticleText(String wikipediaArticleText) {
        this.wikipediaArticleText = wikipediaArticleText;
    }

    /**
     * Separate from wikiText; the two strings are set on their own and never copied into each
     * other.
     */
    private String wikipediaArticleText;

    public int getWikipediaID() {
        return wikipediaID;
    }

    public void setWikipediaID(int wikipediaID) {
        this.wikipediaID = wikipediaID;
    }

    public boolean isWikipediaServerUpdate() {
        return wikipediaServerUpdate;
    }

    public void setWikipediaServerUpdate(boolean wikipediaServerUpdate) {
        this.wikipediaServerUpdate = wikipediaServerUpdate;
    }

    /**
     * The only constructor, so every item must be built with a QuestionData argument; a null
     * argument is stored as given.
     */
    public QuestionReviewItem(QuestionData questionData){
        this.questionData = questionData;
    }

    public String getWikipediaSelected() {
        return wikipediaSelected;
    }

    public void setWikipediaSelected(String wikipediaSelected) {
        this.wikipediaSelected = wikipediaSelected;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public String getWikipediaImageUrl() {
        return wikipediaImageUrl;
    }

    public void setWikipediaImageUrl(String wikipediaImageUrl) {
        this.wikipediaImageUrl = wikipediaImageUrl;
    }

    public int getWikipediaImageViewWidth() {
        return WikipediaImageViewWidth;
    }

    public void setWikipediaImageViewWidth(int wikipediaImageViewWidth) {
        WikipediaImageViewWidth = wikipediaImageViewWidth;
    }

    public int getWikipediaImageViewHeight() {
        return WikipediaImageViewHeight;
    }

    public void setWikipediaImageViewHeight(int wikipediaImageViewHeight) {
        WikipediaImageViewHeight = wikipediaImageViewHeight;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public boolean isWikiLoaded() {
        return isWikiLoaded;
    }

    public void setWikiLoaded(boolean wikiLoaded) {
        isWikiLoaded = wikiLoaded;
    }

    public boolean isWikiTextExpanded() {
        return isWikiTextExpanded;
    }

    public void setWikiTextExpanded(boolean wikiTextExpanded) {
        isWikiTextExpanded = wikiTextExpanded;
    }

    public String getWikiText() {
        return wikiText;
    }

    public void setWikiText(String wikiText) {
        this.wikiText = wikiText;
    }

    public QuestionData getQuestionData() {
        return questionData;
    }

    public void setQuestionData(QuestionData questionData) {
        this.questionData = questionData;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isUpVote() {
        return upVote;
    }

    public void setUpVote(boolean upVote) {
        this.upVote = upVote;
    }

    public boolean isDownVote() {
        return downVote;
    }

    public void setDownVote(boolean downVote) {
        this.downVote = downVote;
    }
}
