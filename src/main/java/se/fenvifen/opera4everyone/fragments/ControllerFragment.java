/*
 * Base fragment that looks up the Controller on attach and caches its DataModel. Subclasses then
 * have both ready from onCreateView onward.
 */
package se.fenvifen.opera4everyone.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import se.fenvifen.opera4everyone.Controller;
import se.fenvifen.opera4everyone.DataModel;

public class ControllerFragment extends Fragment {

    protected Controller controller;
    protected DataModel dataModel;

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
        // Both onAttach overloads may run for one attach. The null check fetches the controller
        // and data model only once, and the two fields are always assigned together.
        if (controller == null) {
            controller = Controller.getInstance(activity);
            dataModel = controller.getDataModel();
        }
    }
}
