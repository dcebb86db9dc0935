/*
 * Carries a question the user wrote to the server: the question text, one right and three wrong
 * answers, category, difficulty, language, the audience target and an optional Wikipedia article,
 * with the inherited token for the user. Fields are only set here, never read. AddQuestionTest
 * reads the posted JSON back under these same field names.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server with a question written by the user
 */
public class ApiAddQuestion extends ApiBaseRequest {

    private String question;
    private String correctAnswer;
    private String wrongAnswer1;
    private String wrongAnswer2;
    private String wrongAnswer3;
    private String category;
    private int difficultyLevel;
    private String language;
    /**
     * Either "all" or, for a question meant only for the user's own country, that country's code,
     * such as "CA" in the tests.
     */
    private String target;
    private String wikipedia;
    /**
     * -1 when no article is chosen, and wikipedia is then the empty string.
     */
    private int wikipediaID;
    private boolean check;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setCorrectAnswer(String correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    public void setDifficultyLevel(int difficultyLevel) {
        this.difficultyLevel = difficultyLevel;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setWikipedia(String wikipedia) {
        this.wikipedia = wikipedia;
    }

    public void setWikipediaID(int wikipediaID) {
        this.wikipediaID = wikipediaID;
    }

    public void setWrongAnswer1(String wrongAnswer1) {
        this.wrongAnswer1 = wrongAnswer1;
    }

    public void setWrongAnswer2(String wrongAnswer2) {
        this.wrongAnswer2 = wrongAnswer2;
    }

    public void setWrongAnswer3(String wrongAnswer3) {
        this.wrongAnswer3 = wrongAnswer3;
    }
}
