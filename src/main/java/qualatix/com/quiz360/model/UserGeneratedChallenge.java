/*
 * Describes a challenge a user put together: its title, category and sub-category, language, a
 * target string, the list of questions, and two boolean flags, shouldNotify and shouldShowName.
 */
package qualatix.com.quiz360.model;

import java.util.List;

public class UserGeneratedChallenge {

    private String category;
    private String language;
    /**
     * Stored and returned by reference, so edits made to the list after setQuestions show up in
     * this object.
     */
    private List<QuestionData> questions;
    /**
     * Both flags start false, so a challenge built without calling their setters has both flags
     * off.
     */
    private boolean shouldNotify;
    private boolean shouldShowName;
    private String subCategory;
    /**
     * The target is a free string, and no format is checked.
     */
    private String target;
    private String title;


    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    public List<QuestionData> getQuestions() {
        return questions;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShouldNotify() {
        return shouldNotify;
    }

    public boolean isShouldShowName() {
        return shouldShowName;
    }


    public void setCategory(String category) {
        this.category = category;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setQuestions(List<QuestionData> questions) {
        this.questions = questions;
    }

    public void setShoulNotify(boolean shoulNotify) {
        this.shouldNotify = shoulNotify;
    }

    public void setShouldShowName(boolean shouldShowName) {
        this.shouldShowName = shouldShowName;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
