/*
 * Runs the app from the command line under Robolectric and prints where it lands. It starts the
 * backend, builds an AppRunner that writes to System.out, optionally signs a user in, launches
 * TRIVIA360 with a MAIN intent and lets it run for start.seconds. If a guest name is given and the
 * app is then on Login, it taps the guest button, types the name, taps start and runs again. Last
 * it prints the class name and visible text of the current screen.
 */
package qualatix.com.quiz360;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qualatix.com.quiz360.activities.Login;
import qualatix.com.quiz360.activities.TRIVIA360;

/**
 * The README's start command (not a test: the default test run leaves it out):
 * <pre>mvn -B test -Dtest=Start [-Dstart.user="Ada Quiz"] [-Dstart.guest="Ada Quiz"] [-Dstart.seconds=8]</pre>
 * Starts the stand-in backend, launches the launcher activity that the manifest names under Robolectric and runs what
 * the app starts, printing each screen it reaches with its visible text. start.user presets a signed-in user;
 * start.guest types that name into Login's guest sign-in, as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Started before any activity is launched, so the app's first calls have something to
        // answer them.
        standin.Backend.start();
        AppRunner runner = new AppRunner(System.out);
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            // Only a non-empty start.user signs in; the default empty string launches as a
            // signed-out user.
            runner.signedIn(user);
        }
        runner.launch(TRIVIA360.class, new Intent(Intent.ACTION_MAIN));
        // The seconds are turned into milliseconds: the default "8" runs the app for 8000 ms; a
        // value that is not a whole number throws NumberFormatException.
        runner.settle(Long.parseLong(System.getProperty("start.seconds", "8")) * 1000);
        String guest = System.getProperty("start.guest", "");
        // The guest name is used only if the launcher ended on Login; on any other screen it is
        // ignored.
        if (!guest.isEmpty() && runner.current() instanceof Login) {
            Login login = (Login) runner.current();
            login.findViewById(R.id.guest_button).performClick();
            // The pause lets the guest tap take effect before the name is typed into nameEdit.
            runner.settle(1500);
            ((EditText) login.findViewById(R.id.nameEdit)).setText(guest);
            login.findViewById(R.id.startButtonFrameLayout).performClick();
            System.out.println("(typed \"" + guest + "\" as a guest)");
            runner.settle(Long.parseLong(System.getProperty("start.seconds", "8")) * 1000);
        }
        System.out.println("== now showing: " + runner.current().getClass().getSimpleName() + " ==");
        System.out.println(AppRunner.visibleText(runner.current()));
    }
}
