/*
 * Describes one letter offered for building an answer: its text, whether the answer needs it,
 * whether it can still be picked, which target slot it went to and the view that shows it.
 */
package qualatix.com.quiz360.model;

import android.view.View;

public class SourceLetter {
    /**
     * This field is package-private and the constructor does not set it, so a new letter starts
     * unavailable until setAvailable(true) is called.
     */
    boolean isAvailable;
    private String letterValue;
    private boolean isNeededForAnswer;
    /**
     * Defaults to 0, which can't be told apart from a letter placed at slot 0.
     */
    private int targetLetterIndex;
    private View view;

    public SourceLetter(String value, boolean isCorrect) {
        this.letterValue = value;
        this.isNeededForAnswer = isCorrect;
    }


    public String getLetterValue() {
        return letterValue;
    }

    public int getTargetLetterIndex() {
        return targetLetterIndex;
    }

    public View getView() {
        return view;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isNeededForAnswer() {
        return isNeededForAnswer;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public void setLetterValue(String letterValue) {
        this.letterValue = letterValue;
    }

    public void setNeededForAnswer(boolean neededForAnswer) {
        isNeededForAnswer = neededForAnswer;
    }

    public void setTargetLetterIndex(int targetLetterIndex) {
        this.targetLetterIndex = targetLetterIndex;
    }

    public void setView(View view) {
        this.view = view;
    }
}
