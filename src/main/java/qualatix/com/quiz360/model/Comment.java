/*
 * Holds one comment as the server lists it: its text, the author's name and image, and a date,
 * each kept as a string and read through getters to show it.
 */
package qualatix.com.quiz360.model;

/**
 * A comment on a question, as listed by the server and shown in the comments list
 */
public class Comment {

    private String commentText;
    private String userName;
    private String imageUrl;
    /**
     * The date stays the string it was given; nothing here parses or formats it.
     */
    private String commentDate;

    public String getCommentDate() {
        return commentDate;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setCommentDate(String commentDate) {
        this.commentDate = commentDate;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
