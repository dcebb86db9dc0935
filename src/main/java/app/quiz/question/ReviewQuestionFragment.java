/*
 * Shows a swipeable stack of questions that the user rates, with cards held in the shared
 * ApplicationData.reviewQuestions list that the adapter reads and the fling listener shrinks.
 * onCreateView queues the first network fetch and then calls setupCards, which fills the list with
 * a single placeholder card (id -1); the queued callback arrives later, throws that placeholder
 * out and reveals the stack. Right exits append the card id to ApplicationData.upVotes and left
 * exits to downVotes, unless skipped is set. sendVotes hands both comma-separated strings to
 * UpdateQuestionsReviewService when either list reaches ten ids and again in onStop.
 */
package app.quiz.question;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;
import app.game.MessageUtils;
import app.game.PreferenceHelper;
import app.quiz.adapters.ReviewQuestionAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ApiReviewQuestionsRequest;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdateQuestionsReviewService;
import qualatix.com.quiz360.utils.Utils;

public class ReviewQuestionFragment extends Fragment {

    PreferenceHelper prefs;
    private FirebaseAnalytics analytics;

    FrameLayout reviewQuestionLayout;
    SwipeFlingAdapterView swipeView;
    ProgressBar progressBar;
    ConstraintLayout reviewButtons;
    ImageView thumbsView;
    ImageButton okButton;
    ImageButton deleteButton;
    ImageButton skipButton;
    ImageView addIcon;
    ImageView deleteIcon;

    /**
     * Cleared when the server's statusMessage is "not available"; once false,
     * onAdapterAboutToEmpty stops asking for more pages.
     */
    boolean hasMoreQuestions = true;
    /**
     * True while a questions request is pending.
     */
    boolean isFetching = false;
    /**
     * Built in setupCards over ApplicationData.reviewQuestions, so any change to that list must be
     * followed by notifyDataSetChanged on this adapter.
     */
    ReviewQuestionAdapter adapter = null;
    /**
     * Set by onSkip just before a programmatic left fling, so the next left exit records no down
     * vote; the exit callbacks reset it to false.
     */
    boolean skipped = false;

    public static ReviewQuestionFragment newInstance() {
        ReviewQuestionFragment fragment = new ReviewQuestionFragment();
        return fragment;
    }
    /**
     * The analytics instance is taken here, before any view exists; onResume still checks it for
     * null before logging.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceHelper(getActivity());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_review_question, container, false);

        reviewQuestionLayout = (FrameLayout) view.findViewById(R.id.reviewQuestionLo);
        okButton = (ImageButton) view.findViewById(R.id.okButton);
        // The button flings the top card right, so it runs the same onRightCardExit path as a
        // manual swipe and counts as an up vote.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeView.getTopCardListener().selectRight();
            }
        });
        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flings the top card left, which reaches onLeftCardExit and records a down vote
                // because skipped is false.
                swipeView.getTopCardListener().selectLeft();
            }
        });
        skipButton = (ImageButton) view.findViewById(R.id.skipButton);
        // Skip also leaves by the left side, but onSkip sets skipped first so the vote is not
        // recorded.
        skipButton.setOnClickListener(v -> onSkip(v));


        progressBar = (ProgressBar) view.findViewById(R.id.circleView);

        progressBar.getIndeterminateDrawable().setColorFilter(0xFF9A72EC, PorterDuff.Mode.MULTIPLY);

        reviewButtons = (ConstraintLayout) view.findViewById(R.id.reviewButtons);

        // Kept hidden until the first fetch returns questions and the delayed runnable in
        // onResponse reveals the buttons.
        reviewButtons.setVisibility(View.INVISIBLE);

        swipeView = (SwipeFlingAdapterView) view.findViewById(R.id.frame);

        thumbsView = (ImageView) view.findViewById(R.id.thumbs);

        // To grab latest questions
        if(Utils.isNetworkAvailable(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            // With no network no fetch is made, so the stack holds only the placeholder and stays
            // invisible.
            fetchReviewQuestions(true);
        }

        // Runs after the fetch was queued but before its callback can arrive, so the response is
        // appended to the list created here, not replaced by it.
        setupCards(false);

        // The explainer is shown only while the stored value is 0; writing 1 first keeps it from
        // appearing on later views.
        int overlay = prefs.getInt("questions_tab_overlay");
        if(overlay == 0) {
            prefs.putInt("questions_tab_overlay", 1);
            showExplainer();
        }

        return view;
    }

    /**
     * Opens a full-screen dialog over a translucent background that closes on a tap anywhere on
     * its layout, on the dismiss button, or outside the dialog.
     */
    private void showExplainer() {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.rate_new_questions_explainer);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        ColorDrawable dr = new ColorDrawable(Color.parseColor("#F2FFFFFF"));
        dialog.getWindow().setBackgroundDrawable(dr);
        dialog.setCanceledOnTouchOutside(true);

