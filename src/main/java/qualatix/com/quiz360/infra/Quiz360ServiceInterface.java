/*
 * Declares the HTTP endpoints the app calls. Retrofit generates the implementation, and each
 * method returns a Call that sends nothing until it is executed or enqueued. A Call can run only
 * once, so a retry needs a clone. One group of methods POSTs a request model and reads the reply
 * as an untyped JsonObject; the other sends a token header and maps replies onto model types,
 * Boolean, Integer, String or Void. The two methods mapped to "." take all their parameters from a
 * query map and request the base URL itself, so they only work on an instance whose base URL is
 * that endpoint.
 */
package qualatix.com.quiz360.infra;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import qualatix.com.quiz360.model.ApiAddQuestion;
import qualatix.com.quiz360.model.ApiApproveFriendRequest;
import qualatix.com.quiz360.model.ApiBadgesRequest;
import qualatix.com.quiz360.model.ApiBaseRequest;
import qualatix.com.quiz360.model.ApiConfigObject;
import qualatix.com.quiz360.model.ApiConnectUserToFacebook;
import qualatix.com.quiz360.model.ApiConnectUserToGoogle;
import qualatix.com.quiz360.model.ApiCreateUserRequest;
import qualatix.com.quiz360.model.ApiIAP;
import qualatix.com.quiz360.model.ApiLeaderboardRequest;
import qualatix.com.quiz360.model.ApiQuestionStats;
import qualatix.com.quiz360.model.ApiQuestionsFixRequest;
import qualatix.com.quiz360.model.ApiQuestionsUpdateRequest;
import qualatix.com.quiz360.model.ApiRankingRequest;
import qualatix.com.quiz360.model.ApiRankingSyncRequest;
import qualatix.com.quiz360.model.ApiReportQuestion;
import qualatix.com.quiz360.model.ApiReviewQuestionsRequest;
import qualatix.com.quiz360.model.ApiSubmitIdea;
import qualatix.com.quiz360.model.ApiUpdateImageUrl;
import qualatix.com.quiz360.model.ApiUpdateLangRequest;
import qualatix.com.quiz360.model.ApiUpdateProfileRequest;
import qualatix.com.quiz360.model.ApiUpdateQuestionsReviewRequest;
import qualatix.com.quiz360.model.ApiUpdateScore;
import qualatix.com.quiz360.model.ApiUserLeaderboardRankRequest;
import qualatix.com.quiz360.model.ApiUserTopScoresList;
import qualatix.com.quiz360.model.Comment;
import qualatix.com.quiz360.model.DailyChallenges;
import qualatix.com.quiz360.model.DailyChallengesRefresh;
import qualatix.com.quiz360.model.Friend;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.GuessWhoQuestion;
import qualatix.com.quiz360.model.NewGameIds;
import qualatix.com.quiz360.model.Opponent;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionMetadata;
import qualatix.com.quiz360.model.RetryResult;
import qualatix.com.quiz360.model.UserGeneratedChallenge;

/**
 * No path here starts with a slash, so each one is resolved relative to the base URL and appended
 * to its path rather than replacing it.
 */
public interface Quiz360ServiceInterface {

    /**
     * Body models are serialized by the converter configured on the Retrofit instance; the reply
     * stays a JsonObject, so callers read fields by name and a missing field is only noticed
     * there.
     */
    @POST("CreateOrUpdateUser")
    Call<JsonObject> createOrUpdateUser(@Body ApiCreateUserRequest apiObject);

    /**
     * deviceId is sent as the token header, so whatever identifier the caller passes becomes the
     * request token. Path values are URL-encoded by default, so a slash inside ids cannot add path
     * levels.
     */
    @GET("questions/{lang}/{ids}")
    Call<List<QuestionData>> getRoundQuestions(@Header("token") String deviceId,
                                               @Path("lang") String lang,
                                               @Path("ids") String ids);

    @POST("GetSystemConfig")
    Call<JsonObject> getSystemConfig(@Body ApiConfigObject apiObject);

    @POST("GetUserConfig")
    Call<JsonObject> getUserConfig(@Body ApiIAP apiObject);

    @POST("GetUserBadges")
    Call<JsonObject> getUserBadges(@Body ApiBadgesRequest apiBadgesRequest);

    @POST("GetUserTopScoresOffset")
    Call<JsonObject> getUserTopScoresList(@Body ApiUserTopScoresList topScoresList);

    @POST("GetLeaderboard")
    Call<JsonObject> getTopScores(@Body ApiLeaderboardRequest leaderboardRequest);

    @POST("GetUserRank")
    Call<JsonObject> getUserRank(@Body ApiRankingRequest rankingRequest);

    @POST("UpdateProfile")
    Call<JsonObject> updateProfile(@Body ApiUpdateProfileRequest updateProfileRequest);

    @POST("UpdateQuestionsStats")
    Call<JsonObject> updateQuestionsStats(@Body ApiQuestionStats updateQuestionsStats);

