/*
 * Shows review questions as a card stack, records card outcomes as up or down votes, and passes
 * batches of votes to UpdateQuestionsReviewService. Questions live in the shared static list
 * ApplicationData.reviewQuestions. setupCards seeds that list with a placeholder card whose id is
 * -1, and the Retrofit callback in fetchQuestions appends fetched pages to it. The fling listener
 * appends question IDs to the shared ApplicationData.upvotes and downvotes builders as
 * comma-terminated text and saves the last handled ID in preferences. submitVotes sends both
 * builders when either one reaches ten IDs, and again whenever the fragment stops.
 */
package qualatix.com.quiz360.fragments;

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
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import g2.ColorIds;
import g2.R;
import g2.StringIds;

import h2.CardStackAdapter;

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

import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.bll.ToastHelper;
import qualatix.com.quiz360.infra.ServicesClient$Quiz360ServiceInterface;
import qualatix.com.quiz360.model.ApiReviewQuestionsRequest;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdateQuestionsReviewService;
import qualatix.com.quiz360.utils.Utils;

public class ReviewQuestionFragment extends Fragment {

    private FirebaseAnalytics analytics;

    FrameLayout cardFrame;
    ProgressBar loadingBar;
    ConstraintLayout cardContainer;
    AppPreferences prefs;

    ImageView emptyView;
    SwipeFlingAdapterView cardStack;

    /**
     * Cleared when a response's statusMessage is "not available". Once it is false, d no longer
     * requests more pages for this fragment instance.
     */
    boolean hasMore = true;

    /**
     * True while a questions request is pending.
     */
    boolean isFetching = false;

    CardStackAdapter cardAdapter = null;
    /**
     * Set by reloadCards so that the next b or f call on a non-placeholder card skips appending a
     * vote. Those calls reset it, but a placeholder card (id -1) leaves it set.
     */
    boolean skipVoteRecording = false;

    ImageButton skipButton;
    ImageButton likeButton;
    ImageButton reloadButton;

    ImageView leftOverlay;
    ImageView rightOverlay;

    public ReviewQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    public static ReviewQuestionFragment newInstance() {
        ReviewQuestionFragment fragment = new ReviewQuestionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_questions, container, false);

        cardFrame = rootView.findViewById(R.id.cardFrame);

