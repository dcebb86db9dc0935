/*
 * Turns push payloads, given as string maps, into changes to the in-memory game and friend data,
 * in-app broadcasts and system notifications. Each handler parses map fields into GameData,
 * GameRoundData or Friend objects and hands them to ApplicationData. When that reports a change,
 * it sends a broadcast limited to this app's package. A system notification goes through
 * showPushNotification only when none of the multiplayer screens tracked in ApplicationData is
 * showing. startNewGame and startNewRound first fetch the round's questions with Retrofit and make
 * the state change inside the asynchronous callback, while updatePushToken decides from stored
 * preferences whether to start UpdatePushTokenService.
 */
package qualatix.com.quiz360.bll;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.game.GameRoundFinder;
import app.game.PreferenceHelper;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import qualatix.com.quiz360.model.Friend;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.GameRoundData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdatePushTokenService;
import qualatix.com.quiz360.utils.Utils;

/**
 * Every handler uses the context given at construction for broadcasts, the notification manager
 * and preferences, so it must stay valid for as long as the manager is in use.
 */
public class NotificationsManager {

	/**
	 * Read by showPushNotification and updatePushToken; startNewGame and startNewRound build their
	 * own local PreferenceHelper instead.
	 */
	PreferenceHelper prefs;
	Context context;
	
	public NotificationsManager(Context context) {
		this.prefs = new PreferenceHelper(context);
		this.context = context;
	}
	
