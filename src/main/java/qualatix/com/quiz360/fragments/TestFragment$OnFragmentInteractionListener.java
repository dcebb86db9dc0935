/*
 * Declares one method for receiving a Uri from its caller.
 */
package qualatix.com.quiz360.fragments;

import android.net.Uri;

public interface TestFragment$OnFragmentInteractionListener {
    public void onFragmentInteraction(Uri uri);
}