        ConstraintLayout explainerLayout = (ConstraintLayout)dialog.findViewById(R.id.explainerLayout);
        explainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button dismissButton = (Button)dialog.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Logs a screen-view analytics event each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Review Question Fragment");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
    /**
     * Flushes any votes still under the ten-vote threshold whenever the fragment leaves the
     * screen.
     */
    @Override
    public void onStop(){
        super.onStop();
        sendVotes();
    }

    /**
     * Builds a request from stored language, token and country plus a last-seen id, sends it
     * asynchronously, and merges returned questions into ApplicationData.reviewQuestions. A first
     * fetch reveals the stack or shows the end message; later fetches only refresh the adapter.
     */
    private void fetchReviewQuestions(boolean firstFetch) {
        // The -2 start value means "do not send". It is left unchanged when a later fetch finds
        // the list empty, so no request goes out.
        int lastId = -2;

        ApiReviewQuestionsRequest apiReviewQuestionsRequest = new ApiReviewQuestionsRequest();

        if (firstFetch) {
            int lastReviewQuestion = prefs.getInt("last_review_question");
            apiReviewQuestionsRequest.setLastID(lastReviewQuestion);
            // The first fetch always goes out
            lastId = 0;
        } else {
            // Later fetches page from the id of the last card in the list. If that card is the
            // placeholder (id -1), lastId becomes -1 and the check below skips the request.
            if (ApplicationData.reviewQuestions.size() > 0) {
                lastId = ApplicationData.reviewQuestions.get(ApplicationData.reviewQuestions.size() - 1).getId();
                if(lastId > -1) {
                    apiReviewQuestionsRequest.setLastID(ApplicationData.reviewQuestions.get(ApplicationData.reviewQuestions.size() - 1).getId());
                }
            }
        }
        if(lastId > -1) {

            apiReviewQuestionsRequest.setLang(prefs.getString("lang"));
            apiReviewQuestionsRequest.setToken(prefs.getString("app_token"));
            apiReviewQuestionsRequest.setCountry(prefs.getString("country_code"));

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

            Retrofit retrofit = new Retrofit
                    .Builder()
                    .baseUrl("https://api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient.build())
                    .build();

            Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);

            Call<JsonObject> responseCall = apiService.getReviewQuestions(apiReviewQuestionsRequest);
            // Set before enqueue and cleared in both callbacks, so onAdapterAboutToEmpty cannot
            // start a second request while one is pending.
            isFetching = true;

            responseCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    isFetching = false;
                    if (response != null && response.body() != null) {
                        // The body is passed through Utils.getFirstJsonObject before parsing. The
                        // object's "payload" field is itself a JSON string that Gson parses again
                        // into a list.
                        String jsonString = Utils.getFirstJsonObject(response.body().toString());
                        try {
                            JSONObject object = new JSONObject(jsonString);

                            String payload = object.getString("payload");
                            String statusMessage = object.getString("statusMessage");
                            // Questions in this same response are still added; the flag only
                            // prevents further fetches.
                            if (statusMessage.equals("not available")) {
                                hasMoreQuestions = false;
                            }

                            Type type = new TypeToken<List<QuestionData>>() {
                            }.getType();
                            ArrayList<QuestionData> receivedQuestions = new Gson().fromJson(payload, type);
                            if (receivedQuestions != null && receivedQuestions.size() > 0) {
                                // We received questions
                                if (ApplicationData.reviewQuestions == null) {
                                    // If the list is already present, the new questions are
                                    // appended after the cards still waiting, keeping the order in
                                    // which they are shown.
                                    ApplicationData.reviewQuestions = receivedQuestions;
                                } else {
                                    for (int i = 0; i < receivedQuestions.size(); i++) {
                                        ApplicationData.reviewQuestions.add(receivedQuestions.get(i));
                                    }
                                }
                                // On later fetches the stack is already visible, so refreshing the
                                // adapter is enough to show the appended cards.
                                if(!firstFetch) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    try {
                                        // A first fetch flings the placeholder out to the left.
                                        // onLeftCardExit ignores it because its id is -1, and
                                        // removeFirstObjectInAdapter drops it from index 0.
                                        if (swipeView.getTopCardListener() != null) {
                                            swipeView.getTopCardListener().selectLeft();
                                        }
                                        ApplicationData.reviewQuestions.trimToSize();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                    // One second after the placeholder is thrown out, the adapter
                                    // is refreshed and the progress bar is swapped for the stack
                                    // and buttons, which have been hidden since setupCards.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                            progressBar.setVisibility(View.INVISIBLE);
                                            reviewButtons.setVisibility(View.VISIBLE);
                                            swipeView.setVisibility(View.VISIBLE);
                                        }
                                    }, 1000);
                                }

                            } else {
                                // An empty or missing list shows the end message only on a first
                                // fetch; a later empty page changes nothing on screen.
                                try {
                                    if (firstFetch) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        MessageUtils.showMessage(getActivity(), getString(R.string.no_more_review_questions), R.color.bg_blue, 0);
                                        thumbsView.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        } catch (JSONException e) {
                            // A malformed response shows the end message whether or not this was
                            // the first fetch.
                            progressBar.setVisibility(View.INVISIBLE);
                            MessageUtils.showMessage(getActivity(), getString(R.string.no_more_review_questions), R.color.bg_blue, 0);
                            thumbsView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // On a first fetch, a network failure hides the progress bar and shows the end
                // message.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    isFetching = false;
                    try {
                        if (firstFetch) {
                            progressBar.setVisibility(View.INVISIBLE);
                            MessageUtils.showMessage(getActivity(), getString(R.string.no_more_review_questions), R.color.bg_blue, 0);
                            thumbsView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        }
    }

    /**
     * With showProgress false it replaces the shared list with one blank placeholder of id -1.
     * That card gives the stack something to hold until the first response and is skipped by both
     * exit callbacks.
     */
    private void setupCards(boolean showProgress) {
        if(!showProgress) {
            ApplicationData.reviewQuestions = new ArrayList<QuestionData>();
            QuestionData nd = new QuestionData();
            nd.setId(-1);
            nd.setQuestion("");
            nd.setAnswer1("");
            nd.setAnswer2("");
            nd.setAnswer3("");
            nd.setAnswer4("");
            ApplicationData.reviewQuestions.add(nd);
        }
        // The adapter wraps the same list object that the fling callbacks and fetch callbacks
        // change.
        adapter = new ReviewQuestionAdapter(getActivity(), R.layout.review_question_item, ApplicationData.reviewQuestions);
        swipeView.setVisibility(View.INVISIBLE);
        swipeView.setAdapter(adapter);
        swipeView.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            // The library flings the top card, which is index 0 of the list, so removing index 0
            // keeps the list and the stack in step.
            @Override
            public void removeFirstObjectInAdapter() {
                // this is the simplest way to delete an object from the Adapter (/AdapterView)
                ApplicationData.reviewQuestions.remove(0);
                adapter.notifyDataSetChanged();
            }

            // The library passes the number of cards left. At any count it may start the next page
            // if more exist and nothing is pending. At 0 it also hides the buttons and shows the
            // end message.
            @Override
            public void onAdapterAboutToEmpty(int i) {
                if(hasMoreQuestions && !isFetching) {
                    fetchReviewQuestions(false);
                }
                if (i == 0) {
                    reviewButtons.setVisibility(View.INVISIBLE);
                    MessageUtils.showMessage(getActivity(), getString(R.string.no_more_review_questions), R.color.bg_blue, 0);
                    thumbsView.setVisibility(View.VISIBLE);
                }
            }

            // Stock Swipecards has no card-selected callback, so onScroll calls this for the card
            // being dragged.
            private void onCardSelected() {
                deleteIcon = (ImageView)swipeView.getSelectedView().findViewById(R.id.deleteIcon);
                addIcon = (ImageView)swipeView.getSelectedView().findViewById(R.id.addIcon);
            }

            // A left exit of a real card appends "id," to downVotes unless the card was skipped.
            // Either way, the id is stored as last_review_question, so the next session's first
            // fetch starts after it.
            @Override
            public void onLeftCardExit(Object o) {
                QuestionData obj = (QuestionData) o;
                if(obj.getId() != -1) {
                    if(!skipped) {
                        ApplicationData.downVotes.append(String.valueOf(obj.getId()) + ",");
                    }
                    skipped = false;
                    prefs.putInt("last_review_question", obj.getId());
                    // Counts votes as the number of commas. For example, "12,7,33," has length 8
                    // and "12733" has length 5, so there are 3 votes.
                    int length = ApplicationData.downVotes.length();
                    int valsLength = ApplicationData.downVotes.toString().replace(",","").length();
                    int totalVotes = length - valsLength;
                    // Only this list's count is checked. Nine down votes and five up votes send
                    // nothing until one list reaches ten, and then sendVotes sends both lists.
                    if(totalVotes >= 10) {
                        sendVotes();
                    }
                }
            }

            // Same as the left exit, but writes to upVotes. A skipped card never leaves to the
            // right, so skipped is normally false here.
            @Override
            public void onRightCardExit(Object o) {
                QuestionData obj = (QuestionData) o;
                if(obj.getId() != -1) {
                    if(!skipped) {
                        ApplicationData.upVotes.append(String.valueOf(obj.getId()) + ",");
                    }
                    skipped = false;
                    prefs.putInt("last_review_question", obj.getId());
                    int length = ApplicationData.upVotes.length();
                    int valsLength = ApplicationData.upVotes.toString().replace(",","").length();
                    int totalVotes = length - valsLength;
                    if(totalVotes >= 10) {
                        sendVotes();
                    }
                }
            }

            // Each drag event looks up the icons again from the currently selected card view
            // before changing them.
            @Override
            public void onScroll(float scroll) {
                onCardSelected();
                // Past half a card width the matching icon appears. For example, 0.7 shows the add
                // icon, -0.7 shows the delete icon, and 0.3 hides both.
                if(scroll > 0.5) {
                    addIcon.setVisibility(View.VISIBLE);
                } else if(scroll < -0.5) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    addIcon.setVisibility(View.INVISIBLE);
                    deleteIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The stack is made transparent, the top card is flung left with skipped set, and after a 140
     * ms delay the stack fades back in over 700 ms.
     */
    private void onSkip(View v) {
        skipped = true;
        swipeView.setAlpha(0f);
        swipeView.getTopCardListener().selectLeft();
        swipeView.animate()
                .alpha(1f)
                .setStartDelay(140)
                .setDuration(700)
                .start();
    }

    /**
     * Counts the commas in both vote strings and, if either has any, passes both strings as extras
     * to UpdateQuestionsReviewService.
     */
    private void sendVotes() {
        int length = ApplicationData.downVotes.length();
        int valsLength = ApplicationData.downVotes.toString().replace(",","").length();
        int totalDownVotes = length - valsLength;
        length = ApplicationData.upVotes.length();
        valsLength = ApplicationData.upVotes.toString().replace(",","").length();
        int totalUpVotes = length - valsLength;

        if(totalDownVotes > 0 || totalUpVotes > 0) {
            Intent mServiceIntent = new Intent(getActivity(), UpdateQuestionsReviewService.class);
            mServiceIntent.putExtra("upvotes", ApplicationData.upVotes.toString());
            mServiceIntent.putExtra("downvotes", ApplicationData.downVotes.toString());
            try {
                getActivity().startService(mServiceIntent);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Both builders are emptied after starting the service, so the same ids are not sent
            // again by the next threshold or by onStop.
            ApplicationData.upVotes.setLength(0);
            ApplicationData.downVotes.setLength(0);
        }
    }
}
