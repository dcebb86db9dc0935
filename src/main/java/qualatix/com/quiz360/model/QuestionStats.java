/*
 * Holds one question's stats: its id, category and four flags for votes, the user's answer and
 * favorite, all behind plain accessors with no checks.
 */
package qualatix.com.quiz360.model;

public class QuestionStats {
    private int id;
    private String category;
    /**
     * Each flag starts false and changes only through its own setter, so no setter here clears or
     * sets another flag.
     */
    private boolean downVote, upVote, userAnswer,favorite;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDownVote() {
        return downVote;
    }

    public void setDownVote(boolean downVote) {
        this.downVote = downVote;
    }

    public boolean isUpVote() {
        return upVote;
    }

    public void setUpVote(boolean upVote) {
        this.upVote = upVote;
    }

    public boolean isUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(boolean userAnswer) {
        this.userAnswer = userAnswer;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
