/*
 * Stores one answered question: its id, score and type, two correctness flags, three question
 * texts and the time left. The three text fields are package-private, so other classes in this
 * package can read and write them without the accessors.
 */
package qualatix.com.quiz360.model;

public class MPUserAnswerData {
    private int id,score,questionType;
    private boolean isCorrect,isTrueStatment;
    String question, modifiedQuestion,correctAnswerText;

    public boolean isTrueStatment() {
        return isTrueStatment;
    }

    public void setTrueStatment(boolean trueStatment) {
        isTrueStatment = trueStatment;
    }

    /**
     * Returns the stored double; values set through setTimeLeft are always whole numbers, since
     * that setter takes a long.
     */
    public double getTimeLeft() {
        return timeLeft;
    }

    /**
     * The long widens to double on assignment, so very large values may lose precision.
     */
    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }

    private double timeLeft;

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public String getModifiedQuestion() {
        return modifiedQuestion;
    }

    public void setModifiedQuestion(String modifiedQuestion) {
        this.modifiedQuestion = modifiedQuestion;
    }

    public String getCorrectAnswerText() {
        return correctAnswerText;
    }

    public void setCorrectAnswerText(String correctAnswerText) {
        this.correctAnswerText = correctAnswerText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public void setCorrect(boolean correct) {
        isCorrect = correct;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
