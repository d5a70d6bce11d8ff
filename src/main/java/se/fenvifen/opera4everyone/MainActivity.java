package se.fenvifen.opera4everyone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import se.fenvifen.opera4everyone.fragments.AppLauncherFragment;
import se.fenvifen.opera4everyone.fragments.AppUsageDialogFragment;
import se.fenvifen.opera4everyone.fragments.OperaInfoDialogFragment;
import se.fenvifen.opera4everyone.fragments.OperaPlayFragment;
import se.fenvifen.opera4everyone.fragments.OperasListFragment;
import se.fenvifen.opera4everyone.fragments.PermissionsFragment;
import se.fenvifen.opera4everyone.opera.OperaPlayListItem;
import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.Preferences;

/**
 * Application Main Activity.
 * The only one.
 * Hosts all the fragments.
 */
public class MainActivity extends AppCompatActivity implements
  ServiceConnection,
  OperaPlayFragment.ForegroundServiceAdapter,
  DataModel.PlayListListener,
  Controller.PlayListFailureListener,
  Controller.PlayListSelectionHandler,
  Controller.ShowUsageHandler,
  Controller.ShowOperaInfoHandler {

  private static final String TAG = MainActivity.class.getSimpleName();

  /**
   * Only the entries not yet granted are requested, as filtered by getPermissionsRequired().
   */
  private static final String[] PERMISSIONS_REQUIRED = {
    android.Manifest.permission.ACCESS_WIFI_STATE,
    android.Manifest.permission.ACCESS_WIFI_STATE,
    android.Manifest.permission.CHANGE_WIFI_STATE,
    android.Manifest.permission.INTERNET,
    android.Manifest.permission.BLUETOOTH
  };

  private Controller controller;
  private DataModel dataModel;
  private ForegroundService foregroundService;
  private boolean isBindingForegroundService;
  private Fragment activeFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    L.d(TAG, "onCreate() enter");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setDefaults();
    controller = Controller.getInstance(this);
    dataModel = controller.getDataModel();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    L.d(TAG, "onCreate() exit");
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    L.d(TAG, "onRestoreInstanceState() enter");
    super.onRestoreInstanceState(savedInstanceState);
    L.d(TAG, "onRestoreInstanceState() exit");
  }

  @Override
  protected void onStart() {
    L.d(TAG, "onStart() enter");
    super.onStart();
    // initialize() below picks the fragment from the current loading state, so a load that ends
    // before the listener is added still shows the right screen.
    controller.getPlayList();
    dataModel.addPlayListListener(this);
    controller.addPlayListFailureListener(this);
    controller.setPlayListSelectionHandler(this);
    controller.setShowUsageHandler(this);
    controller.setShowOperaInfoHandler(this);
    // If the service is not bound yet, this only starts binding, and onServiceConnected() finishes
    // the setup.
    initialize();
    L.d(TAG, "onStart() exit");
  }

  @Override
  protected void onStop() {
    L.d(TAG, "onStop() enter");
    // Unregisters everything onStart() registered, so no play list or controller callback reaches
    // a stopped activity.
    controller.removeShowOperaInfoHandler();
    controller.removeShowUsageHandler();
    controller.removePlayListSelectionHandler();
    controller.removePlayListFailureListener(this);
    dataModel.removePlayListListener(this);
    super.onStop();
    L.d(TAG, "onStop() exit");
  }

  @Override
  protected void onDestroy() {
    L.d(TAG, "onDestroy() enter");
    // An unbound service counts as not running here, so the play list is cleared in that case too.
    if (!isForegroundServiceRunning()) {
      /*
        If the ForegroundService is not started then clear the play list
        as the user has just closed the application.
      */
      dataModel.clearPlayList();
      L.d(TAG, "onDestroy(): play list cleared");
    }
    // Binding used the application context, so unbinding must use the same context.
    controller.getApplicationContext().unbindService(this);
    super.onDestroy();
    L.d(TAG, "onDestroy() exit");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    L.d(TAG, "onSaveInstanceState() enter");
    super.onSaveInstanceState(outState);
    L.d(TAG, "onSaveInstanceState() exit");
  }

  /**
   * Called when a connection to the Service has been established,
   * with the {@link android.os.IBinder} of the communication channel
   * to the Service.
   *
   * @param name The concrete component name of the service that has
   *             been connected.
   *
   * @param service The IBinder of the Service's communication channel,
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Cleared before initialize() so it goes on to choose a fragment instead of skipping.
    isBindingForegroundService = false;
    this.foregroundService = ((ForegroundService.LocalBinder)service).getService();
    L.d(TAG, "onServiceConnected(" + name + ")");
    /*
     * The application enters here under normal circumstances
     * right after binding the ForegroundService.
     * At this time all the resources (including permissions)
     * must be initialized, therefore this call must do the job.
     */
    initialize();
  }

  /**
   * Called when a connection to the Service has been lost.
   * This typically happens when the process hosting the service has crashed or been killed.
   *
   * @param name The concrete component name of the service whose connection has been lost.
   */
  @Override
  public void onServiceDisconnected(ComponentName name) {
    isBindingForegroundService = false;
    // With no service, the next initialize() binds again.
    this.foregroundService = null; // invalidate ForegroundService
    L.d(TAG, "onServiceDisconnected(" + name + ")");
  }

  @Override
  public ForegroundService getForegroundService() {
    return foregroundService;
  }

  @Override
  public void onBackPressed() {
    // Back from the play screen returns to the list only when nothing is downloading and the
    // service is not started; otherwise the press is consumed and the screen stays.
    if (activeFragment instanceof OperaPlayFragment) {
      if (!shouldShowPlayFragment()) {
        setFragment(new OperasListFragment());
      }
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    @NonNull int[] grantResults) {
    // Only the permissions request is handled here; any other code goes to the superclass.
    if (requestCode == PermissionsFragment.PERMISSIONS_REQUEST) {
      // An interrupted request gives empty arrays: nothing is granted and the current fragment
      // stays.
      if (grantResults.length == 0) {
        return;
      }
      for (int i = 0; i < permissions.length; i++) {
        // Stops at the first denied permission and stays on the current fragment.
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          L.e(TAG, "onRequestPermissionsResult(): " + permissions[i] + " is rejected by a user");
          Toast.makeText(this, permissions[i] + " must be granted!", Toast.LENGTH_SHORT).show();
          return;
        }
      }
      controller.onAllPermissionsGranted();
      setDefaultFragment();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onPlayListLoaded() {
    setDefaultFragment();
  }

  @Override
  public void onPlayListLoadFailure(Throwable t) {
    setDefaultFragment();
    Toast.makeText(this, t.getMessage(), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onPlayListLoadFailure(String url, int httpStatusCode) {
    setDefaultFragment();
    Toast.makeText(this, String.format("%s HTTP %d", url, httpStatusCode),
      Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onPlayListItemSelected() {
    setFragment(new OperaPlayFragment());
  }

  @Override
  public void onShowUsage() {
    AppUsageDialogFragment.show(this);
  }

  @Override
  public void onShowOperaInfo() {
    OperaInfoDialogFragment.show(this);
  }

  /**
   * Binds the ForegroundService; fragments are initialized once it is connected.
   */
  private void bindForegroundService() {
    // initialize() checks this flag first, so reaching here while binding means a second caller
    // skipped that check.
    if (isBindingForegroundService) {
      // This situation should not appear naturally, give a hint to developers
      throw new IllegalStateException("already binding");
    }
    isBindingForegroundService = true;
    final Context context = controller.getApplicationContext();
    final Intent intent = new Intent(context, ForegroundService.class);
    // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onDestroy() unbinds
    // it.
    context.bindService(intent, this, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
  }

  /**
   * NEW_TASK lets a non-activity context start this; SINGLE_TOP reuses an instance already on top
   * of the task.
   */
  public static void start(Context context) {
    final Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_LAUNCHER)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);
  }

  /**
   * Runs from onStart() and onServiceConnected(). While binding it waits, if unbound it starts
   * binding, and only with a bound service does it choose the starting fragment.
   */
  private void initialize() {
    if (isBindingForegroundService) {
      L.d(TAG, "initialize() - skipped, ForegroundService is not bound yet");
      return;
    }
    if (foregroundService == null) {
      L.d(TAG, "initialize() - start ForegroundService binding and exit");
      bindForegroundService();
      return;
    }
    L.d(TAG, "initialize() enter");
    final Fragment startingFragment;
    if (controller.areAllPermissionsGranted()) {
      startingFragment = getDefaultFragment();
    } else {
      final String[] permissions = getPermissionsRequired();
      // An empty list means the system already granted everything, so the controller is told
      // directly and the permissions screen is skipped.
      if (permissions.length > 0) {
        startingFragment = PermissionsFragment.newInstance(permissions);
      } else {
        controller.onAllPermissionsGranted();
        startingFragment = getDefaultFragment();
      }
    }
    setFragment(startingFragment);
    L.d(TAG, "initialize() exit");
  }

  /**
   * Priority order: a loading play list shows the launcher, then a selected item shows the play
   * screen, otherwise the list.
   */
  private Fragment getDefaultFragment() {
    if (controller.isPlayListLoading()) {
      return new AppLauncherFragment();
    } else if (dataModel.getSelectedPlayListItem() != null) {
      return new OperaPlayFragment();
    } else {
      return new OperasListFragment();
    }
  }

  private boolean shouldShowPlayFragment() {
    final OperaPlayListItem item = dataModel.getSelectedPlayListItem();
    final boolean isDownloading =
      item != null && controller.getDownloadManager().isDownloading(item.zipUrl());
    // Either an ongoing download of the selected item or a started service keeps the play screen
    // on back press.
    return isDownloading || isForegroundServiceRunning();
  }

  private void setFragment(final Fragment fragment) {
    // Recorded before the commit because onBackPressed() decides by this field.
    activeFragment = fragment;
    getSupportFragmentManager()
      .beginTransaction()
      .replace(R.id.fragment_container, fragment)
      .commit();
    L.d(TAG, "setFragment(" + fragment.getClass().getSimpleName() + ")");
  }

  private void setDefaultFragment() {
    setFragment(getDefaultFragment());
  }

  private String[] getPermissionsRequired() {
    List<String> permissions = new ArrayList<>();
    for (String permission : PERMISSIONS_REQUIRED) {
      if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
        L.d(TAG, "getPermissionsRequired(): \"" + permission + "\" permission is Ok");
      } else {
        permissions.add(permission);
      }
    }
    // Returns an empty array when every permission is granted.
    return permissions.toArray(new String[permissions.size()]);
  }

  /**
   * Sets default operas language name, SSID, play list URL and Axity server unless these values
   * were set.
   */
  private void setDefaults() {
    // Only null or empty values are replaced, so values the user set are kept.
    if (TextUtils.isEmpty(Preferences.getOperaLangName(this))) {
      Preferences.setOperaLangName(this, getString(R.string.default_opera_lang_name));
    }
    if (TextUtils.isEmpty(Preferences.getSSID(this))) {
      Preferences.setSSID(this, getString(R.string.default_ssid));
    }
    if (TextUtils.isEmpty(Preferences.getOperaPlayListUrl(this))) {
      Preferences.setOperaPlayListUrl(this, getString(R.string.default_opera_play_list_url));
    }
    if (TextUtils.isEmpty(Preferences.getAxityServer(this))) {
      Preferences.setAxityServer(this, getString(R.string.default_axity_server));
    }
  }

  private boolean isForegroundServiceRunning() {
    // An unbound service counts as not running.
    return foregroundService == null ? false : foregroundService.isStarted();
  }

  /**
   * Disable accessibility
   */
  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    // does nothing
    return true;
  }
}
