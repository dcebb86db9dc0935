/*
 * Holds one quiz question: its text and modified text, category, four answer strings, the correct
 * answer as an int and as text, info, link and image strings, a source, a level and an asked
 * count, plus per-user flags. Each accessor reads or writes one field with no checks, so values
 * pass through unchanged, unset strings stay null and unset numbers stay 0. Nothing here ties the
 * answer strings to the correct value or to correctAnswerText; a caller that changes one must
 * update the others itself.
 */
package qualatix.com.quiz360.model;

public class QuestionData {
    /**
     * correct and isUserCorrect are ints, not booleans; the per-user int is kept apart from the
     * boolean didAnswerCorrect, and setting one never changes the other.
     */
    private int id, source, level, correct, askedCount, isUserCorrect,questionType;
    private String question, category, answer1, answer2, answer3, answer4, info, youtube, wikipedia, target,image,correctAnswerText,modifiedQuestion;
    private boolean isUsed, challengeQuestion, didAnswerCorrect;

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

    public boolean isDidAnswerCorrect() {
        return didAnswerCorrect;
    }

    public void setDidAnswerCorrect(boolean didAnswerCorrect) {
        this.didAnswerCorrect = didAnswerCorrect;
    }

    /**
     * isUsed has two setters, setUsed and setIsUsed; both write this same field, so either call
     * gives the same result.
     */
    public boolean isUsed() {
        return isUsed;
    }

    public void setUsed(boolean used) {
        isUsed = used;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public boolean isChallengeQuestion() {
        return challengeQuestion;
    }

    public void setChallengeQuestion(boolean challengeQuestion) {
        this.challengeQuestion = challengeQuestion;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returned as a raw int; this class does not check it against the four answer fields or any
     * range.
     */
    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getAskedCount() {
        return askedCount;
    }

    public void setAskedCount(int askedCount) {
        this.askedCount = askedCount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer1() {
        return answer1;
    }

    public void setAnswer1(final String answer1) {
        this.answer1 = answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public String getAnswer3() {
        return answer3;
    }

    public void setAnswer3(String answer3) {
        this.answer3 = answer3;
    }

    public String getAnswer4() {
        return answer4;
    }

    public void setAnswer4(String answer4) {
        this.answer4 = answer4;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getWikipedia() {
        return wikipedia;
    }

    public void setWikipedia(String wikipedia) {
        this.wikipedia = wikipedia;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * An int kept separate from didAnswerCorrect; callers that track both must update each one.
     */
    public int getIsUserCorrect() {
        return isUserCorrect;
    }

    public void setIsUserCorrect(int isUserCorrect) {
        this.isUserCorrect = isUserCorrect;
    }

}