	/**
	 * The pushType value picks the screen to open: "challengeReview" opens tab 0 and carries
	 * title, body and id as extras, while any other type opens tab 1 with no extras.
	 */
	public void showPushNotification(Map<String, String> data) {

	    // Notifications stay on when prefs is null or the "mp_notifications" key was never stored.
	    boolean enableNotifications = prefs != null ? prefs.getBoolean("mp_notifications", true) : true;

		if (enableNotifications) {

			Intent intent = new Intent(context, MainSlidingTabs.class);
			// These flags clear any existing task, so tapping the notification starts
			// MainSlidingTabs fresh and it reads the extras set below.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			if (data.get("pushType").equals("challengeReview")){
				intent.putExtra("tabSelect", 0);
				intent.putExtra("title", String.valueOf(data.get("title")));
				intent.putExtra("body", String.valueOf(data.get("body")));
				// id must be a decimal integer string, otherwise Integer.valueOf throws
				// NumberFormatException to the caller.
				intent.putExtra("id", Integer.valueOf(data.get("id")));
			}else{
				intent.putExtra("tabSelect",1);
			}


			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
			// PendingIntent, whose extras are replaced by the latest push.
			PendingIntent pending = PendingIntent.getActivity(context,
	                0,
	                intent,
	                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	        // On Android 8 and later the notification shows only if a channel with id "default"
	        // has been created.
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
	                .setSmallIcon(R.drawable.ic_notification_2)
	                .setContentTitle(String.valueOf(data.get("title"))).setContentText(String.valueOf(data.get("body")))
	                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.logo))
	                .setAutoCancel(true)
	                .setContentIntent(pending).setPriority(NotificationCompat.PRIORITY_DEFAULT);

	        
	        NotificationManagerCompat n = NotificationManagerCompat.from(context);
	        // When the user has turned off notifications for the app, nothing is posted and no
	        // error is raised.
	        if(n.areNotificationsEnabled()){
	        	// The fixed id 1 means each new notification replaces the one already shown
	        	// instead of stacking.
	        	n.notify(1, builder.build());
	        }

		}
	}

	/**
	 * Applies the final scores of a finished game and, if ApplicationData accepts the update,
	 * broadcasts "game_ended" and may show a notification.
	 */
	public void handleGameEnded(Map<String, String>  result) {
		GameData oGameData = new GameData();
		String roundsListString  = String.valueOf(result.get("gameRoundDataList"));
		Type type = new TypeToken<List<GameRoundData>>(){}.getType();
		// A missing "gameRoundDataList" becomes the text "null", which Gson parses to a null list.
		ArrayList<GameRoundData> arRounds = new Gson().fromJson(roundsListString, type );

		oGameData.setGameId(Integer.parseInt(result.get("gamdID")));
		oGameData.setOpRoundWins(Integer.valueOf(result.get("opRoundWins")));
		oGameData.setUserRoundWins(Integer.valueOf(result.get("userRoundWins")));
		oGameData.setWinner(Boolean.parseBoolean(result.get("didUserWin")));
		oGameData.setShouldHighlight(true);
		// The game stays highlighted for 90000 ms, which is 90 seconds from now.
		oGameData.setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);
		
		// The win bonus depends only on the final counts: for example, 3 user wins against 2 adds
		// one multiplayer win and 300 points, while a 2 to 2 tie adds nothing.
		if (oGameData.getUserRoundWins() > oGameData.getOpRoundWins()){
			ApplicationData.incrementMpWins();  
			ApplicationData.addScore(300);
		}

		String updateDateString = String.valueOf(result.get("updateDate"));

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			// The pattern expects a 24-hour "yyyy-MM-dd HH:mm:ss" string. On a ParseException the
			// update date stays unset and the exception goes to Crashlytics, so the rest of the
			// update still runs.
			oGameData.setUpdateDate(formatter.parse(updateDateString));
		} catch (ParseException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} 

		// Broadcast and notification happen only when updateGameRounds returns true.
		if (ApplicationData.updateGameRounds(oGameData, arRounds)) {

			
			try{
				Intent intent = new Intent("game_ended");
				intent.putExtra("gameId", oGameData.getGameId());  
				intent.putExtra("message",String.valueOf(result.get("title")));  
				intent.setPackage(context.getPackageName());
				// setPackage limits delivery to receivers inside this app.
				context.sendBroadcast(intent);


				if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && 
						! ApplicationData.visibleActivity.equals("MPFriendsListActivity") && 
						! ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
					showPushNotification(result);
				}
			}catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}					

		}
	
	}

	/**
	 * Only sets the shared friendsLoaded flag on ApplicationData.
	 */
	public void markLaunched() {
		ApplicationData.friendsLoaded = true;
	}
	public void handleFriendPush(Map<String, String> result) {

		try{
			String friendString  = result.get("friend");
			Gson gson = new Gson();
			Friend friend = gson.fromJson(friendString, Friend.class);

			if (friend != null){
				// A true result from addFriend leads to a notification for this friend.
				boolean firstTime = ApplicationData.addFriend(friend);
				if (firstTime){
					showPushNotification(result);
				}
			}

			showPushNotification(result);

		}catch (Exception ex){
			// Malformed friend JSON or any other exception is recorded to Crashlytics and not
			// rethrown.
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

	}

	/**
	 * Adds a friend sent in the payload and, only when addFriend returns true, tells whichever
	 * multiplayer screen is visible or falls back to a system notification.
	 */
	public void handleFriendListUpdate(Map<String, String> result) {

		try {

			String friendString  = result.get("friend");
			Gson gson = new Gson();
			Friend friend = gson.fromJson(friendString, Friend.class);

			if (friend != null){
				boolean firstTime = ApplicationData.addFriend(friend);
				if (firstTime){

					// currentScreen is checked before visibleActivity, so when the main
					// multiplayer screen is current, the friends list activity gets no
					// "refreshFriendsList" broadcast.
					if (ApplicationData.currentScreen.equals("MultiplayerMainFragment")){

						Intent intent = new Intent("newFriend");
						intent.putExtra("friend_name", friend.getDisplayName());
						intent.putExtra("opId", friend.getId());
						intent.putExtra("imageUrl", friend.getImageUrl());
						intent.putExtra("country", friend.getCountry());
						intent.setPackage(context.getPackageName());
						context.sendBroadcast(intent);

					}else if (ApplicationData.visibleActivity.equals("MPFriendsListActivity")){

						Intent intent = new Intent("refreshFriendsList");
						intent.putExtra("friend_name", friend.getDisplayName());
						intent.putExtra("opId", friend.getId());
						intent.putExtra("imageUrl", friend.getImageUrl());
						intent.putExtra("country", friend.getCountry());
						intent.setPackage(context.getPackageName());
						context.sendBroadcast(intent);

					}else{
						showPushNotification(result);
					}

				}
			}

		}catch (Exception ex){
			FirebaseCrashlytics.getInstance().recordException(ex);
		}


	}

	
	/**
	 * Builds a new game at round 1 with zero wins and the user's turn, then fetches the round's
	 * questions and stores the game only after they arrive.
	 */
	public void startNewGame(Map<String, String> result) {
		final GameData game = new GameData();
		
		game.setGameId(Integer.parseInt(result.get("gamdID")));
		game.setOpImageUrl(result.get("opImageUrl"));
		game.setOpCountryName(result.get("opCountry"));
		game.setOpDisplayName(result.get("opDisplayName"));
		game.setOpID(Integer.parseInt(result.get("opID")));
		game.setOpRoundWins(0);
		game.setUserRoundWins(0);
		game.setRoundNumber(1);
		game.setActive(true);
		game.setShouldHighlight(true);
		// Same 90-second highlight window as the other handlers.
		game.setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);
		
		String updateDateString = String.valueOf(result.get("updateDate"));
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			// A ParseException leaves the update date unset and is otherwise ignored.
			game.setUpdateDate(formatter.parse(updateDateString));
		} catch (ParseException e) {

		} 
		
		// The first round carries the opponent's raw answers and score, so the user plays against
		// a known result.
		final GameRoundData eGameRound = new GameRoundData();
		eGameRound.setOpRawResult(result.get("opRawQuestions"));  
		eGameRound.setOpScore(Integer.parseInt(result.get("opRoundScore")));
		eGameRound.setRoundId(Integer.parseInt(result.get("roundID")));
		eGameRound.setRoundNumber(1);
		eGameRound.setResponse(true);
		eGameRound.setActive(true);
		

		game.setGameRoundDataList(new ArrayList<GameRoundData>());
		game.getGameRoundDataList().add(eGameRound);
		
		// The "ids" string is passed unchanged as the question selector to getRoundQuestions.
		String myQuestions = result.get("ids");
		
		game.setMyTurn(true);
		game.setActive(true);
		
		
		// get the questions
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

		// A new Retrofit client is built for each push. It uses Gson for the response body.
		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://quiz-backend.example/api/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(httpClient.build()).build();

		final PreferenceHelper prefs = new PreferenceHelper(context);
		// The stored app token and language go with the question request.
		String token = prefs.getString("app_token");
		String lang = prefs.getString("lang");
		Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
		Call<List<QuestionData>> call = service.getRoundQuestions(token,lang,myQuestions);



		// enqueue returns at once, so this method ends before the game is stored. The work below
		// runs later in the callback.
		call.enqueue(new Callback<List<QuestionData>> () {

			@Override
			public void onResponse(Call<List<QuestionData>> call, Response<List<QuestionData>>   response) {
				// A non-2xx response or an empty body leaves ApplicationData untouched and sends
				// no broadcast.
				if (response.isSuccessful()){

					if (response.body() != null){

						List<QuestionData> listQuestions = response.body();
						// eGameRound is the same object already in the game's round list, so the
						// questions reach the game without another add.
						eGameRound.setQuestionsList(listQuestions);
						
						// Broadcast and notification happen only when addGameIfAbsent returns
						// true.
						if (ApplicationData.addGameIfAbsent(game)){
							
							Intent intent = new Intent("new_game");
							intent.putExtra("gameId", game.getGameId());  
							intent.putExtra("message",result.get("body"));  
							intent.setPackage(context.getPackageName());
							context.sendBroadcast(intent);

							
							if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && 
									! ApplicationData.visibleActivity.equals("MPFriendsListActivity") && 
									! ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
								// The key is read exactly as spelled. parseBoolean gives false for
								// a missing value or anything other than "true", ignoring case.
								boolean displayNotification = Boolean.parseBoolean(result.get("displayNotifcation"));
								if (displayNotification){
									showPushNotification(result);
								}
								
							}
							
						}
					}

				}
			}

			@Override
			public void onFailure(Call<List<QuestionData>>    call, Throwable t) {
			}
		});

		
		
	
	}
	
	/**
	 * Records a new round started by the opponent, with its number taken from the payload, and
	 * applies it only after its questions have been fetched.
	 */
	public void startNewRound(Map<String, String> result) {
		
		final GameData oGameData= new GameData();
		oGameData.setGameId(Integer.parseInt(result.get("gamdID")));
		oGameData.setOpRoundWins(Integer.valueOf(result.get("opRoundWins")));
		oGameData.setUserRoundWins(Integer.valueOf(result.get("userRoundWins")));
		
		String updateDateString = String.valueOf(result.get("updateDate"));
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			oGameData.setUpdateDate(formatter.parse(updateDateString));
		} catch (ParseException e) {
			e.printStackTrace();
			//format error
		} 
		oGameData.setShouldHighlight(true);
		oGameData.setHighlighTime(Calendar.getInstance().getTimeInMillis() + 90000);
		
		final GameRoundData eGameRound = new GameRoundData();
		eGameRound.setOpRawResult(result.get("opRawQuestions"));
		eGameRound.setOpScore(Integer.parseInt(result.get("opRoundScore")));
		eGameRound.setRoundId(Integer.parseInt(result.get("roundID")));
		eGameRound.setRoundNumber(Integer.parseInt(result.get("roundNumber")));
		eGameRound.setResponse(true);
		eGameRound.setActive(true);
		
		
		
		oGameData.setMyTurn(true);
		
		String prevRoundDataString = result.get("prevRoundData");
		// An empty "prevRoundData" string means there is no previous round to attach.
		if (!prevRoundDataString.isEmpty()){

			Gson gson = new Gson(); 
			Type type = new TypeToken<GameRoundData>(){}.getType();
			// The previous round is stored on the game as sent, separate from the new round.
			GameRoundData oPrevRound = gson.fromJson(prevRoundDataString, type);

			oGameData.setPrevRoundData(oPrevRound);
		}

		String myQuestions = result.get("ids");


		// get the questions
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://quiz-backend.example/api/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(httpClient.build()).build();

		final PreferenceHelper prefs = new PreferenceHelper(context);
		String token = prefs.getString("app_token");
		String lang = prefs.getString("lang");
		Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
		Call<List<QuestionData>> call = service.getRoundQuestions(token,lang,myQuestions);

		call.enqueue(new Callback<List<QuestionData>> () {

			@Override
			public void onResponse(Call<List<QuestionData>> call, Response<List<QuestionData>>   response) {
				if (response.isSuccessful()){

					if (response.body() != null){

						List<QuestionData> listQuestions = response.body();
						eGameRound.setQuestionsList(listQuestions);

						// applyRoundUpdate decides whether the round is new. Only a true result
						// leads to the "new_round" broadcast and notification.
						if (ApplicationData.applyRoundUpdate(oGameData,eGameRound)) {

							Intent intent = new Intent("new_round");
							intent.putExtra("gameId", oGameData.getGameId());
							// The broadcast message joins title and body with one space, for
							// example "Your turn Round 2".
							intent.putExtra("message",String.valueOf(result.get("title")) + " " + String.valueOf(result.get("body"))); 
							intent.setPackage(context.getPackageName());
							context.sendBroadcast(intent);


							if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && 
									! ApplicationData.visibleActivity.equals("MPFriendsListActivity") && 
									! ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
								showPushNotification(result);
							}

						}
					}
				}
			}

			@Override
			public void onFailure(Call<List<QuestionData>>    call, Throwable t) {
			}
		});

	
	}
	

	/**
	 * Starts UpdatePushTokenService only when a non-empty "app_token" is stored and one of three
	 * conditions holds, checked in order: a changed token, an unset "inital_push_token" flag, or a
	 * false "push_os_update" flag.
	 */
	public void updatePushToken(String token) {
		
		try {
			String svdToken  = prefs.getString("push_token");
			boolean osUpdate = prefs.getBoolean("push_os_update",false);
			
			// A changed token is saved before the service starts, so the service can read the new
			// value from preferences.
			if (! svdToken.equals(token)){
				
				prefs.putString("push_token", token);
				if (!prefs.getString("app_token").isEmpty()){
					
					Intent intent = new Intent(context,UpdatePushTokenService.class);
					context.startService(intent);
					
				}
				
			}else if (!prefs.getBoolean("inital_push_token", false)){
				// The same token is sent again while the "inital_push_token" flag is still false.
				if (!prefs.getString("app_token").isEmpty()){
					
					Intent intent = new Intent(context,UpdatePushTokenService.class);
					context.startService(intent);
				}
			}else if (!osUpdate)	{
				// This branch is reached only when the token is unchanged and "inital_push_token"
				// is true.
				if (!prefs.getString("app_token").isEmpty()){
					
					Intent intent = new Intent(context,UpdatePushTokenService.class);
					context.startService(intent);
				}
				
			}
		
		}catch (Exception ex){
			// Any exception here, including from preference reads, is recorded and not rethrown,
			// so token handling never fails the caller.
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
		
		
	}

	
	/**
	 * Updates the game already held in memory in place. A gamdID not in the list changes nothing.
	 */
	public void handleRoundResult(Map<String, String> result) {
 
		 
		// This object only carries the payload values for the comparison and copy below; it is
		// never stored.
		GameData oGameData= new GameData();
		oGameData.setGameId(Integer.parseInt(result.get("gamdID")));
		oGameData.setOpRoundWins(Integer.valueOf(result.get("opRoundWins")));
		oGameData.setUserRoundWins(Integer.valueOf(result.get("userRoundWins")));
		
		GameRoundData eGameRound = new GameRoundData();
		eGameRound.setOpRawResult(result.get("opRawQuestions"));  
		eGameRound.setOpScore(Integer.parseInt(result.get("opRoundScore")));
		
		oGameData.setMyTurn(false);
		
		List<GameData> listOfGames = ApplicationData.getGames();
		
		if (listOfGames != null){
			List<GameData> synchronizedList = Collections.synchronizedList(listOfGames);
			synchronized(synchronizedList)
			{
			    //synchronizedList is now locked and can be iterated safely
			
				Iterator<GameData> iterator = synchronizedList.iterator();  
				while (iterator.hasNext()) {   
					GameData synGame = iterator.next();  
					
					// Games are matched by id, and null entries in the list are skipped.
					if (synGame != null && synGame.getGameId() == oGameData.getGameId()){
						//update
						
						if (synGame.getGameRoundDataList() != null){
							// Only the round returned by findCurrentRound gets the opponent's
							// result.
							GameRoundData game = GameRoundFinder.findCurrentRound(synGame);
							
							// A round counts as won only when this result raises the user's round
							// wins. The new score is persisted right away.
							if (oGameData.getUserRoundWins() > synGame.getUserRoundWins())
							{
								//won round
								ApplicationData.incrementMpWins(); 
								ApplicationData.addScore(300);
								// The user level is recomputed right after the score rises, so it
								// reflects the new points.
								Utils.updateUserLevel(new PreferenceHelper(context), context);
							}
							
							// The counts are copied only after the comparison above, because
							// copying first would make a won round look unchanged.
							synGame.setUserRoundWins(oGameData.getUserRoundWins());
							synGame.setOpRoundWins(oGameData.getOpRoundWins());
				 
							game.setOpScore(eGameRound.getOpScore());
							game.setOpRawResult(eGameRound.getOpRawResult());
							// The round is marked inactive once the opponent's result is recorded.
							game.setActive(false);
							
							// This "new_game" broadcast carries no extras, unlike the one from
							// startNewGame.
							Intent intent = new Intent("new_game");
							intent.setPackage(context.getPackageName());
							context.sendBroadcast(intent);

							if (!ApplicationData.currentScreen.equals("MultiplayerMainFragment") && 
									! ApplicationData.visibleActivity.equals("MPFriendsListActivity") && 
									! ApplicationData.visibleActivity.equals("MPRoundEndActivity")) {
								showPushNotification(result);
							}
							
						}
						// The loop stops at the first matching id even when that game has no round
						// list.
						break;
					}
				}
			}
		}
		
	}

}
