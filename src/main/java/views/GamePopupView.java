/*
 * Builds its whole layout in code in the constructor: a bar with rounded corners and a fixed fill
 * color. From left to right it holds the message, which takes all spare width, then the action
 * button, then the close button. The three children are public fields so the owning screen can set
 * their text and listeners directly.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The in-screen message bar of the multiplayer screens: a message, one action button and a close
 * button in a row. It has no listeners of its own; the screen that adds it sets the text and the
 * two click listeners, places it and removes it again.
 */
public class GamePopupView extends LinearLayout {

    public TextView messageText;
    public Button actionButton;
    public ImageButton closeButton;

    public GamePopupView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Eight density-independent pixels in real pixels, for example 16 px at density 2.0. The
        // same value also sets the corner radius.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        // The left padding is doubled, so the text sits further from the rounded left edge than
        // the close button does from the right edge.
        setPadding(padding * 2, padding, padding, padding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#9A72EC"));
        background.setCornerRadius(padding);
        setBackground(background);

        messageText = new TextView(context);
        messageText.setTextColor(Color.WHITE);
        // Zero width with weight 1 makes the message take whatever width the two buttons leave, so
        // long text wraps instead of pushing the buttons off the bar.
        addView(messageText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        actionButton = new Button(context);
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // A transparent background drops the default button frame, so only the close icon shows on
        // the bar.
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
