/*
 * Hosts two tabs, add question and review question, by swapping the matching child fragment into a
 * single container. tabIndex records which tab is showing. Each button acts only when the other
 * tab is active: it replaces the child, recolours both buttons and flips the index. On resume it
 * checks connectivity and, when offline, shows a snackbar with a retry action that stays until
 * dismissed. onStop dismisses that snackbar.
 */
package app.quiz.question;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.utils.Utils;

public class QuestionsTabFragment extends Fragment {

    AddQuestionFragment addQuestionFragment;
    ReviewQuestionFragment reviewQuestionFragment;
    ApplicationData appData;
    Button reviewButton;
    Button addButton;
    /**
     * 0 while the add tab shows and 1 while the review tab shows; it starts at 0 to match the add
     * fragment placed in onCreateView.
     */
    int tabIndex = 0;
    private Boolean offlineShown = false;
    private Boolean wasOffline = offlineShown;
    Snackbar snackbar;
    private FirebaseAnalytics analytics;

    public QuestionsTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the application object is an ApplicationData; any other class makes this cast
        // throw.
        appData = (ApplicationData)getActivity().getApplication();
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_questions, container, false);

        reviewButton = (Button)view.findViewById(R.id.reviewQuestion);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the tab already showing are ignored, so its fragment is not rebuilt.
                if(tabIndex == 0) {
                    reviewQuestionFragment = ReviewQuestionFragment.newInstance();
                    getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, reviewQuestionFragment).commit();
                    // The inactive tab gets the light purple text and the active tab gets white.
                    addButton.setTextColor(Color.parseColor("#c8aeff"));
                    reviewButton.setTextColor(getActivity().getResources().getColor(R.color.white));
                    tabIndex = 1;
                }
            }
        });

        addButton = (Button)view.findViewById(R.id.addQuestion);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabIndex == 1) {
                    addQuestionFragment = AddQuestionFragment.newInstance();
                    getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, addQuestionFragment).commit();
                    addButton.setTextColor(getActivity().getResources().getColor(R.color.white));
                    reviewButton.setTextColor(Color.parseColor("#c8aeff"));
                    tabIndex = 0;
                }
            }
        });

        addQuestionFragment = AddQuestionFragment.newInstance();
        // The add tab is shown first, matching tabIndex 0.
        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, addQuestionFragment).commit();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any exception while checking or showing is recorded rather than allowed to stop the
            // resume.
            if (getActivity() != null && !Utils.isNetworkAvailable(getActivity())) {
                showNoInternetSnackbar();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showNoInternetSnackbar() {
        // Anchored to the activity's content view, so it appears regardless of this fragment's
        // layout; LENGTH_INDEFINITE keeps it up until its action is tapped or it is dismissed.
        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.no_internet_connection, BaseTransientBottomBar.LENGTH_INDEFINITE);
        View snackbarview = snackbar.getView();
        snackbarview.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_purple));
        snackbar.setActionTextColor(getActivity().getResources().getColor(R.color.white));

        // Retry builds and shows a fresh snackbar while still offline and does nothing once
        // online. The field always holds the newest snackbar, which is the one onStop dismisses.
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utils.isNetworkAvailable(getActivity())) {
                    showNoInternetSnackbar();
                }
            }
        }).show();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Only the most recently shown snackbar is held, so only that one is dismissed here.
            if(snackbar != null) {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static QuestionsTabFragment newInstance() {
        QuestionsTabFragment fragment = new QuestionsTabFragment();
        return fragment;
    }

}
