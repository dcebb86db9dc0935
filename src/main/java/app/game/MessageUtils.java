package app.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;

/**
 * Short messages shown as a toast on a coloured background, and the small dialogs several screens
 * share: deleting a game, the one-time list hint and the upgrade prompts.
 */
public class MessageUtils {

    /**
     * Same message as show; the activity is only used as the context.
     */
    public static void showMessage(Activity activity, String message, int colorRes, int duration) {
        show(activity, message, colorRes, duration);
    }

    /**
     * colorRes is a colour resource for the background. duration is a Toast duration
     * (Toast.LENGTH_SHORT is 0).
     */
    public static void show(Context context, String message, int colorRes, int duration) {
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding / 2, padding, padding / 2);
        messageView.setBackgroundColor(ContextCompat.getColor(context, colorRes));

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(duration);
        toast.setView(messageView);
        toast.show();
    }

    /**
     * Asks before deleting. Yes removes the game from the local list, which also sends the delete
     * to the server and refreshes the games list.
     */
    public void deleteGame(Context context, int gameId) {
        new AlertDialog.Builder(context)
                .setTitle("TRIVIA 360")
                .setMessage("Delete this game?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    ApplicationData.removeGame(gameId);
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Tells the player that the answered questions can be reviewed in the list below the results.
     */
    public void showListHint(Activity activity) {
        show(activity, "Swipe up the list to review your answers", R.color.bg_blue, Toast.LENGTH_LONG);
    }

    /**
     * This version is no longer supported: the dialog can't be dismissed, and its only button
     * opens the store page and closes the screen.
     */
    public void showForceUpgradeDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("TRIVIA 360")
                .setMessage("A new version of the app is required. Please update to continue.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    openStorePage(activity);
                    activity.finish();
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * A newer version is available: OK opens the store page, No just closes the dialog.
     */
    public void showUpgradeDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("TRIVIA 360")
                .setMessage("A new version of the app is available. Update now?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    openStorePage(activity);
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * The opened link needs a newer app version. OK starts updateIntent (the store page the link
     * names); either button closes the screen, since it can't go on with this link.
     */
    public void showUpdatePrompt(Activity activity, Intent updateIntent) {
        new AlertDialog.Builder(activity)
                .setTitle("TRIVIA 360")
                .setMessage("This link needs a newer version of the app. Update now?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    try {
                        activity.startActivity(updateIntent);
                    } catch (ActivityNotFoundException e) {
                        openStorePage(activity);
                    }
                    activity.finish();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * The store app when installed, otherwise the store web page.
     */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
