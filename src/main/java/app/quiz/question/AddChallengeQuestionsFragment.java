/*
 * Lets the user gather ten challenge questions in two tabs: one lists the questions the host
 * activity holds, the other searches a remote service. The host must implement QuestionsProvider;
 * onAttach captures it, and the list, counter and validation steps read questions from it. Three
 * or more trimmed characters plus the search button or keyboard action call fetchQuestions, which
 * queries through Retrofit and swaps in a new SearchQuestionAdapter on results. Adapter callbacks
 * and onAddedFromSearch adjust questionCount and redraw the added list, and hasEnoughQuestions
 * requires exactly ten.
 */
package app.quiz.question;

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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quiz.adapters.QuestionAdapter;
import app.quiz.adapters.SearchQuestionAdapter;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import app.game.MessageUtils;
import app.game.PreferenceHelper;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.QuestionData;

public class AddChallengeQuestionsFragment extends Fragment implements  SearchQuestionAdapter.OnQuestionRemovedListener, QuestionAdapter.QuestionChangeListener {

    /**
     * Supplies the current question list; every caller here checks for null and treats it as
     * having no questions.
     */
    public interface QuestionsProvider {
        List<QuestionData> getQuestions();
    }

    private QuestionsProvider provider;

    Button addedTabButton, searchTabButton, searchButton;
    Group searchGroup, deleteSearchGroup;
    TextView counterText;
    RecyclerView searchList, addedList;
    RecyclerView.LayoutManager searchLayoutManager, addedLayoutManager;
    SearchQuestionAdapter searchAdapter;
    QuestionAdapter addedAdapter;
    ImageButton searchDeleteButton;
    EditText searchEdit;
    PreferenceHelper prefs;
    ProgressBar progressBar;

    /**
     * Kept after a search, so setupSearchList can rebuild the adapter when the view is recreated
     * while this fragment instance lives on.
     */
    List<QuestionData> searchResults;

    /**
     * A local tally shown as n/10. It starts at zero and moves only through updateCounter, apart
     * from the provider's list size.
     */
    int questionCount;

