/*
 * Holds static helpers that the app's screens call directly. They cover package and device
 * queries, language ids and locale-specific resources, name shortening, dp/px conversion, network
 * checks, avatar and icon loading, string encryption and recalculating the level from the stored
 * score. The class has no fields of its own. Shared state lives in ApplicationData's static
 * strings, LevelThresholds.levels and the SharedPreferences reached through PreferenceHelper.
 * encrypt fills ApplicationData.locale and sessionKey from the native getE1/getE2 the first time
 * either is empty. migratePreferences copies an older preference file into "quiz_prefs" only while
 * that file still lacks an app_token.
 */
package qualatix.com.quiz360.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import app.game.LevelThresholds;
import app.game.NativeLoader;
import app.game.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.AlgorithmParameters;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import biz.source_code.base64Coder.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;

public class Utils {
    /**
     * Reads versionCode of the running package and wraps the checked NameNotFoundException in a
     * RuntimeException, so callers need no catch block.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Maps a two-letter code to an id from 1 to 13, so "fr" gives 4. An unknown code, or one in
     * another case such as "FR", gives -1.
     */
    public static int getLanguageId(String lang, boolean nonConformity ) {
        int languageId = -1;

        // The nonConformity flag wins before lang is read, so lang may be null only when this flag
        // is true.
        if(nonConformity) return 14;

        if (lang.equals("en"))
            languageId = 1;
        else if (lang.equals("de"))
            languageId = 2;
        else if (lang.equals("es"))
            languageId = 3;
        else if (lang.equals("fr"))
            languageId = 4;
        else if (lang.equals("he"))
            languageId = 5;
        else if (lang.equals("hi"))
            languageId = 6;
        else if (lang.equals("it"))
            languageId = 7;
        else if (lang.equals("ja"))
            languageId = 8;
        else if (lang.equals("ko"))
            languageId = 9;
        else if (lang.equals("nl"))
            languageId = 10;
        else if (lang.equals("pt"))
            languageId = 11;
        else if (lang.equals("ru"))
            languageId = 12;
        else if (lang.equals("sv"))
            languageId = 13;

        return languageId;
    }

    /**
     * Gives a result inclusive at both ends: for min 3 and max 5, nextInt(3) yields 0..2, and
     * adding 3 gives 3..5. max must be at least min, since nextInt rejects a bound below 1. A new
     * Random is created on every call.
     */
    public static int randomInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Shortens a display name to a first name plus the initial of the last word, or to a clipped
     * first word. A name with four or more spaces, or with an empty first or last word, gives "".
     */
    public static String shortenName(String name, int maxLength) {
        try {
            String output = "";
            // Counts spaces from the length lost when they are removed, so "Anna Maria Lopez"
            // gives 2.
            int spaces = name.length() - name.replaceAll(" ", "").length();
            if (spaces == 0) {
                // A single word shorter than maxLength makes substring throw, and the catch then
                // returns the name whole.
                output = name.substring(0, maxLength);
            } else if (spaces == 1) {
                String names[] = name.split(" ");
                if (names[0].length() > 0 && names[1].length() > 0) {
                    // Builds, for example, "Anna L." from "Anna Lopez". If that is longer than
                    // maxLength, the result falls back to the first word, clipped to maxLength.
                    output = names[0] + " " + names[1].substring(0, 1) + ".";
                    if (output.length() > maxLength) {
                        if (names[0].length() > maxLength)
                            output = names[0].substring(0, maxLength);
                        else
                            output = names[0];
                    }
                }
            } else if (spaces == 2) {
                String names[] = name.split(" ");
                if (names[0].length() > 0 && names[2].length() > 0) {
                    // With three words the middle one is dropped: "Anna Maria Lopez" gives "Anna
                    // L.", which is kept when maxLength is 10 because its length is 7.
                    output = names[0] + " " + names[2].substring(0, 1) + ".";
                    if (output.length() > maxLength) {
                        if (names[0].length() > maxLength)
                            output = names[0].substring(0, maxLength);
                        else
                            output = names[0];
                    }
                }
            } else if (spaces == 3) {
                String names[] = name.split(" ");
                if (names[0].length() > 0 && names[3].length() > 0) {
                    output = names[0] + " " + names[3].substring(0, 1) + ".";
                    if (output.length() > maxLength) {
                        if (names[0].length() > maxLength)
                            output = names[0].substring(0, maxLength);
                        else
                            output = names[0];
                    }
                }
            }
            // Collapses a doubled dot, which arises when the last word itself starts with ".", as
            // in "Jo .x" giving "Jo .." and then "Jo .".
            if (output != null && !output.isEmpty() && output.endsWith("..")) {
                output = output.substring(0, output.length() - 1);
            }
            return output;
        } catch (Exception ex) {
            return name;
        }
    }

