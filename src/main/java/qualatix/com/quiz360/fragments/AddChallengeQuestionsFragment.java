/*
 * Screen for assembling a challenge's question set, with two tabs: a list of questions already
 * added and a keyword search against the remote quiz service. The added questions are owned by the
 * host activity and read through OnFragmentInteractionListener. addedCount is a separate counter,
 * changed only by the adapters' add and remove callbacks and by refreshAfterAdd. Search trims the
 * input, requires at least 3 characters, and swaps in a new results adapter when a non-empty
 * response arrives. searchResults survives view recreation so it can be rebound, and
 * canAddMoreQuestions lets the flow continue only with exactly 10 questions.
 */
package qualatix.com.quiz360.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import g2.AppResources;
import g2.ColorIds;
import g2.IdRes;
import g2.LayoutIds;
import g2.StringIds;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.adapters.AddChallengeQuestionsAdapter;
import qualatix.com.quiz360.adapters.SearchChallengeQuestionsAdapter;
import qualatix.com.quiz360.bll.AppPreferences;
import qualatix.com.quiz360.bll.ToastHelper;
import qualatix.com.quiz360.infra.ServicesClient$Quiz360ServiceInterface;
import qualatix.com.quiz360.model.QuestionData;

public class AddChallengeQuestionsFragment extends Fragment
    implements SearchChallengeQuestionsAdapter.EventListener, AddChallengeQuestionsAdapter.EventListener {

    /**
     * Set in onAttach only when the host activity implements the interface; otherwise it stays
     * null.
     */
    private OnFragmentInteractionListener interactionListener;

    Group clearGroup;
    Group searchGroup;
    RecyclerView addedList;
    RecyclerView.LayoutManager addedLayoutManager;
    /**
     * Built lazily by refreshAddedList on top of the host's list, so later changes to that list
     * only need notifyDataSetChanged. It is nulled in onDestroyView so a recreated view gets a
     * fresh adapter.
     */
    AddChallengeQuestionsAdapter addedAdapter;
    RecyclerView searchResultsView;
    RecyclerView.LayoutManager searchLayoutManager;
    SearchChallengeQuestionsAdapter searchAdapter;
    /**
     * Last non-empty search response. It is kept across view recreation so setupSearchAdapter can
     * rebind it to the new RecyclerView.
     */
    List searchResults;
    ProgressBar progressBar;
    EditText searchInput;
    Button searchTabButton;
    Button addedTabButton;
    ImageButton clearSearchButton;
    Button searchButton;
    TextView countText;

    AppPreferences preferences;
    /**
     * Starts at 0 for each fragment instance and is not recomputed from the host's list; it moves
     * by one per add or remove callback.
     */
    int addedCount;


    /**
     * Creates a new instance of this fragment.
     */

    public static AddChallengeQuestionsFragment newInstance(String param1, String param2) {
        AddChallengeQuestionsFragment fragment = new AddChallengeQuestionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing before the first successful search, leaving the results list without an
     * adapter.
     */
    private void setupSearchAdapter() {

        if (searchResults != null) {

            searchAdapter = new SearchChallengeQuestionsAdapter(searchResults, getActivity(), this);
            searchResultsView.setAdapter(searchAdapter);
        }
    }

    /**
     * Builds the added-list adapter only if the host already holds questions. The null check on
     * interactionListener guards hosts that do not implement the interface.
     */
    private void restoreAddedQuestions() {

        if (interactionListener != null && interactionListener.getAddedQuestions() != null
               && interactionListener.getAddedQuestions().size() > 0) {

            refreshAddedList();
        }
    }

    /**
     * The two tab methods mirror each other: one list is visible while the other is invisible, and
     * the selected and unselected colours and backgrounds swap between the two buttons.
     */
    private void showAddedTab(View view) {

        addedList.setVisibility(View.VISIBLE);
        searchResultsView.setVisibility(View.INVISIBLE);
        searchGroup.setVisibility(View.INVISIBLE);

        addedTabButton.setTextColor(getResources().getColor(ColorIds.tab_selected_text));
        addedTabButton.setBackgroundResource(AppResources.tab_selected_background);
        searchTabButton.setTextColor(getResources().getColor(ColorIds.tab_unselected_text));
        searchTabButton.setBackgroundResource(AppResources.tab_unselected_background);
    }

    private void showSearchTab(View view) {

        addedList.setVisibility(View.INVISIBLE);
        searchResultsView.setVisibility(View.VISIBLE);
        searchGroup.setVisibility(View.VISIBLE);

        searchTabButton.setTextColor(getResources().getColor(ColorIds.tab_selected_text));
        searchTabButton.setBackgroundResource(AppResources.tab_selected_background);
        addedTabButton.setTextColor(getResources().getColor(ColorIds.tab_unselected_text));
        addedTabButton.setBackgroundResource(AppResources.tab_unselected_background);
    }

    private void onSearchClick(View view) {
        performSearch();
    }

    /**
     * Returning true consumes the keyboard's search action. Any other action returns false and is
     * left to the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            return true;
        }
        return false;
    }

    /**
     * The keyboard is hidden and focus cleared before the length check, so a too-short query still
     * dismisses the keyboard but sends no request. For example, "  ab " trims to "ab" (2
     * characters) and is ignored.
     */
    private void performSearch() {

        hideKeyboard();
        searchInput.clearFocus();

        String search = searchInput.getText().toString();
        if (search != null) { search = search.trim(); }
        if (search != null && search.length() >= 3) { searchQuestions(search); }
    }

    /**
     * A new OkHttp client and Retrofit instance are built on every search. The token and language
     * come from preferences, which onCreate must already have set.
     */
    private void searchQuestions(String keyword) {

        progressBar.setVisibility(View.VISIBLE);
        HttpLoggingInterceptor httpLogInterceptor = new HttpLoggingInterceptor();
        // Requests carry the app token, so they are not logged.
        httpLogInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(httpLogInterceptor);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://trivia-service.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();

        String token = preferences.getString("app_token");
        String lang = preferences.getString("lang");
        ServicesClient$Quiz360ServiceInterface service =
                retrofit.create(ServicesClient$Quiz360ServiceInterface.class);

        if (keyword != null && keyword.length() >= 3) {

            Call<List<QuestionData>> callAsync = service.searchQuestionsForChallenge(token, lang, keyword, Boolean.TRUE);

            callAsync.enqueue(new Callback<List<QuestionData>>() {
                @Override
                public void onResponse(Call<List<QuestionData>> call, Response<List<QuestionData>> response) {

                    progressBar.setVisibility(View.INVISIBLE);

                    // A null or empty body leaves the previous results and adapter in place. The
                    // progress bar is hidden in both callbacks, so it never stays visible after a
                    // reply or a failure.
                    if (response != null && response.body() !=null && response.body().size() > 0) {

                        searchResults = response.body();
                        searchAdapter = new SearchChallengeQuestionsAdapter(response.body(), getActivity(), (AddChallengeQuestionsFragment.this) );
                        searchResultsView.setAdapter(searchAdapter);
                    }
                }

                @Override
                public void onFailure(Call<List<QuestionData>> call, Throwable t) {

                    progressBar.setVisibility(View.INVISIBLE);
                    Log.e("quiz360log", "searchQuestionsForChallenge failed", t);
                }
            });
        }
    }


    /**
     * Expects a non-null interactionListener. With an empty or null list it changes nothing, so an
     * adapter that already exists is left to show what it last had.
     */
    private void refreshAddedList() {

        if (interactionListener.getAddedQuestions() != null && interactionListener.getAddedQuestions().size() > 0) {

            if (addedAdapter == null) {
                addedAdapter = new AddChallengeQuestionsAdapter(interactionListener.getAddedQuestions(), getActivity(), this);
                addedList.setAdapter(addedAdapter);

            } else {
                addedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Public entry point that adds one to the counter and refreshes the list, the same steps as
     * onQuestionAdd.
     */
    public void refreshAfterAdd() {

        /*
        Refreshes added questions count, and added questions list.
         */

        updateCount(true);
        refreshAddedList();
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {

            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true only when exactly 10 questions are added; otherwise it shows a toast naming how
     * many are missing. With 7 added, max is 3 and the plural message gets 3. With 9 added, max is
     * 1 and the singular message is used. With a null list the message says 10. With no listener
     * it returns false without any toast.
     */
    public boolean canAddMoreQuestions() {

        // A challenge needs exactly 10 questions.

        if (interactionListener != null) {

            if (interactionListener.getAddedQuestions() != null && interactionListener.getAddedQuestions().size() == 10) {

                return true;

            } else if (interactionListener.getAddedQuestions() != null){

                int max = 10 - interactionListener.getAddedQuestions().size();
                if (max == 1) {
                    ToastHelper.show(getActivity(), getString(StringIds.one_question_missing), ColorIds.toast_background, 0);

                } else {
                    ToastHelper.show(getActivity(), getString(StringIds.questions_missing, max), ColorIds.toast_background, 0);
                }

            } else {
                ToastHelper.show(getActivity(), getString(StringIds.questions_missing, 10), ColorIds.toast_background, 0);
            }
        }
        return false;
    }

    /**
     * Shows the counter over a fixed total of 10. Three adds followed by one remove show "2/10".
     */
    private void updateCount(boolean add) {

        if (add) { addedCount++; } else { addedCount--; }

        String count = addedCount + "/10";
        countText.setText(count);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.fragment_add_challenge_questions, container, false);
        countText = rootView.findViewById(IdRes.count_text);
        clearGroup = rootView.findViewById(IdRes.clear_group);
        searchGroup = rootView.findViewById(IdRes.search_group);

        searchTabButton = rootView.findViewById(IdRes.search_tab_button);
        searchTabButton.setOnClickListener(view -> showSearchTab(view));
        addedTabButton = rootView.findViewById(IdRes.added_tab_button);
        addedTabButton.setOnClickListener(click -> showAddedTab(click));

        addedList = rootView.findViewById(IdRes.added_list);
        addedLayoutManager = new LinearLayoutManager(getActivity());
        addedList.setLayoutManager(addedLayoutManager);
        // Must come after the layout manager is set, because it may attach an adapter to
        // addedList.
        restoreAddedQuestions();

        searchResultsView = rootView.findViewById(IdRes.search_results_list);
        searchLayoutManager = new LinearLayoutManager(getActivity());
        searchResultsView.setLayoutManager(searchLayoutManager);
        setupSearchAdapter();

        clearSearchButton = rootView.findViewById(IdRes.clear_search_button);
        // The listener reads searchInput only when clicked, which is after the field is assigned a
        // few lines below. Clearing the text also fires the TextWatcher, which hides clearGroup.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput = rootView.findViewById(IdRes.search_input);
        searchInput.setOnEditorActionListener((v, actionId, event) ->
            onEditorAction(v, actionId, event));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear control is shown only while the search field holds text.
                if (s.toString().length() == 0) { clearGroup.setVisibility(View.INVISIBLE); }
                else { clearGroup.setVisibility(View.VISIBLE); }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        progressBar = rootView.findViewById(IdRes.progress_bar);

        searchButton = rootView.findViewById(IdRes.search_button);
        searchButton.setOnClickListener(view -> onSearchClick(view));

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException here leaves interactionListener null instead of failing the attach.
        try {
            interactionListener = (OnFragmentInteractionListener) context;

        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any search can be triggered from the view, because
        // searchQuestions reads the token and language from it.
        preferences = new AppPreferences(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("quiz360log", "onDestroyView");
        addedAdapter = null;
    }

    /**
     * Both adapter callbacks update the counter before refreshing the list, so the count text
     * changes even when refreshAddedList does nothing for an empty list.
     */
    @Override
    public void onQuestionAdd() {

        updateCount(true);
        refreshAddedList();
    }

    @Override
    public void onQuestionRemove() {

        updateCount(false);
        refreshAddedList();
    }

    /**
     * Implemented by the host activity to supply the questions added so far.
     */

    public interface OnFragmentInteractionListener {
        /**
         * The returned list is shared by reference with the added-list adapter and is the one
         * checked for the 10-question total.
         */
        List<QuestionData> getAddedQuestions();
    }
}
