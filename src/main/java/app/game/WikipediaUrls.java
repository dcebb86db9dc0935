/*
 * Picks the mobile Wikipedia article base URL for the stored app language, falling back to
 * English.
 */
package app.game;

import android.content.Context;

/**
 * Mobile Wikipedia base URL by app language.
 */
public class WikipediaUrls {

    /**
     * Returns the mobile Wikipedia base URL for the current app language.
     */
    public static String getWikipediaBaseUrl(Context context) {
        String lang = new PreferenceHelper(context).getLanguage();

        // An empty language, or any language other than en, he, fr, es, pt, ro and it, falls
        // through to the English URL at the end.
        if (!lang.equals("")) {
            // Only en is matched case-sensitively, while the others are lowercased first. So FR
            // still gives the French site, and EN reaches the English default anyway.
            if (lang.equals("en")) {
                return "https://en.m.wikipedia.org/wiki/";
            } else if (lang.toLowerCase().equals("he")) {
                return "https://he.m.wikipedia.org/wiki/";
            } else if (lang.toLowerCase().equals("fr")) {
                return "https://fr.m.wikipedia.org/wiki/";
            } else if (lang.toLowerCase().equals("es")) {
                return "https://es.m.wikipedia.org/wiki/";
            } else if (lang.toLowerCase().equals("pt")) {
                return "https://pt.m.wikipedia.org/wiki/";
            } else if (lang.toLowerCase().equals("ro")) {
                return "https://ro.m.wikipedia.org/wiki/";
            } else if (lang.toLowerCase().equals("it")) {
                return "https://it.m.wikipedia.org/wiki/";
            }
        }

        return "https://en.m.wikipedia.org/wiki/";
    }
}
