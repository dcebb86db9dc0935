/*
 * Provides a form for writing a quiz question with one correct and three wrong answers, a
 * category, a difficulty and an optional audience, and hands the data to AddQuestionService
 * through an Intent. onCreate loads preferences before onCreateView wires the views, and the
 * stored language code there picks the Wikipedia host, whether the search text is encoded and
 * whether the audience choice is shown. Typing in the search field calls the Wikipedia query API
 * and fills the suggestion list with a MatrixCursor. Tapping a suggestion stores its title and
 * page id, which go out with the question. After a valid submit, resetForm clears the form,
 * including the article choice.
 */
package app.quiz.question;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import app.quiz.adapters.WikipediaSearchAdapter;

import qualatix.com.quiz360.infra.Quiz360ServiceInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import app.game.MessageUtils;
import app.game.PreferenceHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.services.AddQuestionService;

public class AddQuestionFragment extends Fragment {
    EditText questionText, correctAnswerText, wrongAnswer1Text, wrongAnswer2Text, wrongAnswer3Text;
    TextView questionCounter, correctAnswerCounter, wrongAnswer1Counter,
            wrongAnswer2Counter, wrongAnswer3Counter;
    Spinner categorySpinner;
    /**
     * Category values sent with the question, kept at the same indexes as the spinner's display
     * items, so spinner position i maps to entry i here.
     */
    List<String> categoryValues;
    SeekBar difficultySeekBar;
    TextView currentDifficultyText;
    FrameLayout submitButton;
    RadioGroup audienceRadioGroup;
    RadioButton countryRadioButton;
    TextView audienceText;
    PreferenceHelper prefs;

    SearchView searchView;
    Group wikipediaGroup;
    ImageView wikiInfoIcon;
    ImageButton deleteWikiButton;

    /**
     * An empty title together with id -1 means no article is chosen; both values are still sent
     * with every question.
     */
    String selectedWikiTitle = "";
    int selectedWikiId = -1;

    ImageView articleImage;
    TextView articleTitleText, articleBodyText;

    private FirebaseAnalytics analytics;

    /**
     * Only onTextChanged does work: it shows the current length over 120, so 37 typed characters
     * show "37/120". Nothing here enforces the limit.
     */
    private final TextWatcher questionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Count the number of characters in the TextView
            questionCounter.setText(s.length() + "/120");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The four answer watchers work like the question watcher but show a limit of 25, so "Paris"
     * shows "5/25".
     */
    private final TextWatcher correctAnswerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Count the number of characters in the TextView
            correctAnswerCounter.setText(s.length() + "/25");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextWatcher wrongAnswer1Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Count the number of characters in the TextView
            wrongAnswer1Counter.setText(s.length() + "/25");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextWatcher wrongAnswer2Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Count the number of characters in the TextView
            wrongAnswer2Counter.setText(s.length() + "/25");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextWatcher wrongAnswer3Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Count the number of characters in the TextView
            wrongAnswer3Counter.setText(s.length() + "/25");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Clears every input after a successful submit. Spinner position 0 is the "select category"
     * prompt, and seek bar progress 0 is difficulty level 1. The search part needs the suggestions
     * adapter that setupSearch installs.
     */
    private void resetForm() {
        questionText.setText("");
        correctAnswerText.setText("");
        wrongAnswer1Text.setText("");
        wrongAnswer2Text.setText("");
        wrongAnswer3Text.setText("");
        categorySpinner.setSelection(0);
        difficultySeekBar.setProgress(0);

        // The same steps as the delete button: drop the chosen article and show the search field
        // again in place of the article preview.
        selectedWikiTitle = "";
        selectedWikiId = -1;
        searchView.setVisibility(android.view.View.VISIBLE);
        wikipediaGroup.setVisibility(android.view.View.INVISIBLE);
        // An empty cursor clears old suggestions, so they don't reappear when the search field is
        // shown again.
        searchView.getSuggestionsAdapter().changeCursor(null);
        searchView.setQuery("", false);
    }

    /**
     * Needs the activity to have a focused view, because the window token comes from the current
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs one asynchronous Wikipedia title-prefix search and, when the reply holds pages,
     * replaces the search view's suggestions with one row per page. A new OkHttp client and
     * Retrofit instance are built on each call, and the interceptor logs full request and response
     * bodies.
     */
    private void searchWikipedia(String search) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(interceptor);

