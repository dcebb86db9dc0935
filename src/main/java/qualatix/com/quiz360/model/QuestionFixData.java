/*
 * Adds a fixID beside the inherited id; getFixId and getId read two different fields.
 */
package qualatix.com.quiz360.model;

public class QuestionFixData extends QuestionData {
    private int fixID;

    public int getFixId() {
        return fixID;
    }

    public void setFixId(int id) {
        this.fixID = id;
    }
}
