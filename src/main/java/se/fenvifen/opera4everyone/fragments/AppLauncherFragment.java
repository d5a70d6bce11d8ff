/*
 * Fragment that only displays a fixed layout and holds no state or listeners.
 */
package se.fenvifen.opera4everyone.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.fenvifen.opera4everyone.R;

public class AppLauncherFragment extends Fragment {


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The container is still passed so that layout parameters resolve.
        return inflater.inflate(R.layout.fragment_app_launcher, container, false);
    }


}
