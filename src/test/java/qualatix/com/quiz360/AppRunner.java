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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;

/**
 * Runs the app under Robolectric as Android would: opens the activities the app starts, runs the services it starts
 * and the main looper, and can print each screen it reaches with its visible text. Used by Start and by the tests.
 */
public class AppRunner {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> screens = new ArrayList<>();
    public final List<Intent> services = new ArrayList<>();
    public PrintStream out;

    public AppRunner(PrintStream out) {
        this.out = out;
        standin.Backend.start();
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

    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        screen(controller.get());
        return controller.get();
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
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return this;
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

    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            launch(cls, intent);
        } catch (ClassNotFoundException | NullPointerException e) {
            print("(outside intent: " + intent + ")");
        }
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
        screens.add(activity);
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
