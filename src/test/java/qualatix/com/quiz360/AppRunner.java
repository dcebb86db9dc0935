package qualatix.com.quiz360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;

/**
 * Runs the app under Robolectric as Android would: opens the activities the app starts through their lifecycle (the
 * one underneath pauses and stops, a finished one hands back its result and the one below resumes), follows the
 * intent flags that clear activities, runs the services it starts and the main looper, and can print each screen it
 * reaches with its visible text. Used by Start and by the tests.
 */
public class AppRunner {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The activities not yet destroyed, bottom first. */
    private final List<Open> stack = new ArrayList<>();
    public final List<Intent> services = new ArrayList<>();
    public PrintStream out;

    public AppRunner(PrintStream out) {
        this.out = out;
        // each test meets the backend stand-in as seeded
        standin.Backend.start().reset();
        mainThreadCallbacks();
        newProcess();
        createProviders();
    }

    /** Android creates the manifest's content providers (Picasso's gives it its context) before the app runs. */
    private void createProviders() {
        try {
            for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each test is a new process for the app: the question database helper, a process-wide singleton, must not keep
     * another test's application (files, prefs) or open handle,
     */
    private static void newProcess() {
        try {
            java.lang.reflect.Field instance = app.questions.QuestionDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            app.questions.QuestionDatabase db = (app.questions.QuestionDatabase) instance.get(null);
            if (db != null) {
                db.close();
            }
            instance.set(null, null);
            // nor FileProvider's path cache, which would keep the first test's cache folder
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
            // nor the snackbar queue, whose bar of an earlier test's screen would stay the one showing
            java.lang.reflect.Field bars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            bars.setAccessible(true);
            bars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On a device Retrofit hands its callbacks to the main thread; it tells a device by the VM's name, so the host
     * names it once while Retrofit picks its platform. OkHttp has picked its own already (the stand-in backend uses it).
     */
    private static void mainThreadCallbacks() {
        String vm = System.getProperty("java.vm.name");
        try {
            System.setProperty("java.vm.name", "Dalvik");
            new retrofit2.Retrofit.Builder().baseUrl("https://host.example/").build();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Signs a user in as a returning user would be: the prefs the app keeps for a registered user. */
    public AppRunner signedIn(String name) {
        PreferenceHelper prefs = new PreferenceHelper(app);
        prefs.putString("app_token", standin.Backend.get().addUser(name).token);
        prefs.putString("user_name", name);
        prefs.putString("lang", "en");
        return this;
    }

    /** An activity the host runs: its controller follows recreate() to the new instance. */
    private static class Open {
        final ActivityController<?> controller;
        final Intent intent;
        final Open caller;
        final int requestCode;
        boolean stopped;

        Open(ActivityController<?> controller, Intent intent, Open caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Opens the activity on top, as a launch from outside the app would. */
    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return clearFor(activity, intent) ? activity.cast(current()) : start(activity, intent, null, -1);
    }

    /** Opens the activity on top: the one underneath pauses before it starts and stops after it shows. */
    private <T extends Activity> T start(Class<T> activity, Intent intent, Open caller, int requestCode) {
        Open below = top();
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        if (below != null && !below.stopped) {
            below.controller.pause();
        }
        controller.setup();
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
        stack.add(new Open(controller, intent, caller, requestCode));
        screen(controller.get());
        return controller.get();
    }

    /** The user leaves the app for the home screen: what finished closes, then the activity on top pauses and stops. */
    public void home() {
        closeFinished();
        Open top = top();
        top.controller.pause().stop();
        top.stopped = true;
    }

    /** The user comes back to the app: the activity on top restarts and resumes. */
    public void reopen() {
        Open top = top();
        top.controller.restart().resume();
        top.stopped = false;
    }

    private Open top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Destroys the activities that finished. When the top one did, it pauses, results go to the activities that
     * asked for them, and the one now on top restarts and resumes before the finished ones stop.
     */
    private void closeFinished() {
        Open top = top();
        List<Open> done = new ArrayList<>();
        for (Open open : stack) {
            if (open.controller.get().isFinishing()) {
                done.add(open);
            }
        }
        stack.removeAll(done);
        boolean topDone = done.contains(top);
        if (topDone && !top.stopped) {
            top.controller.pause();
        }
        Open below = topDone ? top() : null;
        if (below != null && below.stopped) {
            below.controller.restart();
            below.stopped = false;
        } else {
            below = null;
        }
        for (Open finished : done) {
            if (finished.requestCode >= 0 && stack.contains(finished.caller)) {
                ShadowActivity result = shadowOf(finished.controller.get());
                shadowOf(finished.caller.controller.get()).receiveResult(finished.intent, result.getResultCode(),
                        result.getResultIntent());
            }
        }
        if (below != null) {
            below.controller.resume();
        }
        for (Open finished : done) {
            if (!finished.stopped) {
                finished.controller.stop();
            }
            finished.controller.destroy();
        }
    }

    /**
     * The intent's flags, as Android reads them: CLEAR_TASK finishes every activity; CLEAR_TOP those above the newest
     * of the intent's class, SINGLE_TOP alone none. That one takes a SINGLE_TOP intent itself (answers true) and is
     * otherwise finished too, to be made anew.
     */
    private boolean clearFor(Class<?> cls, Intent intent) {
        int flags = intent.getFlags();
        int target = -1;
        for (int i = 0; i < stack.size(); i++) {
            boolean sameClass = stack.get(i).controller.get().getClass() == cls;
            if (sameClass && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || i == stack.size() - 1)) {
                target = i;
            }
        }
        boolean singleTop = target >= 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0;
        int from = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0
                : (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && target >= 0 ? target + (singleTop ? 1 : 0)
                : stack.size();
        for (int i = from; i < stack.size(); i++) {
            stack.get(i).controller.get().finish();
        }
        if (singleTop) {
            Open open = stack.get(target);
            closeFinished();
            open.controller.newIntent(intent);
        }
        return singleTop;
    }

    /** Runs the main looper and what the app starts, for about the given real time in milliseconds. */
    public AppRunner settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowApplication shadowApp = shadowOf(app);
            Intent next;
            while ((next = shadowApp.getNextStartedService()) != null) {
                runService(next);
            }
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                open(next);
            }
            closeFinished();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Lets the backend calls still in flight (score, badges, ranking) answer, for at most 5 s. */
    public void awaitCalls() {
        int seen = -1;
        long end = System.currentTimeMillis() + 5000;
        while (seen != standin.Backend.get().requests().size() && System.currentTimeMillis() < end) {
            seen = standin.Backend.get().requests().size();
            settle(300);
        }
    }

    /** Runs the app until the condition holds (backend calls take real time); fails after 15 s. */
    public AppRunner until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle(50);
        }
        return this;
    }

    /** The activity on top that is not finishing. */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).controller.get().isFinishing()) {
                return stack.get(i).controller.get();
            }
        }
        return null;
    }

