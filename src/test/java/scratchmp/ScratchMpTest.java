package scratchmp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.*;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.services.MyFirebaseMessagingService;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScratchMpTest {
    @Test
    public void scratch() throws Exception {
        AppRunner runner = new AppRunner(System.out);
        Robolectric.setupContentProvider(PicassoProvider.class, "qualatix.com.quiz360.com.squareup.picasso");
        Backend.get().reset();
        runner.signedIn("Ada Quiz");
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        prefs.putString("lang", "en");
        Backend.User me = Backend.get().userByToken(prefs.getString("app_token"));
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent().putExtra("tabSelect", 1));
        runner.settle(4000);
        System.out.println("== MAIN after settle ==\n" + AppRunner.visibleText(main));
        System.out.println("requests: " + Backend.get().requests());
        System.out.println("lastSeen: " + me.lastSeen + " mp_last_seen_update=" + prefs.getLong("mp_last_seen_update"));
        // friends
        main.findViewById(R.id.challengeFriendButton).performClick();
        runner.settle(3000);
        System.out.println("== current: " + runner.current().getClass().getSimpleName() + "\n" + AppRunner.visibleText(runner.current()));
        System.out.println("share link: " + prefs.getString("mp_share_link"));
        // new_friend push while friends list shown
        Map<String, String> d = new HashMap<>();
        d.put("pushType", "new_friend");
        d.put("friend", "{\"id\":4,\"displayName\":\"Ravi Stenmark\",\"imageUrl\":\"av122\",\"country\":\"India\"}");
        d.put("title", "New friend"); d.put("body", "Ravi added you");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(d));
        runner.settle(1000);
        System.out.println("== after new_friend: " + AppRunner.visibleText(runner.current()));
        // start friend game via list row
        RecyclerView friends = runner.current().findViewById(R.id.friends_list);
        System.out.println("friends adapter count=" + (friends == null ? "null" : friends.getAdapter().getItemCount()));
        if (friends != null) {
            friends.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            View row = friends.findViewHolderForAdapterPosition(0).itemView;
            row.performClick();
            View b = row.findViewById(R.id.playButton);
            if (b != null) b.performClick();
            runner.settle(3000);
            System.out.println("== current: " + runner.current().getClass().getSimpleName() + "\n" + AppRunner.visibleText(runner.current()));
        }
        // new_game push
        runner.current().finish();
        runner.settle(500);
        Map<String, String> g = new HashMap<>();
        g.put("pushType", "new_game"); g.put("gamdID", "7777"); g.put("opImageUrl", "av101"); g.put("opCountry", "Canada");
        g.put("opDisplayName", "Maya Lintrop"); g.put("opID", "1"); g.put("updateDate", "2030-01-01 10:00:00");
        g.put("opRawQuestions", "[]"); g.put("opRoundScore", "700"); g.put("roundID", "1"); g.put("ids", "100001,100002,100003,100004,100005");
        g.put("title", "New game"); g.put("body", "Maya challenged you"); g.put("displayNotifcation", "true");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(g));
        runner.settle(1500);
        System.out.println("== after new_game: " + runner.current().getClass().getSimpleName() + "\n" + AppRunner.visibleText(runner.current()));
        System.out.println("game 7777: " + ApplicationData.getGameById(7777));
        // token
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-123");
        runner.settle(1000);
        System.out.println("pushToken at backend: " + me.pushToken);
        System.out.println("services: " + runner.services);
    }
}
