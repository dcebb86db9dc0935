/*
 * Models one answer slot: the view drawn for it, the letter placed there, and the source view and
 * index that letter came from, plus bomb and availability flags.
 */
package qualatix.com.quiz360.model;

import android.view.View;

public class TargetLetter {
    /**
     * The fields are package-private, so same-package code can change them without going through
     * the setters.
     */
    boolean isBomb;
    boolean isAvailable;
    View view;
    String letterValue;
    View sourceView;
    int sourceIndex;


    /**
     * The constructor marks the slot available, so a new slot reports isAvailable() true. At that
     * point isBomb is false, letterValue and sourceView are null and sourceIndex is 0 until set.
     */
    public TargetLetter(View view) {
        this.view = view;
        setAvailable(true);
    }


    public String getLetterValue() {
        return letterValue;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public View getSourceView() {
        return sourceView;
    }

    public View getView() {
        return view;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isBomb() {
        return isBomb;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public void setBomb(boolean bomb) {
        isBomb = bomb;
    }

    public void setLetterValue(String letterValue) {
        this.letterValue = letterValue;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public void setSourceView(View sourceView) {
        this.sourceView = sourceView;
    }

    public void setView(View view) {
        this.view = view;
    }
}
