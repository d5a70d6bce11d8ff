package se.fenvifen.opera4everyone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import se.fenvifen.opera4everyone.utils.L;

/**
 * {@link LauncherActivity} is used to select if the application is started in AR or opera mode.
 */
public class LauncherActivity extends AppCompatActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    @Override protected void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
    }

    /** Invoked when the AR button is clicked. */
    public void onArClicked(View view) { startActivity(UnityPlayerActivity.class); }

    /** Invoked when the Opera button is clicked. */
    public void onOperaClicked(View view) { startActivity(MainActivity.class); }

    /**
     * Starts the chosen activity with an explicit intent. This activity is not finished, so it
     * stays on the back stack.
     */
    private <T extends Activity> void startActivity(Class<T> activityClass) {
        final Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }
}