    /**
     * Delegates entirely to getFirstJsonObject. No other transformation is applied to the input.
     */
    public static String decode(String input) {
        return getFirstJsonObject(input);
    }

    /**
     * Parses input as a JSON object and returns the value under the first key the iterator yields,
     * serialized back to text: {"k":{"a":1}} gives {"a":1}. The loop body always returns on its
     * first pass.
     */
    public static String getFirstJsonObject(String input) {
        try {
            JSONObject jObject = new JSONObject(input);

            Iterator<String> keys = jObject.keys();
            while (keys.hasNext()) {
                // loop to get the dynamic key
                String currentDynamicKey = keys.next();

                return jObject.getJSONObject(currentDynamicKey).toString();
            }
        } catch (JSONException e) {
            // Invalid JSON, or a first value that is not an object (getJSONObject throws then),
            // ends here with "".
            return "";
        }
        // Reached only for an object with no keys.
        return "";
    }

    /**
     * Scales by the physical horizontal dpi over DENSITY_DEFAULT, not by the logical density. At
     * xdpi 320, 10 dp gives round(10 * 2) = 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
            return px;
        } else {
            // With no context, the value comes back unscaled.
            return dp;
        }
    }

    /**
     * Inverse of dpToPx with the same xdpi ratio, so 20 px at xdpi 320 gives 10 dp. There is no
     * null check here. Rounding in both directions can shift a round trip by one.
     */
    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    /**
     * Encrypts with AES in CBC mode, using the key bytes from ApplicationData.locale and the IV
     * bytes from sessionKey, then Base64-encodes the result with Base64Coder. Any exception is
     * logged and null is returned, so callers must handle null.
     */
    public static String encrypt(String data) {
        try {
            // Lazily fills both values once from native code; later calls reuse the static
            // strings.
            if(ApplicationData.locale.equals("") || ApplicationData.sessionKey.equals(""))
            {
                // The native getE1/getE2 need their library loaded before the first call.
                NativeLoader.loadNativeLibrary();
                ApplicationData.locale = getE1();
                ApplicationData.sessionKey = getE2();
            }
            // The bytes come from the platform default charset. The cipher accepts only key and IV
            // lengths that AES allows, or init throws into the catch.
            byte[] ekey = ApplicationData.locale.getBytes();
            byte[] eInit = ApplicationData.sessionKey.getBytes();

            SecretKeySpec s = new SecretKeySpec(ekey, "AES/CBC/PKCS7Padding");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");

            c.init(Cipher.ENCRYPT_MODE, s, new IvParameterSpec(eInit));
            AlgorithmParameters params = c.getParameters();

            byte[] encval = c.doFinal(data.getBytes("UTF-8"));
            String encryptedValue = String.valueOf(Base64Coder.encode(encval));
            return encryptedValue;
        } catch (Exception e) {
            Log.i("encrypt FAILED", e.getMessage());
            return null;
        }
    }