    @POST("ReportQuestion")
    Call<JsonObject> reportQuestion(@Body ApiReportQuestion reportUser);

    @POST("AddUserQuestion")
    Call<JsonObject> addUserQuestion(@Body ApiAddQuestion addUserQuestion);

    @POST("GetQuestionsUpdate")
    Call<JsonObject> getQuestionsUpdate(@Body ApiQuestionsUpdateRequest reportUser);

    /**
     * Takes the same request model as getQuestionsUpdate but calls a different endpoint. Both
     * return a JsonObject, so the two replies are told apart only by how callers parse them.
     */
    @POST("GetQuestionsUpdateWithTrueFalseEnc")
    Call<JsonObject> getQuestionsUpdateWithTrueFalse(@Body ApiQuestionsUpdateRequest request);

    @POST("UpdateAvatar")
    Call<JsonObject> updateAvatar(@Body ApiUpdateImageUrl updateImageUrl);

    @POST("UpdateLang")
    Call<JsonObject> updateLang(@Body ApiUpdateLangRequest updateLangRequest);

    @POST("ConnectUserToGoogle")
    Call<JsonObject> connectUserToGoogle(@Body ApiConnectUserToGoogle request);

    @POST("ConnectUserToFacebook")
    Call<JsonObject> connectUserToFacebook(@Body ApiConnectUserToFacebook request);

    /**
     * updateScore, updateScoreSync and checkUserSync all take ApiUpdateScore and differ only in
     * the endpoint they call.
     */
    @POST("UpdateScore")
    Call<JsonObject> updateScore(@Body ApiUpdateScore apiUpdateScore);

    @POST("UpdateScoreSync")
    Call<JsonObject> updateScoreSync(@Body ApiUpdateScore apiUpdateScore);

    @POST("CheckUserSync")
    Call<JsonObject> checkUserSync(@Body ApiUpdateScore apiUpdateScore);

    @POST("CheckRankSync")
    Call<JsonObject> checkRankSync(@Body ApiRankingRequest rankingRequest);

    @POST("SubmitUserIdea")
    Call<JsonObject> submitIdea(@Body ApiSubmitIdea submitIdea);

    @POST("GetUserCountry")
    Call<JsonObject> getUserCountry(@Body ApiBaseRequest getUserCountry);

    @POST("GetLeaderboardUserRank")
    Call<JsonObject> getLeaderboardUserRank(@Body ApiUserLeaderboardRankRequest rankRequest);

    @POST("GetUserRankAndSync")
    Call<JsonObject> getUserRankAndSync(@Body ApiRankingSyncRequest rankingRequest);

    @POST("GetQuestionsFix")
    Call<JsonObject> getQuestionsFix(@Body ApiQuestionsFixRequest questionsFixRequest);

    @POST("GetReviewQuestions")
    Call<JsonObject> getReviewQuestions(@Body ApiReviewQuestionsRequest reviewQuestionsRequest);

    @POST("UpdateReviewQuestions")
    Call<JsonObject> updateReviewQuestions(@Body ApiUpdateQuestionsReviewRequest updateQuestionsReviewRequest);

    /**
     * Typed reply: the converter maps the JSON array straight onto Friend objects, so a field
     * renamed on the server silently becomes a default value.
     */
    @GET("Friends")
    Call<List<Friend>> getUserFriends(@Header("token") String deviceId);

    /**
     * How the String body is produced depends on the converters registered on the Retrofit
     * instance, not on this declaration.
     */
    @GET("GetInviteToken")
    Call<String> getInviteLink(@Header("token") String deviceId);

    /**
     * A raw JsonObject body lets the caller choose the fields, and the reply is parsed as the
     * added Friend.
     */
    @PUT("InviteToken")
    Call<Friend> addFriendByInviteToken(@Header("token") String deviceId, @Body JsonObject request);

    @GET("GetFriendRequest")
    Call<String> getFriendRequest(@Header("token") String deviceId);

    @PUT("Friends")
    Call<Friend> addFriend(@Header("token") String deviceId, @Body ApiApproveFriendRequest approveFriendRequest);

    @GET("Game/{lang}")
    Call<ArrayList<GameData>> getUserGames(@Header("token") String deviceId, @Path("lang") String lang);

    @GET("Game/ended")
    Call<ArrayList<GameData>> getUserEndedGames(@Header("token") String deviceId);

    /**
     * Numbers and strings become path segments through their text form; for example, score 1200
     * and lang en give SearchRandom/1200/en.
     */
    @GET("SearchRandom/{score}/{lang}")
    Call<Opponent> getRandomOpponent(@Header("token") String deviceId, @Path("score") int score, @Path("lang") String lang);

    /**
     * The Boolean is written as true or false. Retrofit rejects a null path value, so
     * includeDeleted must not be null.
     */
    @GET("SearchChallengeQuestions/{lang}/{value}/{includeDeleted}")
    Call<List<QuestionData>> searchQuestionsForChallenge(@Header("token") String deviceId,
                                                         @Path("lang") String lang,
                                                         @Path("value") String value,
                                                         @Path("includeDeleted") Boolean includeDeleted);

