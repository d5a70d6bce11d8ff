package se.fenvifen.opera4everyone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player activity, which runs the AR mode. The engine is a host
 * program that is not part of this project; this activity only lets LauncherActivity's AR button
 * open a screen.
 */
public class UnityPlayerActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView view = new TextView(this);
        view.setText("AR mode: the Unity player runs here");
        setContentView(view);
    }
}