        String baseUrl = "https://" + prefs.getString("lang") + ".wikipedia.org/w/api.php/";
        Log.e("quiz360", "searching: " + baseUrl);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build()).build();

        // The standard MediaWiki query parameters: prefixsearch finds main-namespace titles that
        // start with the text, and pageimages plus extracts add a thumbnail up to 100 pixels and a
        // plain-text first sentence of the intro for each page.
        Map<String, String> params = new HashMap<>();
        params.put("format", "json");
        params.put("action", "query");
        params.put("generator", "prefixsearch");
        params.put("prop", "pageimages|extracts");
        params.put("exintro", "1");
        params.put("exsentences", "1");
        params.put("explaintext", "1");
        params.put("pilimit", "max");
        params.put("redirects", "1");
        params.put("gpsnamespace", "0");
        params.put("pilicense", "any");
        params.put("pithumbsize", "100");

        // For any language code but "he", the text is form-encoded first, so "New York" is sent as
        // "New+York". For "he" it is passed as typed.
        if (!prefs.getString("lang").equals("he")) {
            params.put("gpssearch", URLEncoder.encode(search));
        } else {
            params.put("gpssearch", search);
        }

        Quiz360ServiceInterface apiService = retrofit.create(Quiz360ServiceInterface.class);
        Call<JsonObject> call = apiService.SearchWikipedia(params);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // body() is null when the reply is not successful. In that case, or when no
                // "query.pages" object exists (for example, when nothing matches), the current
                // suggestions stay as they are.
                JsonObject ar = response.body();
                JsonObject pages = null;
                if (ar != null && ar.has("query")) {
                    if (ar.getAsJsonObject("query").has("pages")) {
                        pages = ar.getAsJsonObject("query").getAsJsonObject("pages");
                    }
                }
                if (pages != null) {
                    // The columns match what onSuggestionClick reads by index: 0 page id, 1 title,
                    // 2 extract, 3 thumbnail URL.
                    String[] columns = {"_id", "suggest_text_1", "suggest_text_2", "suggest_text_2_url"};
                    MatrixCursor cursor = new MatrixCursor(columns);
                    for (Map.Entry<String, JsonElement> entry : pages.entrySet()) {
                        JsonObject item = entry.getValue().getAsJsonObject();
                        // Every page entry must have "pageid" and "title"; "extract" and
                        // "thumbnail" are optional and default to an empty string.
                        long pageId = item.get("pageid").getAsLong();
                        String title = item.get("title").getAsString();
                        String extract = item.has("extract") ? item.get("extract").getAsString() : "";
                        String imageUrl = "";
                        if (item.has("thumbnail")) {
                            imageUrl = item.get("thumbnail").getAsJsonObject().get("source").getAsString();
                        }
                        cursor.addRow(new Object[]{pageId, title, extract, imageUrl});
                    }

                    // Swapping in the new cursor refreshes the dropdown.
                    searchView.getSuggestionsAdapter().changeCursor(cursor);
                }
            }

            // A failed request does nothing, so the earlier suggestions stay on screen.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Installs the suggestions adapter with an empty cursor, then the listeners that search as the
     * user types and turn a tapped suggestion into the chosen article. It has to run after
     * searchView is assigned, and before any search or resetForm call that uses the adapter.
     */
    private void setupSearch() {
        String[] columns = {"_id", "suggest_text_1", "suggest_text_2"};
        MatrixCursor cursor = new MatrixCursor(columns);
        searchView.setSuggestionsAdapter(new WikipediaSearchAdapter(getActivity(), cursor));

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                // Returning true consumes keyboard or trackball highlight, so SearchView does not
                // rewrite the query text for a highlighted row.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                // Moves the adapter's cursor to the tapped row and reads it. Any failure, such as a
                // missing column, is recorded and reported back as unhandled by returning false.
                try {
                    // i is the row position in the current cursor, built by searchWikipedia.
                    // Column 3 holds the thumbnail URL.
                    searchView.getSuggestionsAdapter().getCursor().moveToPosition(i);
                    String item = searchView.getSuggestionsAdapter().getCursor().getString(1);
                    selectedWikiTitle = item;
                    // The page id goes in as a long and is read back as an int.
                    selectedWikiId = searchView.getSuggestionsAdapter().getCursor().getInt(0);
                    articleTitleText.setText(item);
                    articleBodyText.setText(searchView.getSuggestionsAdapter().getCursor().getString(2));
                    String imageUrl = searchView.getSuggestionsAdapter().getCursor().getString(3);
                    // Without a thumbnail the image view keeps whatever it showed before.
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        Picasso.get()
                                .load(imageUrl)
                                .placeholder(R.drawable.ls_wiki)
                                .into(articleImage);
                    }
                    // Passing false only fills the field with the chosen title and does not
                    // submit, so no new search starts.
                    searchView.setQuery(item, false);
                    searchView.setVisibility(android.view.View.INVISIBLE);
                    wikipediaGroup.setVisibility(android.view.View.VISIBLE);
                    return true;
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    return false;
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // onQueryTextChange searches only once the text is longer than four characters;
                // onQueryTextSubmit searches on any text.
                if (s.length() > 4) {
                    searchWikipedia(s);
                }
                // Returning false lets SearchView run its default handling for text changes and
                // submits.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchWikipedia(s);
                return false;
            }
        });
    }

    /**
     * Reads the form, works out the audience, and only when validateInputs passes starts
     * AddQuestionService with every value as an Intent extra, thanks the user and clears the form.
     * When validation fails, the form keeps its content so the user can correct it.
     */
    private void submitQuestion() {
        String question = questionText.getText().toString();
        String correctAnswer = correctAnswerText.getText().toString();
        String wrongAnswer1 = wrongAnswer1Text.getText().toString();
        String wrongAnswer2 = wrongAnswer2Text.getText().toString();
        String wrongAnswer3 = wrongAnswer3Text.getText().toString();
        // Maps the spinner position to the parallel value list, so position 0 yields the "select
        // category" prompt, which validateInputs rejects.
        String category = categoryValues.get(categorySpinner.getSelectedItemPosition());
        // Seek bar progress starts at 0, so progress 0 is sent as difficulty 1 and progress 4 as
        // difficulty 5.
        int difficultyLevel = difficultySeekBar.getProgress() + 1;
        // The audience is "all" unless one of the listed languages is in use and the country
        // option is checked; then it is the stored country code.
        String target = "all";

        if (prefs.getString("lang").equals("en") ||
                prefs.getString("lang").equals("es") ||
                prefs.getString("lang").equals("nl") ||
                prefs.getString("lang").equals("pt") ||
                prefs.getString("lang").equals("fr") ||
                prefs.getString("lang").equals("ru")) {


            int selectedId = audienceRadioGroup.getCheckedRadioButtonId();
            if (selectedId == R.id.countryRadioButton) {
                target = prefs.getString("country_code");
            }
        }

        // Wikipedia extras are sent even when no article is chosen, with "" and -1.
        if (validateInputs(question, correctAnswer, wrongAnswer1, wrongAnswer2, wrongAnswer3, category, difficultyLevel)) {
            Intent msgIntent = new Intent(getActivity(), AddQuestionService.class);
            msgIntent.putExtra("question", question);
            msgIntent.putExtra("correctAnswer", correctAnswer);
            msgIntent.putExtra("wrongAnswer1", wrongAnswer1);
            msgIntent.putExtra("wrongAnswer2", wrongAnswer2);
            msgIntent.putExtra("wrongAnswer3", wrongAnswer3);
            msgIntent.putExtra("category", category);
            msgIntent.putExtra("difficultyLevel", difficultyLevel);
            msgIntent.putExtra("target", target);
            msgIntent.putExtra("wikipedia", selectedWikiTitle);
            msgIntent.putExtra("wikipediaID", selectedWikiId);
            // A failure to start the service is only recorded, and the thanks message and reset
            // still follow.
            try {
                getActivity().startService(msgIntent);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            MessageUtils.showMessage(getActivity(), getString(R.string.add_question_thanks), R.color.bg_blue, 0);

            resetForm();
        }
    }

    /**
     * Checks in order and stops at the first failure with one red message: the question must be at
     * least 10 characters (9 fails), all four answers must be non-empty, and the category must not
     * be empty or the prompt entry. Answer lengths and the difficulty are not checked here.
     */
    private boolean validateInputs(String question, String correctAnswer, String wrongAnswer1, String wrongAnswer2, String wrongAnswer3, String category, int difficultyLevel) {
        if (question.isEmpty() || question.length() < 10) {
            // Question is missing or too short
            MessageUtils.showMessage(getActivity(), getString(R.string.question_something_wrong), R.color.red, 0);
            return false;
        }
        if (correctAnswer.isEmpty() ||
                wrongAnswer1.isEmpty() ||
                wrongAnswer2.isEmpty() ||
                wrongAnswer3.isEmpty()) {
            // Some answers are missing
            MessageUtils.showMessage(getActivity(), getString(R.string.some_answers_are_missing), R.color.red, 0);
            return false;
        }

        // The prompt string is the same one inserted at index 0 of categoryValues, so leaving the
        // spinner on the prompt is caught here.
        if (category.isEmpty() || category.equals(getActivity().getResources().getString(R.string.Select_category))) {
            // Please select a category
            MessageUtils.showMessage(getActivity(), getString(R.string.please_select_category), R.color.red, 0);
            return false;
        }

        return true; // All validations passed
    }

    /**
     * The analytics instance is taken here so onResume can log the screen view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Preferences are created here because onCreateView and the search code read "lang" and
     * country values from them, and onCreate runs before onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceHelper(getActivity());
    }

    /**
     * Inflates the layout and wires each widget. The order matters for the search view: it is
     * looked up and setupSearch runs last, inside a try, so if styling fails the search listeners
     * are never installed and the failure is only recorded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Let the window resize to make room for the soft keyboard
        getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = inflater.inflate(R.layout.fragment_add_questions, container, false);
        questionCounter = (TextView) view.findViewById(R.id.questionTextCounter);
        correctAnswerCounter = (TextView) view.findViewById(R.id.correctAnswerCounter);
        wrongAnswer1Counter = (TextView) view.findViewById(R.id.wrong1AnswerCounter);
        wrongAnswer2Counter = (TextView) view.findViewById(R.id.wrong2AnswerCounter);
        wrongAnswer3Counter = (TextView) view.findViewById(R.id.wrong3AnswerCounter);
        questionText = (EditText) view.findViewById(R.id.questionText);
        questionText.addTextChangedListener(questionWatcher);
        correctAnswerText = (EditText) view.findViewById(R.id.correctAnswer);
        correctAnswerText.addTextChangedListener(correctAnswerWatcher);
        wrongAnswer1Text = (EditText) view.findViewById(R.id.wrongAnswer1);
        wrongAnswer1Text.addTextChangedListener(wrongAnswer1Watcher);
        wrongAnswer2Text = (EditText) view.findViewById(R.id.wrongAnswer2);
        wrongAnswer2Text.addTextChangedListener(wrongAnswer2Watcher);
        wrongAnswer3Text = (EditText) view.findViewById(R.id.wrongAnswer3);
        wrongAnswer3Text.addTextChangedListener(wrongAnswer3Watcher);

        // The done or next key on the last answer field closes the keyboard and moves focus to the
        // category spinner.
        wrongAnswer3Text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    wrongAnswer3Text.clearFocus();
                    categorySpinner.requestFocus();
                }
                // Returning true consumes every editor action on this field, not only the next
                // action.
                return true;
            }
        });

        // Retrieve the SeekBar and TextView from the layout
        difficultySeekBar = (SeekBar) view.findViewById(R.id.difficultyLevel);
        currentDifficultyText = (TextView) view.findViewById(R.id.currentDifficulty);

        // Set the OnSeekBarChangeListener for the SeekBar
        difficultySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Shows progress plus one, matching the difficulty level submitted, so progress 2
            // shows "3".
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the TextView with the current progress value plus 1
                currentDifficultyText.setText((progress + 1) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });

        // Retrieve the FrameLayout from the layout
        submitButton = (FrameLayout) view.findViewById(R.id.submitQuestion);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion();

            }
        });


        // Retrieve the Spinner from the layout
        categorySpinner = (Spinner) view.findViewById(R.id.selectCategory);

        // Display list is the categories_display array with the prompt added at the front and the
        // "other" label at the end.
        ArrayList<String> spinnerItems = new ArrayList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.categories_display)));

        spinnerItems.add(0, getResources().getString(R.string.Select_category));
        spinnerItems.add(getResources().getString(R.string.other_display));

        // Category values submitted with the question, parallel to the spinner items
        categoryValues = new ArrayList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.categories)));
        // Built the same way from the categories array, so both lists line up only if the two
        // resource arrays have the same length and order.
        categoryValues.add(0, getResources().getString(R.string.Select_category));
        categoryValues.add(getResources().getString(R.string.other));

        // Create an ArrayAdapter using the ArrayList
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.category_spinner_item, spinnerItems);

        // Set the adapter to the spinner
        categorySpinner.setAdapter(adapter);
        // Picking any real category (position above 0) focuses and expands the Wikipedia search
        // view, nudging the user to link an article.
        categorySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Country group
        audienceText = (TextView) view.findViewById(R.id.audianceText);
        audienceRadioGroup = (RadioGroup) view.findViewById(R.id.audianceRadioGroup);
        countryRadioButton = (RadioButton) view.findViewById(R.id.countryRadioButton);

        // The audience choice is hidden for these language codes, or when no country code is
        // stored. For these languages submitQuestion also never reads the radio group.
        if (prefs.getString("lang").equals("he") ||
                prefs.getString("lang").equals("it") ||
                prefs.getString("lang").equals("hi") ||
                prefs.getString("lang").equals("ko") ||
                prefs.getString("lang").equals("ja") ||
                prefs.getString("lang").equals("sv") ||
                prefs.getString("country_code").isEmpty()) {
            audienceRadioGroup.setVisibility(android.view.View.GONE);
            audienceText.setVisibility(android.view.View.GONE);
        } else {
            try {
                // Builds the country name in the user's language: with lang "fr" and country_code
                // "DE", getDisplayCountry gives "Allemagne".
                String displayValue = "";
                try {
                    if (!prefs.getString("country_code").isEmpty()) {
                        Locale locale = new Locale(prefs.getString("lang"), prefs.getString("user_country"));
                        // Locale.Builder throws on a malformed region code. The inner catch
                        // records it and leaves displayValue empty, so the raw user_country value
                        // is shown instead.
                        Locale locale2 = new Locale.Builder().setRegion(prefs.getString("country_code")).build();
                        displayValue = locale2.getDisplayCountry(locale);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                if (displayValue != null && !displayValue.isEmpty()) {
                    countryRadioButton.setText(String.format(getString(R.string.add_question_country_only), displayValue));
                } else {
                    countryRadioButton.setText(String.format(getString(R.string.add_question_country_only), prefs.getString("user_country")));
                }
            } catch (Exception ex) {
                // If building the label fails anyway, the audience option is hidden, so the
                // question falls back to target "all".
                FirebaseCrashlytics.getInstance().recordException(ex);
                audienceRadioGroup.setVisibility(android.view.View.GONE);
                audienceText.setVisibility(android.view.View.GONE);
            }
        }

        // search group
        wikipediaGroup = (Group) view.findViewById(R.id.wikipediaSelectionGroup);
        wikiInfoIcon = (ImageView) view.findViewById(R.id.wikiSelectionInfo);

        articleImage = (ImageView) view.findViewById(R.id.articleImage);
        deleteWikiButton = (ImageButton) view.findViewById(R.id.deleteWikiSelection);
        deleteWikiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the chosen article and shows the search field again.
                selectedWikiTitle = "";
                selectedWikiId = -1;
                searchView.setVisibility(android.view.View.VISIBLE);
                wikipediaGroup.setVisibility(android.view.View.INVISIBLE);
            }
        });

        articleTitleText = (TextView) view.findViewById(R.id.articleTitle);
        articleBodyText = (TextView) view.findViewById(R.id.articleText);

        // The search view's inner text field is styled with the form's text colour, an asset font
        // and a pixel size from resources.
        try {
            // Style the text field of the Wikipedia SearchView
            searchView = (SearchView) view.findViewById(R.id.wikiSearchView);
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setHintTextColor(getResources().getColor(R.color.add_question_text));
            searchEditText.setTextColor(getResources().getColor(R.color.add_question_text));
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SourceSansPro-Semibold.ttf");
            searchEditText.setTypeface(tf);
            searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.add_question_wikipedia_text_size));

            // setupSearch runs only after searchView is assigned, which it needs for its adapter
            // and listeners.
            setupSearch();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return view;
    }

    /**
     * Logs a screen view each time the fragment resumes, as long as onAttach has set up analytics.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Add Questions Fragment");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    /**
     * Takes no arguments and sets no state; the fragment reads everything from preferences and
     * resources.
     */
    public static AddQuestionFragment newInstance() {
        return new AddQuestionFragment();
    }

    /**
     * Only calls through to the superclass; no search request or service start is cancelled here.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
