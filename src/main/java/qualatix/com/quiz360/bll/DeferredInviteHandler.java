package qualatix.com.quiz360.bll;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.regex.Pattern;

/**
 * Reads the invite token from the Play install referrer at most once. Later calls answer from
 * "invite_deferred_prefs".
 */
public abstract class DeferredInviteHandler {

    /**
     * A token is 8 to 10 lowercase letters or digits.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("^[a-z0-9]{8,10}$");

    public interface Callback {
        void onInviteToken(String inviteToken, ReferrerDetails referrerDetails);
        void onNoReferrer();
    }

    static Pattern getTokenPattern() {
        return TOKEN_PATTERN;
    }

    static String extractInviteToken(String raw) {
        return parseInviteToken(raw);
    }

    static String prepareReferrer(String raw) {
        return escapeQuotes(raw);
    }

    public static void checkInstallReferrer(Context context, Callback callback) {
        SharedPreferences prefs = context.getSharedPreferences("invite_deferred_prefs", Context.MODE_PRIVATE);

        boolean referrerRead = prefs.getBoolean("referrer_read", false);
        boolean inviteClaimed = prefs.getBoolean("invite_claimed", false);
        // When the referrer was already read, the callback runs synchronously on the caller's
        // thread. Otherwise it runs later on the main thread.
        String cachedToken = prefs.getString("invite_token", null);

        // Case 1: already read the referrer before
        if (referrerRead) {
            // Already claimed or no token to give -> no further processing
            if (inviteClaimed || cachedToken == null) {
                if (callback != null) {
                    callback.onNoReferrer();
                }
                return;
            }
            // Token exists and not claimed -> give it upward
            if (callback != null) {
                // An unclaimed cached token is re-delivered, with null details, on every call
                // until markInviteClaimed.
                callback.onInviteToken(cachedToken, null);
            }
            return;
        }

        // Case 2: referrer not read yet -> read it from the Install Referrer API
        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String tokenToDeliver = null;
                ReferrerDetails details = null;
                boolean readFailed = false;
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        details = client.getInstallReferrer();

                        // Prepare raw referrer
                        String referrer = prepareReferrer(details.getInstallReferrer());
                        details.getInstallBeginTimestampSeconds();
                        details.getReferrerClickTimestampSeconds();

                        // Parse invite token
                        String candidate = extractInviteToken(referrer);
                        if (candidate != null) {
                            try {
                                if (getTokenPattern().matcher(candidate).matches()) {
                                    tokenToDeliver = candidate;
                                }
                            } catch (Throwable matchError) {
                                tokenToDeliver = candidate;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    readFailed = true;
                } finally {
                    // This always runs. Unless reading threw, referrer_read becomes true even after
                    // a failed connection or a non-OK response, and the referrer is never queried
                    // again. A null token removes the key, so later calls report no referrer.
                    try { client.endConnection(); } catch (Exception ignored) {}

                    // Mark that we have read the referrer and save token if found
                    if (!readFailed) {
                        prefs.edit()
                                .putBoolean("referrer_read", true)
                                .putString("invite_token", tokenToDeliver)
                                .apply();
                    }

                    // Deliver on the main thread
                    String finalToken = tokenToDeliver; // Need a final reference for lambdas
                    ReferrerDetails finalDetails = details;
                    // Posting to the main looper makes the callback run on the main thread
                    // whatever thread the listener runs on.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (finalToken != null) {
                            if (callback != null) {
                                callback.onInviteToken(finalToken, finalDetails);
                            }
                        } else {
                            if (callback != null) {
                                callback.onNoReferrer();
                            }
                        }
                    });
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {}
        });
    }

    /**
     * This only takes effect once the referrer has been read; before that, checkInstallReferrer
     * still reads and delivers a token.
     */
    public static void markInviteClaimed(Context context) {
        context.getSharedPreferences("invite_deferred_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("invite_claimed", true)
                .apply();
    }

    // Reads the inviteToken query parameter from a referrer string
    private static String parseInviteToken(String raw) {
        // A null referrer reaches this method as "", so it gives null here.
        if (raw == null || raw.isEmpty()) return null;

        // 1) If the referrer is a URI with a query, keep only the query part
        try {
            // A full URI keeps only its query. A bare string such as "a=1&inviteToken=ab12cd34"
            // has no query and is used unchanged.
            Uri probe = Uri.parse(raw);
            if (probe.getQuery() != null) {
                raw = probe.getQuery();
            }
        } catch (Exception ignored) {
            // even if Uri.parse fails, try to parse raw directly
        }

        // 2) Use Uri to get inviteToken from the query string
        Uri uri = Uri.parse("x://x/?" + raw);
        String token = uri.getQueryParameter("inviteToken");
        return token != null ? token.trim() : null;
    }

    // Escapes double quotes; null becomes an empty string
    private static String escapeQuotes(String s) {
        // Each double quote becomes backslash-quote before parsing.
        if (s == null) return "";
        return s.replace("\"", "\\\"");
    }

}
