/*
 * Collects the details of a new challenge in a form: title, category, subcategory, whether to show
 * the user's name, and audience. The form is prefilled from the values passed to newInstance.
 * onCreate reads those arguments and the preferences. onCreateView finds the views, fills the
 * category spinner with a placeholder at position 0 followed by the resource categories, and
 * reselects the prefilled category. The getters read the form's current state, and validateInput
 * checks title, category and subcategory in that order. The audience choice is shown or hidden,
 * and honoured or not, according to the language and country codes stored in preferences.
 */
package app.quiz.question;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.game.PreferenceHelper;
import app.game.MessageUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import qualatix.com.quiz360.R;

public class AddChallengeDetailsFragment extends Fragment {

    /**
     * Prefill values read from the arguments; validateInput also overwrites category with the
     * spinner's current value.
     */
    String name;
    String category;
    String subCategory;
    boolean shouldShowName;

    EditText titleInput;
    EditText subcategoryInput;
    CheckBox showNameCheckBox;
    Spinner categorySpinner;
    /**
     * Parallel to categoryDisplayNames, so the same index gives the stored value and the label
     * shown; index 0 holds the placeholder in both lists.
     */
    List<String> categoryValues;

    ArrayAdapter<String> categoryAdapter;
    TextView audienceText;
    RadioGroup audienceRadioGroup;
    RadioButton countryRadioButton;
    ArrayList<String> categoryDisplayNames;
    PreferenceHelper prefs;

