/*
 * Holds one guess-who round: three hints that lead to an answer in a category, a link to the
 * answer's Wikipedia article, and that article's abstract. Only the answer and the abstract have
 * setters, and the abstract stays null until the device sets it.
 */
package qualatix.com.quiz360.model;

/**
 * A "guess who" question: three hints and the answer, with its wikipedia link and abstract
 */
public class GuessWhoQuestion {

    private String answer;
    private String category;
    private String hint1;
    private String hint2;
    private String hint3;
    private String wikilink;
    private String wikipediaAbstract;

    public String getAnswer() {
        return answer;
    }

    public String getCategory() {
        return category;
    }

    public String getHint1() {
        return hint1;
    }

    public String getHint2() {
        return hint2;
    }

    public String getHint3() {
        return hint3;
    }

    public String getWikilink() {
        return wikilink;
    }

    public String getWikipediaAbstract() {
        return wikipediaAbstract;
    }

    /**
     * The only setter besides the abstract's, so the answer can be replaced after the object is
     * made.
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Filled in on the device once the abstract has been fetched from wikipedia.
     */
    public void setWikipediaAbstract(String wikipediaAbstract) {
        this.wikipediaAbstract = wikipediaAbstract;
    }
}
