/*
 * Screen that asks the system for the permissions handed to newInstance. The array travels in the
 * fragment arguments under ARG, and each onStart requests it again unless the controller reports
 * every permission granted. The result goes to the host activity with request code
 * PERMISSIONS_REQUEST (0).
 */
package se.fenvifen.opera4everyone.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.fenvifen.opera4everyone.R;
import se.fenvifen.opera4everyone.utils.L;

public class PermissionsFragment extends ControllerFragment {
    // Constant definitions
    private static final String TAG = PermissionsFragment.class.getSimpleName();
    private static final String ARG = "permissions";

    public static final int PERMISSIONS_REQUEST = 0;

    /**
     * The arguments survive fragment recreation, so onStart can always read the array back.
     */
    public static Fragment newInstance(String[] permissions) {
        Fragment f = new PermissionsFragment();
        Bundle b = new Bundle();
        b.putStringArray(ARG, permissions);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permissions_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        L.d(TAG, "onStart()");
        // Request permissions unless all of them have already been granted
        if (!controller.areAllPermissionsGranted()) {
            // Requested through the activity, so the activity, not this fragment, receives the
            // result callback.
            ActivityCompat.requestPermissions(getActivity(), getArguments().getStringArray(ARG), PERMISSIONS_REQUEST);
        }
    }
}