    public AddChallengeDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * name and subCategory must not be null, because onCreateView calls isEmpty on them; pass ""
     * to leave a field blank. category may be null.
     */
    public static AddChallengeDetailsFragment newInstance(String name, String category, String subCategory, boolean shouldShowName) {
        AddChallengeDetailsFragment fragment = new AddChallengeDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("category", category);
        bundle.putString("subCategory", subCategory);
        bundle.putBoolean("shouldShowName", shouldShowName);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The placeholder is inserted at index 0 in both lists, so a spinner position indexes
     * categoryValues directly. With three resource categories the spinner has four rows, and
     * position 2 maps to the second resource value.
     */
    private void setupCategorySpinner() {
        // Get the string array
        String[] categoryListDisplay = getResources().getStringArray(R.array.challenge_categories_display);
        String[] categoryListValues = getResources().getStringArray(R.array.challenge_categories);
        categoryDisplayNames = new ArrayList<>(Arrays.asList(categoryListDisplay));
        categoryValues = new ArrayList<>(Arrays.asList(categoryListValues));

        // Add a placeholder item at the beginning
        categoryDisplayNames.add(0, getResources().getString(R.string.Select_category));
        // The placeholder is also added to the value list to keep the indices aligned;
        // validateInput recognises it by comparing against this same string.
        categoryValues.add(0, getResources().getString(R.string.Select_category));

        // Set up the adapter
         categoryAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.category_spinner_item, categoryDisplayNames);

        categorySpinner.setAdapter(categoryAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because updateAudienceVisibility, called from onCreateView, and getAudience
        // both read the language and country from it.
        prefs = new PreferenceHelper(getActivity());
        if (getArguments() != null) {
            name = getArguments().getString("name");
            category = getArguments().getString("category");
            subCategory = getArguments().getString("subCategory");
            shouldShowName = getArguments().getBoolean("shouldShowName", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_challenge_details, container, false);

        titleInput = view.findViewById(R.id.challengeTitle);
        // Trims the title when the field loses focus, so the user also sees the spaces removed,
        // not only getChallengeTitle.
        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if(titleInput.getText() != null) {
                        titleInput.setText(titleInput.getText().toString().trim());
                    }
                }
            }
        });

        // Only a non-empty prefill replaces the field's text.
        if(!name.isEmpty()) {
            titleInput.setText(name);
        }

        subcategoryInput = view.findViewById(R.id.challengeSubcategory);
        if(!subCategory.isEmpty()) {
            subcategoryInput.setText(subCategory);
        }

        categorySpinner = view.findViewById(R.id.selectCategory);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder; choosing a real category moves the cursor on to
                // the subcategory field.
                if(position != 0) {
                    subcategoryInput.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        showNameCheckBox = view.findViewById(R.id.showMyNameCB);
        showNameCheckBox.setChecked(shouldShowName);

        audienceText = view.findViewById(R.id.audianceText);
        audienceRadioGroup = view.findViewById(R.id.audianceRadioGroup);
        countryRadioButton = view.findViewById(R.id.countryRadioButton);

        // Needs the audience views found just above and prefs from onCreate.
        updateAudienceVisibility();

        // Must run before the reselection below, because categoryValues is only built here.
        setupCategorySpinner();

        if (category != null) {
            int categoryIndex = categoryValues.indexOf(category);
            // indexOf returns -1 for an unknown value and 0 for the placeholder, and both leave
            // the spinner on the placeholder. A category equal to the third resource value gives
            // index 3, one higher than its resource position because of the placeholder.
            if (categoryIndex > 0) {
                categorySpinner.setSelection(categoryIndex);
            }
        }

        return view;
    }

    private void updateAudienceVisibility() {
        // The audience choice is hidden for the listed languages and whenever no country code is
        // stored.
        if(prefs.getString("lang").equals("he") || prefs.getString("lang").equals("it")
        || prefs.getString("lang").equals("hi") || prefs.getString("lang").equals("ko") || prefs.getString("lang").equals("ja") || prefs.getString("lang").equals("sv") || prefs.getString("country_code").isEmpty()) {
            audienceRadioGroup.setVisibility(View.GONE);
            audienceText.setVisibility(View.GONE);
        } else {
            try {
                String user_country = "";

                try {
                    if (!prefs.getString("country_code").isEmpty()) {

                        // The country is named in the stored language: for example, region "FR"
                        // shown in an English locale gives "France". Locale.Builder.setRegion
                        // throws on a malformed code; that is recorded and user_country stays
                        // empty.
                        Locale locale = new Locale(prefs.getString("lang"), prefs.getString("user_country"));

                        Locale locale2 = new Locale.Builder()
                                .setRegion(prefs.getString("country_code"))
                                .build();

                        user_country = locale2.getDisplayCountry(locale);
                    }
                } catch (Exception error) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                // Falls back to the raw stored user_country text when no display name was
                // produced.
                if(user_country != null && !user_country.isEmpty()) {
                    countryRadioButton.setText(String.format(getString(R.string.add_question_country_only), user_country));
                } else {
                    countryRadioButton.setText(String.format(getString(R.string.add_question_country_only), prefs.getString("user_country")));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                audienceRadioGroup.setVisibility(View.GONE);
                audienceText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the trimmed title, or "" when the text cannot be read; the failure is recorded.
     */
    public String getChallengeTitle() {
        String titleString = "";
        try {
            if(titleInput.getText() != null) {
                titleString = titleInput.getText().toString().trim();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return titleString;
    }

    public String getSelectedCategory() {
        // Returns the placeholder string while nothing is chosen.
        return categoryValues.get(categorySpinner.getSelectedItemPosition());
    }

    public String getSubcategory() {
        // Not trimmed, unlike the title, so spaces count toward the length test in validateInput.
        return subcategoryInput.getText().toString();
    }

    public boolean isShowNameChecked() {
        return showNameCheckBox.isChecked();
    }

    /**
     * Returns the stored country code only when the language is in this list and the country
     * option is checked; otherwise returns "all". A language outside this list also gives "all",
     * even if the country option is visible and checked.
     */
    public String getAudience() {
        String audience;

        // Only these languages may limit the audience to the user's country
        if(prefs.getString("lang").equals("en") || prefs.getString("lang").equals("es") || prefs.getString("lang").equals("nl") || prefs.getString("lang").equals("pt")
                || prefs.getString("lang").equals("fr") || prefs.getString("lang").equals("ru")) {
            if (audienceRadioGroup.getCheckedRadioButtonId() == R.id.countryRadioButton) {
                audience = prefs.getString("country_code");
            } else {
                audience = "all";
            }
        } else {
            audience = "all";
        }

        return audience;
    }

    /**
     * Shows a red message for the first failing check and returns false. The title needs at least
     * three characters after trimming: "ab" fails and "abc" passes. As a side effect, the selected
     * value is stored in the category field.
     */
    public boolean validateInput() {
        if(getChallengeTitle().length() <= 2) {
            MessageUtils.showMessage(getActivity(), getString(R.string.challenge_validation_name_min_chars_message), R.color.red, 0);
            return false;
        } else {
            category = categoryValues.get(categorySpinner.getSelectedItemPosition());

            // The placeholder comparison rejects an untouched spinner; the empty check covers an
            // empty resource value.
            if(category.isEmpty() || category.equals(getActivity().getResources().getString(R.string.Select_category))) {
                MessageUtils.showMessage(getActivity(), getActivity().getResources().getString(R.string.Select_category), R.color.red, 0);
                return false;
            } else if(getSubcategory().length() <= 2) {
                MessageUtils.showMessage(getActivity(), getString(R.string.challenge_validation_sub_category_message), R.color.red, 0);
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("quiz360log", " AddChallengeDetailsFragment onDestroyView");
    }
}