    /**
     * Copies stored preferences into "quiz_prefs" from an older file. File "b" is preferred over
     * "AppPreferences" when both hold a token, and the source files are left unchanged.
     */
    public static void migratePreferences(Context context) {
        SharedPreferences appPrefs = context.getSharedPreferences("quiz_prefs", Context.MODE_PRIVATE);
        // Once "quiz_prefs" has a token, every later call returns here, so the copy happens at
        // most until a token exists.
        if(!appPrefs.getString("app_token","").isEmpty()) return;

        SharedPreferences prefs2 = context.getSharedPreferences("b", Context.MODE_PRIVATE);
        SharedPreferences prefs1 = context.getSharedPreferences("AppPreferences",Context.MODE_PRIVATE);

        String pref2Token = prefs2.getString("app_token", "");
        String pref1Token = prefs1.getString("app_token","");

        Map<String, ?> copyPref = null;
        if(!pref2Token.isEmpty()) copyPref = prefs2.getAll();
        else if(!pref1Token.isEmpty()) copyPref = prefs1.getAll();
        if(copyPref != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            for (Map.Entry<String, ?> entry : copyPref.entrySet()) {
                // Dispatches on the exact runtime class of each value. Types other than these
                // five, such as string sets, are skipped.
                if (entry.getValue().getClass().equals(Boolean.class))
                    editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                else if (entry.getValue().getClass().equals(Float.class))
                    editor.putFloat(entry.getKey(), (Float) entry.getValue());
                else if (entry.getValue().getClass().equals(Integer.class))
                    editor.putInt(entry.getKey(), (Integer) entry.getValue());
                else if (entry.getValue().getClass().equals(Long.class))
                    editor.putLong(entry.getKey(), (Long) entry.getValue());
                else if (entry.getValue().getClass().equals(String.class))
                    editor.putString(entry.getKey(), (String) entry.getValue());
            }

            // commit writes synchronously, so reads right after migration see the copied token.
            editor.commit();
        }
    }

    /**
     * Builds a multi-line report of model, Android release, versionName and stored app_token,
     * starting with a newline. A null context or any failure leaves it "", since the whole string
     * is assigned in one statement.
     */
    public static String getDeviceInfo(Context context) {
        String deviceInfo = "";
        if(context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String appVersion = info.versionName;
                String token = new PreferenceHelper(context).getString("app_token");
                deviceInfo = "\nDevice: " + Build.MODEL
                        + " \nAndroid Version: " + Build.VERSION.RELEASE
                        + "\nTRIVIA 360 Version: " + appVersion
                        + "\nID: " + token;
            } catch (Exception ex) {
            }
        }

