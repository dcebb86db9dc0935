/*
 * Loads native-lib once. The flag is set only after a successful load, so a failed load can be
 * retried.
 */
package app.game;

public class NativeLoader {
    private static boolean loaded;

    /**
     * Loads the native library once.
     */
    public static synchronized void loadNativeLibrary() {
        if (loaded) {
            return;
        }
        System.loadLibrary("native-lib");
        loaded = true;
    }
}