        skipButton = rootView.findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardStack.getTopCardListener().q();
            }
        });

        likeButton = rootView.findViewById(R.id.likeButton);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardStack.getTopCardListener().p();
            }
        });

        reloadButton = rootView.findViewById(R.id.reloadCard);
        reloadButton.setOnClickListener(v -> {
            reloadCards(v);
        });

        loadingBar = rootView.findViewById(R.id.fragment_questions_progressBar);
        // Tints the indeterminate spinner with a fixed colour using MULTIPLY blending.
        loadingBar.getIndeterminateDrawable().setColorFilter(0xFF9A72EC, PorterDuff.Mode.MULTIPLY);

        cardContainer = rootView.findViewById(R.id.fragment_questions_container);
        cardContainer.setVisibility(View.INVISIBLE);

        cardStack = rootView.findViewById(R.id.cardStack);
        emptyView = rootView.findViewById(R.id.emptyView);

        // The request is asynchronous, so its callback runs after setupCards has replaced the
        // shared list with the placeholder list. Fetched questions therefore land behind the
        // placeholder. With no network, nothing is fetched and the card stack stays hidden.
        if (Utils.isNetworkAvailable(getActivity())) {
            loadingBar.setVisibility(View.VISIBLE);
            fetchQuestions(true);
        }

        setupCards(false);

        // Shows the tutorial only when the stored flag reads 0, and stores 1 before showing it, so
        // the tutorial does not appear again.
        if (prefs.getInt("questions_tab_overlay") == 0) {
            prefs.putInt("questions_tab_overlay", 1);
            showOverlayTutorial();
        }

        return rootView;
    }

    /**
     * Builds a full-screen dialog with a translucent background. The close area, the close button
     * and a touch outside the dialog each dismiss it.
     */
    private void showOverlayTutorial() {
        final Dialog dialog = new Dialog(this.getActivity(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.swiper_card_tutorial);
        final Window window = dialog.getWindow();
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        window.setLayout(-1, -1);
        window.setGravity(Gravity.CENTER);

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#F2FFFFFF"));
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        dialog.setCanceledOnTouchOutside(true);

        ConstraintLayout iv = dialog.findViewById(R.id.tutorialOverlayivClose);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btn = dialog.findViewById(R.id.tutorialOverlaybtnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sets the skip flag before calling p on the top card listener, so that the b or f call that
     * follows for a real card does not count as a vote. The stack is then faded back from
     * transparent over 700 ms, after a 140 ms delay.
     */
    private void reloadCards(View view) {
        skipVoteRecording = true;
        cardStack.setAlpha(0);
        cardStack.getTopCardListener().p();
        cardStack.animate()
                .alpha(1.0f)
                .setStartDelay(140)
                .setDuration(700)
                .start();
    }

    // --------------------------    > LOGIC METHODS <

    private void fetchQuestions(boolean isFirstLoad) {
        // Builds the request, and the callback merges the returned questions into the shared list.
        // A first load reveals the stack; a later load only refreshes the adapter.
        ApiReviewQuestionsRequest request = new ApiReviewQuestionsRequest();

        // Starts at -2 so that no request is sent unless a branch below sets lastID to 0 or
        // higher.
        int lastID = -2;

        if (isFirstLoad) {
            int lastQuestionviewed = prefs.getInt("last_review_question");
            request.setLastID(lastQuestionviewed);
            lastID = 0;
        } else {
            // A later load continues from the last card in the list. If that card is the
            // placeholder (id -1), or the list is empty, lastID stays below 0 and no request is
            // sent.
            if (ApplicationData.reviewQuestions.size() > 0) {
                lastID = ApplicationData.reviewQuestions.get(ApplicationData.reviewQuestions.size() - 1).getId();

                if (lastID > -1) {
                    request.setLastID(ApplicationData.reviewQuestions.get(ApplicationData.reviewQuestions.size() - 1).getId());
                }
            }
        }

        if (lastID > -1) {
            request.setLang(prefs.getString("lang"));
            request.setToken(prefs.getString("app_token"));
            request.setCountry(prefs.getString("country_code"));

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            Retrofit request_builder = new Retrofit.Builder()
                    .baseUrl("https://api.example/service1.svc/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            ServicesClient$Quiz360ServiceInterface client =
                    request_builder.create(ServicesClient$Quiz360ServiceInterface.class);
            Call<JsonObject> call = client.getReviewQuestions(request);
            // Tells d not to start a second request while this one is pending. Both onResponse and
            // onFailure clear it.
            isFetching = true;
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Cleared before the null checks, so a response with no body still allows
                    // another fetch and otherwise does nothing.
                    isFetching = false;
                    if (response != null) {
                        if (response.body() != null) {

                            JsonObject rawResponse = response.body();
                            String questionsString = rawResponse.toString();
                            // The body is passed through Utils.decodeResponse before being parsed
                            // as JSON. The question list is read from the "payload" field.
                            String decryptedString = Utils.decodeResponse(questionsString);

                            try {
                                JSONObject responseJSON = new JSONObject(decryptedString);
                                questionsString = responseJSON.getString("payload");

                                // hasMore is set false even when this response still carries
                                // questions, so those questions are merged but no further page is
                                // requested.
                                if (responseJSON.getString("statusMessage").equals("not available"))
                                    hasMore = false;

                                Type listType = new TypeToken<List<QuestionData>>() {
                                }.getType();
                                ArrayList<QuestionData> questionsList = new Gson().fromJson(questionsString, listType);

                                // When the shared list exists, each question is appended in order
                                // behind the current cards, such as the placeholder.
                                if (questionsList != null && questionsList.size() > 0) {
                                    if (ApplicationData.reviewQuestions == null)
                                        ApplicationData.reviewQuestions = questionsList;
                                    else {
                                        for (int x = 0; x < questionsList.size(); x++) {
                                            ApplicationData.reviewQuestions.add(questionsList.get(x));
                                        }
                                    }

                                } else {
                                    // Exceptions are swallowed here. For example, getString throws
                                    // if the fragment is no longer attached when the response
                                    // arrives.
                                    try {
                                        if (isFirstLoad) {
                                            loadingBar.setVisibility(View.INVISIBLE);
                                            ToastHelper.show(getActivity(), getString(StringIds.noQuestionsMessage), ColorIds.toastColor, 0);
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception ex) {
                                        //Do nothing
                                    }
                                    return;
                                }

                                // A later page only needs the adapter refreshed; the stack is
                                // already visible.
                                if (!isFirstLoad) {
                                    cardAdapter.notifyDataSetChanged();
                                    return;
                                }

                                //Handle the card on first load
                                try {
                                    // On first load, p is called on the top card listener when one
                                    // exists. Any exception from that call or from trimToSize is
                                    // reported to Crashlytics and does not stop the reveal below.
                                    if (cardStack.getTopCardListener() != null)
                                        cardStack.getTopCardListener().p();
                                    ApplicationData.reviewQuestions.trimToSize();
                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }

                                // Refreshes the adapter and reveals the container and stack 1000
                                // ms later on the main thread. By then the fragment's views may no
                                // longer be shown.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardAdapter.notifyDataSetChanged();
                                        loadingBar.setVisibility(View.INVISIBLE);
                                        cardContainer.setVisibility(View.VISIBLE);
                                        cardStack.setVisibility(View.VISIBLE);
                                    }
                                }, 1000);

                            } catch (JSONException ex) {
                                // A malformed response is handled as "no questions" on any load,
                                // unlike the empty-list branch, which reacts only on the first
                                // load.
                                loadingBar.setVisibility(View.INVISIBLE);
                                ToastHelper.show(getActivity(), getString(StringIds.noQuestionsMessage), ColorIds.toastColor, 0);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    isFetching = false;
                    try {
                        // Only a first load shows the empty state. A failed later page is silent,
                        // and d can retry once isFetching is false.
                        if (isFirstLoad) {
                            loadingBar.setVisibility(View.INVISIBLE);
                            ToastHelper.show(getActivity(), getString(StringIds.noQuestionsMessage), ColorIds.toastColor, 0);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        //Do nothing
                    }
                }
            });
        }
    }

    /**
     * With useExisting false, replaces the shared list with one placeholder question (id -1, empty
     * text) so the stack has a card before any fetch returns. It then binds a new adapter and
     * installs the fling listener.
     */
    private void setupCards(boolean useExisting) {
        if (!useExisting) {
            ApplicationData.reviewQuestions = new ArrayList<QuestionData>();
            QuestionData dataObj = new QuestionData();
            dataObj.setId(-1);
            dataObj.setQuestion("");

            dataObj.setAnswer1("");
            dataObj.setAnswer2("");
            dataObj.setAnswer3("");
            dataObj.setAnswer4("");
            ApplicationData.reviewQuestions.add(dataObj);
        }
        cardAdapter = new CardStackAdapter(getActivity(), R.layout.question_card_layout, ApplicationData.reviewQuestions);

        // Kept hidden until the first-load reveal in fetchQuestions shows it.
        cardStack.setVisibility(View.INVISIBLE);
        cardStack.setAdapter(cardAdapter);

        cardStack.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void e() {
                // Stores the overlay views of the selected card. a depends on these fields having
                // been set here first.
                leftOverlay = cardStack.getSelectedView().findViewById(R.id.qc_leftOverlay);
                rightOverlay = cardStack.getSelectedView().findViewById(R.id.qc_rightOverlay);
            }

            @Override
            public void f(Object object) {
                QuestionData questionAnswered = (QuestionData) object;

                // Appends the ID to downvotes unless the skip flag is set. It saves the ID as the
                // resume point for the next first load, and the placeholder card is ignored.
                if (questionAnswered.getId() != -1) {
                    // A card flung away by the reload button is not counted as a vote
                    if (!skipVoteRecording) {
                        ApplicationData.downvotes.append(questionAnswered.getId() + ",");
                    }

                    skipVoteRecording = false;

                    prefs.putInt("last_review_question", questionAnswered.getId());

                    // Each appended ID ends with exactly one comma, so the comma count equals the
                    // number of pending IDs. For example, "12,34," has length 6 and "1234" has
                    // length 4, giving 2.
                    int wVoteCount = ApplicationData.downvotes.length() -
                            ApplicationData.downvotes.toString().replace(",", "").length();

                    if (wVoteCount >= 10)
                        submitVotes();
                }
            }

            @Override
            public void d(int itemsInAdapter) {
                // Asks for the next page while more may exist and no request is pending. An
                // itemsInAdapter of 0 also switches to the empty view.
                if (hasMore && !isFetching)
                    fetchQuestions(false);

                if (itemsInAdapter == 0) //End of available questions
                {
                    cardContainer.setVisibility(View.INVISIBLE);
                    ToastHelper.show(getActivity(), getString(StringIds.noQuestionsMessage), ColorIds.toastColor, Toast.LENGTH_SHORT);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void a(float scrollProgressPercent) {
                // Above 0.5 the right overlay shows, and below -0.5 the left overlay shows. In
                // between, both are hidden. An overlay already shown stays visible while progress
                // keeps moving further the same way.
                if (scrollProgressPercent > 0.5) {
                    rightOverlay.setVisibility(View.VISIBLE);
                } else if (scrollProgressPercent < -0.5) {
                    leftOverlay.setVisibility(View.VISIBLE);
                } else {
                    rightOverlay.setVisibility(View.INVISIBLE);
                    leftOverlay.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void b(Object object) {
                QuestionData questionAnswered = (QuestionData) object;

                // Mirrors f but appends to upvotes. It resets the skip flag and records the resume
                // ID in the same way.
                if (questionAnswered.getId() != -1) {
                    // A card flung away by the reload button is not counted as a vote
                    if (!skipVoteRecording) {
                        ApplicationData.upvotes.append(questionAnswered.getId() + ",");
                    }

                    skipVoteRecording = false;

                    prefs.putInt("last_review_question", questionAnswered.getId());

                    int vVoteCount = ApplicationData.upvotes.length() -
                            ApplicationData.upvotes.toString().replace(",", "").length();

                    // Each callback checks only its own builder. However, submitVotes sends and
                    // clears both, so pending downvotes leave with the tenth upvote.
                    if (vVoteCount >= 10)
                        submitVotes();
                }
            }

            @Override
            public void c() {
                // Removes the front question from the shared list and refreshes the adapter. This
                // relies on the list's first element being the card just handled.
                ApplicationData.reviewQuestions.remove(0);
                cardAdapter.notifyDataSetChanged();
            }
        });
    }

    private void submitVotes() {
        // Both counts use the comma trick. Nothing is sent when both builders are empty, such as
        // on an onStop with no new votes.
        int wVoteCount = ApplicationData.downvotes.length() -
                ApplicationData.downvotes.toString().replace(",", "").length();

        int vVoteCount = ApplicationData.upvotes.length() -
                ApplicationData.upvotes.toString().replace(",", "").length();

        if (wVoteCount > 0 || vVoteCount > 0) {
            //Delegate vote update to background service
            Intent serviceIntent = new Intent(getActivity(), UpdateQuestionsReviewService.class);

            serviceIntent.putExtra("upvotes", ApplicationData.upvotes.toString());
            serviceIntent.putExtra("downvotes", ApplicationData.downvotes.toString());

            // If the service cannot be started, the exception is only reported to Crashlytics.
            try {
                getActivity().startService(serviceIntent);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Both builders are cleared even when startService threw, so those votes are not
            // retried.
            ApplicationData.upvotes.setLength(0);
            ApplicationData.downvotes.setLength(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // analytics is set in onAttach, so the screen-view event is logged only after the fragment
        // has been attached.
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Review Question Fragment");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flushes votes still below the threshold of ten whenever the fragment leaves the
        // foreground.
        submitVotes();
    }
}