        return deviceInfo;
    }

    /**
     * Decodes the image file at path. It returns null when the file cannot be opened; decodeStream
     * itself yields null for data it cannot decode.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        Bitmap bitmap = null;
        try {
            FileInputStream is = new FileInputStream(new File(path));
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }

    public static String[] getStringArrayForLocale(Locale locale, int resId, Context context) {
        // Copies the current configuration before swapping its locale. The app's own resources
        // keep their language, and only the derived context reads the other one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context cxt = context.createConfigurationContext(configuration);
        String[] str = cxt.getResources().getStringArray(resId);
        return str;
    }

    public static String getLocalizedString(Locale locale, int resId, Context context) {
        return getStringForLocale(locale, resId, context);
    }

    /**
     * Same approach as getStringForLocale's array sibling. toString drops any styling that getText
     * carries.
     */
    public static String getStringForLocale(Locale locale, int resId, Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context cxt = context.createConfigurationContext(configuration);
        String str = cxt.getText(resId).toString();
        return str;
    }

    /**
     * Does a blocking DNS lookup of a fixed host name and returns true only if it resolves. Any
     * exception yields false, including the one Android throws for network use on the main thread.
     */
    public static boolean isInternetReachable() {
        boolean reachable = false;
        try {
            InetAddress.getByName("www.google.com");
            reachable = true;
        } catch (Exception e) {
            reachable = false;
        }
        return reachable;
    }

    /**
     * Returns true when Wi-Fi reports connected. Otherwise it returns true whenever any active
     * network exists, without checking that network's isConnected. An absent active network with
     * Wi-Fi missing or disconnected gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isOnline;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfo == null && networkInfo2 == null) {
                isOnline = false;
            } else if (networkInfo2 != null && networkInfo2.isConnected()) {
                isOnline = true;
            } else if (networkInfo == null) {
                isOnline = false;
            } else
                isOnline = true;
        } catch (Exception ex) {
            isOnline = false;
        }

        return isOnline;
    }

    /**
     * Gives exactly the result of isOnline.
     */
    public static boolean hasInternetAccess(Context context) {
        return isOnline(context);
    }

    /**
     * Returns false only when there is no active network and Wi-Fi is missing or disconnected.
     * Every other case, including an active network that is not yet connected, gives true.
     */
    public static boolean isOnline(Context context) {
        boolean isOnline;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Reachability is probed, but its result does not decide the outcome
            isInternetReachable();
            if (networkInfo == null && (networkInfo2 == null || !networkInfo2.isConnected())) {
                isOnline = false;
            } else {
                isInternetReachable();
                isOnline = true;
            }
        } catch (Exception ex) {
            isOnline = false;
        }

        return isOnline;
    }

    /**
     * Formats using the default locale's grouping, so 1234567 shows as "1,234,567" in English and
     * "1.234.567" in German. After applyLanguage, the default locale follows the chosen language.
     */
    public static String formatNumber(int number) {
        NumberFormat formatter = NumberFormat.getInstance(); //With default locale language
        return formatter.format(number);
    }

    /**
     * Applying settings currently means applying only the stored language.
     */
    public static void applySettings(Activity activity, PreferenceHelper prefsHelper) {
        applyLanguage(activity, prefsHelper);
    }

    /**
     * Applies the "lang" preference. An empty value keeps the system language, and a null helper
     * is replaced with one built on the context.
     */
    public static void applyLanguage(Context context, PreferenceHelper prefsHelper) {
        if(prefsHelper == null) prefsHelper = new PreferenceHelper(context);
        String langCode = prefsHelper.getString("lang");
        if (!langCode.isEmpty()) {
            java.util.Locale locale = new java.util.Locale(langCode);
            Configuration config = new Configuration(context.getResources().getConfiguration());
            // Changes the process-wide default Locale, which also affects formatNumber and other
            // locale-dependent formatting.
            java.util.Locale.setDefault(locale);
            config.setLocale(locale);
            // Updates this context's resources in place, so strings loaded from them afterwards
            // use the new locale.
            context.getResources().updateConfiguration(config,
                                                       context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Chooses the avatar source from av. Empty gives the default drawable. A value containing
     * "siol_man", or one without an "http" prefix that contains "av" anywhere, is looked up as a
     * drawable name. An "http" prefix is fetched by Picasso with a placeholder, and anything else
     * is read as a file path. A null av leaves the view untouched.
     */
    public static void loadAvatar(ImageView imageViewAvatar,String av,Context context) {
        if(av != null ) {
            if(av.isEmpty() || (!av.startsWith("http") && av.indexOf("av") >= 0) || av.indexOf("siol_man") >= 0) {
                if (av.isEmpty())  imageViewAvatar.setImageResource(R.drawable.silo_man);
                else
                    imageViewAvatar.setImageResource(context.getResources().getIdentifier(av, "drawable", context.getPackageName()));
            } else {
                if(av.startsWith("http")) {
                    Picasso.get().load(av).placeholder(R.drawable.silo_man).into(imageViewAvatar);
                } else {
                    imageViewAvatar.setImageBitmap(Utils.loadBitmap(context, av));
                }
            }
        }
    }

    /**
     * Derives a drawable name by removing spaces, lowercasing and adding "_r", so "Pop Music"
     * becomes "popmusic_r". A null or empty name hides the view with INVISIBLE, which keeps its
     * layout space.
     */
    public static void loadIconResource(ImageView imageViewIcon,String categoryName,Context context) {
        if(categoryName != null && !categoryName.isEmpty()) {
            imageViewIcon.setImageResource(context.getResources().getIdentifier(categoryName.replace(" ", "").toLowerCase() + "_r", "drawable", context.getPackageName()));
        } else {
            imageViewIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the same source rules as loadAvatar, so a change to one should be mirrored in the
     * other.
     */
    public static void loadAvatarImage(ImageView imageViewAvatar,String av,Context context) {
        if(av != null) {
            if(av.isEmpty() || (!av.startsWith("http") && av.indexOf("av") >= 0) || av.indexOf("siol_man") >= 0) {
                if (av.isEmpty()) imageViewAvatar.setImageResource(R.drawable.silo_man);
                else
                    imageViewAvatar.setImageResource(context.getResources().getIdentifier(av, "drawable", context.getPackageName()));
            } else {
                if (av.startsWith("http")) {
                    Picasso.get().load(av).placeholder(R.drawable.silo_man).into(imageViewAvatar);
                } else {
                    imageViewAvatar.setImageBitmap(Utils.loadBitmap(context, av));
                }
            }
        }
    }

    /**
     * Recomputes the stored level from the stored score, using LevelThresholds.levels as a map
     * from level to minimum score, and returns it.
     */
    public static int updateUserLevel(PreferenceHelper prefsHelper, Context context) {
        synchronized (new Object()) {
            int userLevel = prefsHelper.getInt("user_level") ;
            int userScore = prefsHelper.getInt("user_score");

            try {
                // Loads thresholds only if they are absent. An exception from loading is
                // swallowed, leaving levels as it was.
                if(LevelThresholds.levels == null || LevelThresholds.levels.size() == 0)
                    LevelThresholds.initLevels(context,false);
            } catch (Exception ex) {
            }

            Integer value = LevelThresholds.levels.get(userLevel + 1);

            if(value != null) {
                // Fast path: the stored level is still right when the next level's threshold is
                // above the score and its own threshold is missing or reached. It returns without
                // writing.
                if (value > userScore &&
                        (LevelThresholds.levels.get(userLevel) == null || LevelThresholds.levels.get(userLevel) <= userScore)) {
                    return userLevel;
                }

                // Scans entries in the map's iteration order, which must be ascending by level.
                // For {1:0, 2:100, 3:250} and score 120, the first threshold above 120 belongs to
                // level 3, so 2 is stored.
                for (Map.Entry<Integer, Integer> entry : LevelThresholds.levels.entrySet()) {
                    Integer level = entry.getKey();
                    Integer score = entry.getValue();
                    if (score > userScore) {
                        prefsHelper.putInt("user_level", level - 1);
                        return level - 1;
                    }
                }

                // When no threshold exceeds the score, getLevel decides the level, which is then
                // stored before the thresholds are reloaded with initLevels(context, true).
                userLevel = LevelThresholds.getLevel(context, userScore, userLevel);
                prefsHelper.putInt("user_level", userLevel);
                LevelThresholds.initLevels(context, true);
                return userLevel;
            } else {
                // There is no threshold for the next level, so the same getLevel, store and reload
                // sequence runs.
                userLevel = LevelThresholds.getLevel(context, userScore, userLevel);
                prefsHelper.putInt("user_level", userLevel);
                LevelThresholds.initLevels(context, true);
                return userLevel;
            }
        }
    }

    /**
     * Returns Build.VERSION.RELEASE, or "" if reading it throws.
     */
    public static String getAndroidVersion(Context context) {
        String release = "";
        try {
            release = Build.VERSION.RELEASE;
        } catch (Exception ex) {
        }

        return release;
    }

    /**
     * Returns Build.MODEL, or "" if reading it throws.
     */
    public static String getDeviceModel(Context context) {
        String device = "";
        try {
            device = Build.MODEL;
        } catch (Exception ex) {
        }

        return device;
    }

    /**
     * Reads the system resources, so it needs no Context and ignores any app configuration
     * changes.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Exact, case-sensitive comparison of Build.MANUFACTURER with a fixed string.
     */
    public static boolean isAmazonDevice(){
        if(Build.MANUFACTURER.equals("Amazon")){
            return true;
        }
        return false;
    }

    /**
     * Native source of the encrypt key text; its library must be loaded before the call.
     */
    public static native String getE1();

    /**
     * Native source of the encrypt IV text, with the same loading requirement as getE1.
     */
    public static native String getE2();
}
