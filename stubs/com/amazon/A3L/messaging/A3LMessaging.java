// Stand-in for Amazon A3L Messaging (com.amazon.A3L.messaging), which is not in this build.
// Own code written from this project's calls. getToken() answers a completed Task with a token made
// locally once per process, or the system property "standin.a3l.token" when set.
// Its presence makes MainSlidingTabs' Class.forName probe succeed; that path runs only when
// Utils.isAmazonStore() is true.
package com.amazon.A3L.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class A3LMessaging {
    private static final String LOCAL_TOKEN = "local-a3l-" + UUID.randomUUID();

    private A3LMessaging() {}

    public static Task<String> getToken() {
        return Tasks.forResult(System.getProperty("standin.a3l.token", LOCAL_TOKEN));
    }
}
