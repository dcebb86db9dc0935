/*
 * Wraps the private 'quiz_prefs' SharedPreferences with one editor that is created in the
 * constructor and reused by every write. All puts write synchronously with commit except
 * putStringAsync, which uses apply. Getters return 0, an empty string or the given default for
 * missing keys, so a missing key looks the same as a stored default.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    /**
     * Public and mutable; only instances created after a change open the new file.
     */
    public static String PREFS_NAME="quiz_prefs";
    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;
    
    public PreferenceHelper(Context c){
        prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    public void  putBoolean(String key, boolean val){
        editor.putBoolean(key, val);
        editor.commit(); 
    }
    public void  putInt(String key, int val){
        editor.putInt(key, val);
        editor.commit();
    }
    public void  putString(String key, String val){
        editor.putString(key, val);
        editor.commit();
    }
    public void  saveString(String key, String val){
        putString(key, val);
    }
    public void  putStringAsync(String key, String val){
        editor.putString(key, val);
        editor.apply(); // better for performance, does not block
    }

    public void  putLong(String key, long val){
        editor.putLong(key, val);
        editor.commit();
    }
    
    public boolean getBoolean(String key, boolean defVal){
        return prefs.getBoolean(key, defVal);
    }
    public int getInt(String key){
        return prefs.getInt(key, 0);
    }
    public String getString(String key){
        return prefs.getString(key, "");
    }
    public String getLanguage(){
        return prefs.getString("lang", "");
    }
    
    public long getLong(String key){
        return prefs.getLong(key, 0);
    }
}
