package qualatix.com.quiz360.model;

/**
 * Extends ApiBaseRequest with a check flag and two strings, one holding upvotes and one holding
 * downvotes.
 */
public class ApiUpdateQuestionsReviewRequest extends ApiBaseRequest {

    private boolean check;
    private String downvotes;
    private String upvotes;


    public boolean isCheck() {
        return check;
    }

    /**
     * The accessors use singular names while the fields are plural; each getter and setter reads
     * or writes its matching plural field.
     */
    public String getDownvote() {
        return downvotes;
    }

    public String getUpvote() {
        return upvotes;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setDownvote(String downvote) {
        this.downvotes = downvote;
    }

    public void setUpvote(String upvote) {
        this.upvotes = upvote;
    }


}
