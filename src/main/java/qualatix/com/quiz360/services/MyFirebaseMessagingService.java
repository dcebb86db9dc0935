package qualatix.com.quiz360.services;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.game.PreferenceHelper;
import app.game.PushNotificationHandler;

import java.util.Map;

import qualatix.com.quiz360.bll.ApplicationData;

/**
 * Dispatches data messages by pushType; most types are handled in the app while one of its screens
 * is in front (ApplicationData.visibleActivity holds its name) and notified otherwise.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	PreferenceHelper prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new PreferenceHelper(this);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		try {

			final Map<String, String> data = remoteMessage.getData();
			final PushNotificationHandler handler = new PushNotificationHandler(this);
			
			if (remoteMessage.getData() != null) {

				// A message without pushType throws here and is only recorded by the outer catch.
				if (remoteMessage.getData().get("pushType").equals("new_game")) {

					// Handled in the app while a screen is in front, otherwise notified
					if (ApplicationData.visibleActivity == null
							|| ApplicationData.visibleActivity.isEmpty()) {
						handler.setAppReadyFlag();
						
						// The notification is shown only when displayNotifcation parses as "true";
						// when it is missing it parses as false.
						if (Boolean.parseBoolean(remoteMessage.getData().get("displayNotifcation"))) {
							handler.showNotification(data);
						}
					} else {
						handler.handleNewGame(data);
					}
				} else if (remoteMessage.getData().get("pushType").equals("new_round")) {

					if (ApplicationData.visibleActivity == null
							|| ApplicationData.visibleActivity.isEmpty()) {
						handler.setAppReadyFlag();
						handler.showNotification(data);
					} else {
						handler.handleNewRound(data);
					}
				} else if (remoteMessage.getData().get("pushType").equals("game_ended")) {

					if (ApplicationData.visibleActivity == null
							|| ApplicationData.visibleActivity.isEmpty()) {

						try {
							// The win and its 300 coins are recorded here only when no screen is
							// in front; otherwise the data goes to handleGameEnded instead.
							boolean userWon = Boolean.parseBoolean(remoteMessage
									.getData().get("didUserWin"));

							if (userWon) {
								ApplicationData.recordWin();

								ApplicationData.addCoins(300);
							}
						} catch (Exception ex) {
							FirebaseCrashlytics.getInstance().recordException(ex);
						}
						
						handler.setAppReadyFlag();
						handler.showNotification(data);
					} else {
						handler.handleGameEnded(data);
					}
				} else if (remoteMessage.getData().get("pushType").equals("update_round")) {

					// Round updates are dropped when no screen is in front.
					if (ApplicationData.visibleActivity != null
							&& !ApplicationData.visibleActivity.isEmpty()) {
						handler.handleOpponentRoundEnd(data);
					}
				}
				else if (remoteMessage.getData().get("pushType").equals("new_friend"))
				{
					// Idle users get a friend request; with a screen in front the friend is
					// reported as added.
					if (ApplicationData.visibleActivity == null
							|| ApplicationData.visibleActivity.isEmpty()) {
						handler.handleFriendRequest(data);
					} else {
						handler.handleFriendAdded(data);
					}

				}
				else if (remoteMessage.getData().get("pushType").equals("challengeReview")) {
					// Shown whatever the game state.
					handler.showNotification(data);
				}
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		
		final PushNotificationHandler handler = new PushNotificationHandler(this);
		handler.updatePushToken(s);
	}
}