    /** Opens an activity the app started, remembering the request code it was started with. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            print("(outside intent: " + intent + ")");
            return;
        }
        if (clearFor(cls, intent)) {
            return;
        }
        int requestCode = -1;
        // (any activity's shadow reads the process's record of the activities started)
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(new Activity()).getNextStartedActivityForResult()) != null) {
            if (request.intent == intent) {
                requestCode = request.requestCode;
                break;
            }
        }
        start(cls, intent, top(), requestCode);
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        services.add(intent);
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (Exception e) {
            print("(service " + intent.getComponent() + " failed: " + e + ")");
        }
    }

    private void screen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        if (out != null) {
            out.println("== " + activity.getClass().getSimpleName() + " ==");
            out.println(visibleText(activity));
        }
    }

    /** A finger's tap at (x, y) in the view. */
    public static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The visible text of the activity and of the dialog it shows. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof androidx.viewpager.widget.ViewPager && ((androidx.viewpager.widget.ViewPager) view).getAdapter() != null) {
            androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) view;
            text.append("[tabs: page ").append(pager.getCurrentItem() + 1).append(" of ")
                    .append(pager.getAdapter().getCount()).append("]\n");
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            if (s != null && s.toString().trim().length() > 0) {
                text.append(s.toString().trim()).append('\n');
            } else if (view instanceof android.widget.EditText && ((TextView) view).getHint() != null) {
                text.append("[").append(((TextView) view).getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
