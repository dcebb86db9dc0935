/*
 * Drives the main tabbed activity's profile fragment through AppRunner against the Backend. setUp
 * stores a signed-in user's token and profile prefs before any activity exists, so every launch
 * starts with them. Each test clicks views and advances the main looper's virtual clock with
 * advance(). Where a backend call takes real time, it waits with runner.until for the prefs or the
 * Backend user to change. The helpers find the profile fragment, drive the name dialog and count
 * the UpdateProfileService intents AppRunner recorded.
 */
package app.quiz.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.services.UpdateProfileService;
import standin.Backend;

/**
 * The profile tab: the user's name, rank and picture as a new user sees them, renaming, the avatar grid
 * and a photo from the picker; then the name checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    /**
     * The Backend's record of the signed-in user, looked up by the token signedIn stored; tests
     * read its fields to see what the app's requests changed.
     */
    private Backend.User user;

    @Before
    public void setUp() {
        // A null stream keeps AppRunner from printing screens.
        runner = new AppRunner(null);
        runner.signedIn("Ada Quiz");
        user = Backend.get().userByToken(new PreferenceHelper(runner.app).getString("app_token"));
        prefs = new PreferenceHelper(runner.app);
        // Written before any launch, so the activity starts with them; the country is checked
        // later to reach the Backend unchanged along with a new name.
        prefs.putInt("user_level", 1);
        prefs.putInt("user_score", 100);
        prefs.putString("user_country", "Canada");
        prefs.putString("user_photo", "av105");
    }

    @Test
    public void renamingShowsTheNewNameWithTheRankAndReachesTheBackend() {
        UserProfileFragment profile = profile(runner.launch(MainSlidingTabs.class, new Intent()));
        TextView name = profile.getView().findViewById(R.id.userNameTv);
        assertEquals("Ada Quiz", name.getText().toString());
        // The rank the stand-in computes reaches the profile.
        runner.until(() -> prefs.getInt("user_rank") > 0);
        // setUp never sets the rank pref, so the wait above lasts until an answer fills it; the
        // rank label must then show the same number.
        assertEquals(String.valueOf(prefs.getInt("user_rank")), text(profile, R.id.rank));

        // editName returns the dialog even after it closed; a closed dialog means the name was
        // accepted.
        Dialog dialog = editName(profile, "Ada Lovelace");
        assertFalse(dialog.isShowing());
        assertEquals("Ada Lovelace", name.getText().toString());
        assertEquals("Ada Lovelace", prefs.getString("user_name"));
        // The label and prefs change at once, but the Backend user changes only after the update
        // request completes in real time.
        runner.until(() -> "Ada Lovelace".equals(user.displayName));
        assertEquals("Canada", user.country);
    }

    @Test
    public void nameMustBeTwoToTwentyFiveCharacters() {
        UserProfileFragment profile = profile(runner.launch(MainSlidingTabs.class, new Intent()));
        // One character and 26 characters lie just outside the accepted range; each keeps the
        // dialog open, and it is dismissed before the next attempt opens another.
        for (String refused : new String[]{"A", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"}) {
            Dialog dialog = editName(profile, refused);
            assertTrue(refused, dialog.isShowing());
            dialog.dismiss();
        }
        // The unchanged name closes the dialog without a request; 25 characters are accepted.
        assertFalse(editName(profile, "Ada Quiz").isShowing());
        // No UpdateProfileService intent was recorded for the unchanged name.
        assertEquals(0, updates());
        assertFalse(editName(profile, "ABCDEFGHIJKLMNOPQRSTUVWXY").isShowing());
        // The 25-character name, the longest accepted, starts exactly one update.
        assertEquals(1, updates());
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXY", text(profile, R.id.userNameTv));
    }

    @Test
    public void anAvatarPickedFromTheGridShowsInTheDrawer() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        UserProfileFragment profile = profile(main);
        // The camera button slides the avatar panel in; 1500 ms of looper time let it come to rest
        // at a translation of zero.
        profile.getView().findViewById(R.id.cameraButton).performClick();
        advance(1500);
        assertEquals(0f, profile.getView().findViewById(R.id.avatarsLo).getTranslationY(), 0f);
        RecyclerView grid = profile.getView().findViewById(R.id.avatarsRecyclerView);
        // Scrolling makes the grid bind position 4, so its view holder exists for the click;
        // position 0 starts the photo picker instead, as the next test shows.
        grid.scrollToPosition(4);
        advance(100);
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.userImage).performClick();

        // The pref holds the avatar's drawable name, which is resolved to a resource id and
        // compared with the resource the drawer header's image was created from.
        String avatar = prefs.getString("user_photo");
        assertTrue(avatar.startsWith("av"));
        int resource = main.getResources().getIdentifier(avatar, "drawable", main.getPackageName());
        // The drawer's userImage is found through the drawer list's parent, outside the profile
        // fragment.
        ImageView drawerImage = ((View) main.findViewById(R.id.drawerItemsListView).getParent()).findViewById(R.id.userImage);
        assertEquals(resource, shadowOf(drawerImage.getDrawable()).getCreatedFromResId());
        runner.until(() -> avatar.equals(user.imageUrl));
    }

    @Test
    public void aPhotoFromThePickerIsCroppedAndUploaded() throws Exception {
        UserProfileFragment profile = profile(runner.launch(MainSlidingTabs.class, new Intent()));
        shadowOf(runner.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The first tile of the avatar grid picks a photo.
        profile.getView().findViewById(R.id.cameraButton).performClick();
        advance(1500);
        RecyclerView grid = profile.getView().findViewById(R.id.avatarsRecyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userImage).performClick();
        // The picker is started for a result through a chooser; its intent is read from the
        // activity's for-result record and later routes the answer back.
        Intent chooser = shadowOf(profile.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // An 800 by 600 PNG is written to the cache folder and its file Uri returned as the
        // picker's RESULT_OK data.
        File picked = new File(runner.app.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile.getActivity()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        advance(200);

        // The crop is kept in the app's files as the user's photo and sent to the stand-in.
        String photo = prefs.getString("user_photo");
        assertTrue(photo.startsWith(runner.app.getFilesDir().getAbsolutePath()));
        assertTrue(new File(photo).length() > 0);
        // The upload takes real time, so the loop waits for the first one; its byte count must
        // equal the saved file's length.
        runner.until(() -> !Backend.get().uploads().isEmpty());
        assertEquals(new File(photo).length(), Backend.get().uploads().values().iterator().next().length);
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the name dialog from the edit button, types the name and presses OK. */
    private Dialog editName(UserProfileFragment profile, String newName) {
        profile.getView().findViewById(R.id.editProfileButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.usernameEditText)).setText(newName);
        dialog.findViewById(R.id.okButton).performClick();
        // Lets the OK click's posted work run and any update service start before the caller
        // checks the dialog.
        advance(100);
        return dialog;
    }

    /**
     * Counts UpdateProfileService intents among all services this runner has run, so a test sees
     * only its own.
     */
    private int updates() {
        int count = 0;
        for (Intent service : runner.services) {
            count += service.getComponent().getClassName().equals(UpdateProfileService.class.getName()) ? 1 : 0;
        }
        return count;
    }

    private UserProfileFragment profile(MainSlidingTabs main) {
        // Half a second of looper time lets the tab pager attach its fragments before the search.
        advance(500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserProfileFragment) {
                return (UserProfileFragment) f;
            }
        }
        throw new AssertionError("no profile tab");
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Runs the main looper for the given time at once, then what the app started. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // A single settle pass: started services and activities run and finished activities close.
        runner.settle(0);
    }

}