    /**
     * Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The focused view is needed because hiding
     * takes its window token; with nothing focused, the keyboard is left as it is.
     */
    private void hideKeyboard(){
        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        if(getActivity() != null && getActivity().getCurrentFocus()!= null) {

            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 2);
        }
    }

    /**
     * Shows the search list and search controls, hides the added list, and moves the selected
     * colour and background onto the search tab button.
     */
    private void showSearchTab(View v){
        addedList.setVisibility(View.INVISIBLE);
        searchList.setVisibility(View.VISIBLE);
        searchGroup.setVisibility(View.VISIBLE);
        searchTabButton.setTextColor(getResources().getColor(R.color.add_challenge_tab_selected_color));

        searchTabButton.setBackgroundResource(R.drawable.challenge_questions_add_tab_selected);

        addedTabButton.setTextColor(getResources().getColor(R.color.add_challenge_tab_unselected_color));
        addedTabButton.setBackgroundResource(R.drawable.challenge_questions_add_tab_unselected);
    }

    /**
     * Mirrors showSearchTab for the added-questions list; the search controls are hidden but keep
     * their layout space.
     */
    private void showAddedTab(View v){
        addedList.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.INVISIBLE);
        searchGroup.setVisibility(View.INVISIBLE);
        addedTabButton.setTextColor(getResources().getColor(R.color.add_challenge_tab_selected_color));
        addedTabButton.setBackgroundResource(R.drawable.challenge_questions_add_tab_selected);

        searchTabButton.setTextColor(getResources().getColor(R.color.add_challenge_tab_unselected_color));
        searchTabButton.setBackgroundResource(R.drawable.challenge_questions_add_tab_unselected);

    }
    public static AddChallengeQuestionsFragment newInstance(String param1, String param2) {
        AddChallengeQuestionsFragment fragment = new AddChallengeQuestionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the list only when the provider has at least one question, so an empty or missing
     * list leaves the RecyclerView without an adapter.
     */
    private void refreshAddedIfNeeded(){
        if (provider != null && provider.getQuestions()!= null && provider.getQuestions().size() > 0){
            refreshAddedList();
        }
    }

    private void setupSearchList(){
        if (searchResults != null){
            searchAdapter = new SearchQuestionAdapter(searchResults, getActivity(), this);
            searchList.setAdapter(searchAdapter);
        }
    }
    /**
     * Requires three characters after trimming: "  ab " becomes "ab" and sends nothing, while
     * "cat" calls fetchQuestions. The keyboard is hidden and focus cleared first in either case.
     */
    private void search(){
        hideKeyboard();
        searchEdit.clearFocus();
        String text = searchEdit.getText().toString();
        if (text != null){
            text = text.trim();
        }
        if (text != null && text.length() >= 3){
            fetchQuestions(text);
        }


    }

    private void fetchQuestions(String searchTerm){
        progressBar.setVisibility(View.VISIBLE);
        // A new client and Retrofit instance are built for every search. Logging level NONE means
        // the interceptor records nothing.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(logging);


       Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl("https://api.trivia-service.example/api/")
                .addConverterFactory(GsonConverterFactory.create()).client(client.build())
                .build();
        // The stored token and language go with each request, along with the term and a TRUE flag
        // passed to searchQuestionsForChallenge.
        String token = prefs.getString("app_token");
        String lang = prefs.getString("lang");
       Quiz360ServiceInterface service = retrofit.create(Quiz360ServiceInterface.class);
        if (searchTerm != null && searchTerm.length() >= 3){
            Call<List<QuestionData>> call = service.searchQuestionsForChallenge(token, lang, searchTerm, Boolean.TRUE);
            call.enqueue(new Callback<List<QuestionData>>() {
                @Override
                public void onResponse(Call<List<QuestionData>> call, Response<List<QuestionData>> response) {
                   progressBar.setVisibility(View.INVISIBLE);
                    // Only a non-empty body replaces searchResults and the adapter. An empty list,
                    // or the null body Retrofit gives for an error status, keeps the previous
                    // results on screen.
                    if (response != null){
                        if (response.body() != null && response.body().size() > 0){
                            searchResults = response.body();
                            searchAdapter = new SearchQuestionAdapter(response.body(),
                                    getActivity(), AddChallengeQuestionsFragment.this);
                            searchList.setAdapter(searchAdapter);
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<QuestionData>> call, Throwable t) {
                    // A network failure only hides the spinner; no message is shown and the old
                    // results stay.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Requires provider to be set. The first call creates the adapter; later calls reuse it,
     * reattach it when onCreateView has produced a new RecyclerView without an adapter, then
     * notify it to redraw.
     */
    private void refreshAddedList(){
        if ( provider.getQuestions() != null && provider.getQuestions().size() > 0){
            if (addedAdapter == null){
                addedAdapter = new QuestionAdapter(provider.getQuestions(), getActivity(), this);
                addedList.setAdapter(addedAdapter);
            }
            else{
                if (addedList.getAdapter() != addedAdapter){
                    addedList.setAdapter(addedAdapter);
                }
                addedAdapter.notifyDataSetChanged();
            }
        }

    }
    /**
     * Adding raises the count and removing lowers it: from 4 the text becomes "5/10" or "3/10".
     */
    private void updateCounter(boolean isAadding){
        if (isAadding){
            questionCount++;
        }
        else{
            questionCount--;
        }

        counterText.setText(questionCount + "/10");
    }
    @Override
    public void onQuestionRemoved() {
        updateCounter(true);
        refreshAddedList();
    }

    @Override
    public void onQuestionsChanged() {
        updateCounter(false);
        refreshAddedList();
    }

    public void onAddedFromSearch(){
        updateCounter(true);
        refreshAddedList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            provider = (QuestionsProvider)context;
        }
        catch(ClassCastException ex)
        {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that fetchQuestions can read the token and language; it needs an
        // attached activity.
        prefs = new PreferenceHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_challenge_questions, container, false);
        counterText = view.findViewById(R.id.questionsCounterBG);
        deleteSearchGroup = (Group)view.findViewById(R.id.deleteSearchGroup);
        searchGroup = view.findViewById(R.id.searchGroup);
        searchTabButton = view.findViewById(R.id.searchTabButton);
        searchTabButton.setOnClickListener(v -> showSearchTab(v));
        addedTabButton = view.findViewById(R.id.addedTabButton);
        addedTabButton.setOnClickListener(v ->  showAddedTab(v));
        addedList = (RecyclerView)view.findViewById(R.id.addedQuestionsRecyclerView);
        addedLayoutManager = new LinearLayoutManager(getActivity());
        addedList.setLayoutManager(addedLayoutManager);
        // Runs after addedList is bound, since refreshAddedList attaches the adapter to it.
        refreshAddedIfNeeded();

        searchList = (RecyclerView)view.findViewById(R.id.questionsRecyclerView);
        searchLayoutManager = new LinearLayoutManager(getActivity());
        searchList.setLayoutManager(searchLayoutManager);
        // Restores results from an earlier search, if any, onto the new view.
        setupSearchList();
        searchDeleteButton = (ImageButton)view.findViewById(R.id.searchDeleteButton);
        searchDeleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers onTextChanged, which hides the delete group.
                searchEdit.setText("");
            }
        });

        searchEdit = (EditText)view.findViewById(R.id.searchTextTv);

        searchEdit.setOnEditorActionListener((v, actionId, event)-> onSearchEditorAction(v, actionId, event) );
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete control shows only while the box holds text.
                if (s.toString().length() == 0){
                    deleteSearchGroup.setVisibility(View.INVISIBLE);
                }
                else{
                    deleteSearchGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        progressBar = (ProgressBar)view.findViewById(R.id.progressView);

        searchButton = (Button)view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(v -> onSearchButtonClick(v) );

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("quiz360log", "onDestroyView");
    }

    /**
     * Passes only when the provider's list holds exactly ten. Otherwise a red message gives the
     * shortfall: 9 questions bring a dedicated one-more message, 7 ask for 3, and a null list asks
     * for 10. With no provider it returns false without a message.
     */
    public boolean hasEnoughQuestions(){
        if (provider!= null){
            if (provider.getQuestions() != null && provider.getQuestions().size() == 10){
                return true;
            }
            else{
                if (provider.getQuestions() != null){
                    int needed = 10 - provider.getQuestions().size();
                    if (needed == 1){
                        MessageUtils.showMessage(getActivity(),  getString(R.string.challenge_validation_one_question_needed_message),
                                R.color.red, 0 );
                    }
                    else {
                        String message = getString(R.string.challenge_validation_more_questions_needed_message, needed);
                        MessageUtils.showMessage(getActivity(), message, R.color.red, 0 );
                    }
                }
                else{
                    String message = getString(R.string.challenge_validation_more_questions_needed_message,
                            10);
                    MessageUtils.showMessage(getActivity(), message, R.color.red, 0 );
                }
            }

        }
        return false;
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event){
        // Returning true consumes the search action; any other action falls through to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    private void onSearchButtonClick(View v){
        search();
    }



}
