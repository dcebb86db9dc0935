/*
 * Holds one answer choice as its display text and its number, both set by the constructor and
 * replaceable through setters.
 */
package qualatix.com.quiz360.model;

public class Answer {

    private String _answerText;
    private Integer _answerNumber;

    /**
     * Both values are stored as passed; the number is a boxed Integer, so it can be null.
     */
    public Answer(String answerText, Integer answerNumber) {

        _answerText = answerText;
        _answerNumber = answerNumber;
    }

    public Integer GetAnswerNumber() {
        return _answerNumber;
    }

    public String GetAnswerText() {
        return _answerText;
    }

    public void setAnswerNumber(Integer answerNumber) {
        this._answerNumber = answerNumber;
    }

    public void setAnswerText(String answerText) {
        this._answerText = answerText;
    }
}