    /**
     * POST and PUT on Game differ in their reply: this one parses an Integer, while
     * updateRoundDataNewGame parses NewGameIds.
     */
    @POST("Game")
    Call<Integer> updateRoundData(@Header("token") String deviceId, @Body JsonObject body);

    @POST("Challenges")
    Call<Boolean> sendResult(@Header("token") String deviceId, @Body JsonObject body);

    /**
     * Call<Void> discards any response body, so success is judged by the response status alone.
     */
    @POST("Wikipedia")
    Call<Void> sendWikipediaSuggestion(@Header("token") String deviceId, @Body JsonObject body);

    @Multipart
    @POST("api/upload")
    Call<ResponseBody> postImage(@Header("token") String deviceId, @Part("description") RequestBody description,
                                 @Part MultipartBody.Part imageAttachment);

    @POST("Challenge")
    Call<Void> submitChallenge(@Header("token") String deviceId, @Body UserGeneratedChallenge challenge);

    /**
     * These PUT and POST calls send a JsonObject that the caller builds and expect no response
     * body.
     */
    @PUT("FCM")
    Call<Void> updatePushToken(@Header("token") String deviceId, @Body JsonObject body);

    @POST("UpdateLastSeen")
    Call<Void> updateLastSeen(@Header("token") String deviceId, @Body JsonObject body);

    @PUT("NotificationsSettings")
    Call<Void> UpdateNotificationsSettings(@Header("token") String deviceId, @Body JsonObject body);

    @PUT("MPRandomGameSettings")
    Call<Void> UpdateMPRandomPref(@Header("token") String deviceId, @Body JsonObject body);

    /**
     * updateDate is a query parameter, and Retrofit leaves it out of the URL when it is null.
     */
    @GET("Challenges/refresh/{lang}/{countryCode}")
    Call<Boolean> checkChallengesRefresh(@Header("token") String deviceId,
                                         @Path("lang") String lang,
                                         @Path("countryCode") String countryCode,
                                         @Query("updateDate") String updateDate);

    /**
     * getChallenges and getChallengesRefresh hit the same path and differ only in the updateDate
     * query and the model the reply is parsed into, so the server reply must fit whichever model
     * the caller picked.
     */
    @GET("Challenges/{lang}/{countryCode}")
    Call<DailyChallenges> getChallenges(@Header("token") String deviceId,
                                        @Path("lang") String lang,
                                        @Path("countryCode") String countryCode);

    @GET("Challenges/{lang}/{countryCode}")
    Call<DailyChallengesRefresh> getChallengesRefresh(@Header("token") String deviceId,
                                                      @Path("lang") String lang,
                                                      @Path("countryCode") String countryCode,
                                                      @Query("updateDate") String updateDate);

    /**
     * PUT with a plain String body; how the string is encoded on the wire depends on the
     * configured converter.
     */
    @PUT("Wikipedia/{lang}")
    Call<List<QuestionMetadata>> getQuestionsMetadata(@Header("token") String deviceId,
                                                      @Path("lang") String lang,
                                                      @Body String query);

    /**
     * Sends a caller-built JsonObject in one PUT and parses the reply as a list of RetryResult.
     */
    @PUT("Retry")
    Call<List<RetryResult>> retryFailedRequests(@Header("token") String deviceId, @Body JsonObject badgesIds);

    @GET("GuessWho/{lang}/{target}")
    Call<List<GuessWhoQuestion>> getGuessWhoQuestions(@Header("token") String deviceId,
                                                      @Path("lang") String lang,
                                                      @Path("target") String target);

    @PUT("Game")
    Call<NewGameIds> updateRoundDataNewGame(@Header("token") String deviceId, @Body JsonObject body);

    /**
     * The game id travels as a query parameter with no body; for example, gameId 42 gives
     * Game?id=42.
     */
    @DELETE("Game")
    Call<Void> deleteGame(@Header("token") String deviceId, @Query("id") int gameId);

    @POST("Comments")
    Call<Void> sendComment(@Header("token") String deviceId, @Body JsonObject commentObj);

    /**
     * Three path values in order: lang, then userId and entityId as decimal numbers, for example
     * Comments/en/7/31.
     */
    @GET("Comments/{lang}/{id}/{entID}")
    Call<List<Comment>> getComments(@Header("token") String deviceId, @Path("lang") String lang,
                                    @Path("id") int userId, @Path("entID") int entityId);

    /**
     * "." resolves to the base URL itself, so every parameter comes from options, and a null key
     * or value in the map makes Retrofit throw. This method and getWikipediaContent are identical
     * at the HTTP level and differ only by name.
     */
    @GET(".")
    Call<JsonObject> SearchWikipedia(@QueryMap Map<String, String> options);

    @GET(".")
    Call<JsonObject> getWikipediaContent(@QueryMap Map<String, String> options);
}
