/*
 * Base dialog that gets a Controller from Controller.getInstance when attached. Subclasses can
 * then use the protected controller field from onCreateView onward.
 */
package se.fenvifen.opera4everyone.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import se.fenvifen.opera4everyone.Controller;

public class ControllerDialogFragment extends DialogFragment {

    protected Controller controller;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupController(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setupController(activity);
    }

    private void setupController(Activity activity) {
        // Both onAttach overloads call this and may both run for one attach. The null check keeps
        // the first lookup and skips the rest.
        if (controller == null) {
            controller = Controller.getInstance(activity);
        }
    }
}
