/*
 * Callback contract whose single method receives a Uri from its caller.
 */
package qualatix.com.quiz360.fragments;

import android.net.Uri;

public interface BaseQuestionFragment$OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
}
