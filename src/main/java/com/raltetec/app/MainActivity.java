/*
 * Runs the app's main screen. onCreate builds the toolbar device list from
 * CognitoProvider.myDevices, picks the current gateway thing and UD slot, and shows that slot's
 * cached shadow in a fragment. Edits from the hosted fragments arrive through the
 * OnFragmentInteractionListener methods. These store the pending temperature, schedule, calendar
 * or preset data in fields and post a Runnable on myHandler, which rebuilds a JSON payload from
 * the cached shadow and sends it with CognitoProvider.updateShadow. Refreshes run every 10 minutes
 * from a Timer and on demand, and MQTT notifications or a 20 s fallback fetch feed new shadow data
 * back into the fragments. All of these paths share the current-slot fields and shadowMessage.
 */
package com.raltetec.app;

import androidx.appcompat.app.AppCompatActivity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.raltetec.BuildConfig;
import com.raltetec.R;
import com.raltetec.config.IIotMessageParser;
import com.raltetec.config.RaltetecCalendarOverviewFragment;
import com.raltetec.config.RaltetecCalendarSettingsFragment;
import com.raltetec.config.RaltetecFragment;
import com.raltetec.config.RaltetecScheduleFragment;
import com.raltetec.config.RaltetecSettingsFragment;
import com.raltetec.config.OnFragmentInteractionListener;
import com.raltetec.login.LoginActivity;
import com.raltetec.models.DeviceData;
import com.raltetec.models.RaltetecSchedule;
import com.raltetec.models.RaltetecTemperature;
import com.raltetec.models.Preset;
import com.raltetec.service.AwayLocationWorker;
import com.raltetec.service.ImmergasService;
import com.raltetec.service.RestartWorker;
import com.raltetec.util.CognitoProvider;
import com.raltetec.util.Constants;
import com.raltetec.utility.PermissionUtil;
import com.raltetec.utility.PreferenceHelper;
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar;
import com.alvolia.provisioning.ProvisioningActivity;
import com.alvolia.provisioning.ProvisioningActivityBase;
import com.alvolia.provisioning.model.ProvisioningMode;
import com.alvolia.shared.MainActivityBase;

import dagger.hilt.android.AndroidEntryPoint;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Main screen. The toolbar spinner lists named device slots (UD1..UD3 per gateway). The current
 * device's fragment lives in cont_raltetec, and the drawer holds account actions. Shadow reads and
 * writes run through runnables posted on the main looper.
 */
@AndroidEntryPoint(MainActivityBase.class)
public class MainActivity extends Hilt_MainActivity implements
                                                   OnFragmentInteractionListener,
                                                   EasyPermissions.PermissionCallbacks
{
    /**
     * Static, so each onCreate rebinds both handlers to the main looper, replacing those of an
     * earlier instance. myHandler queues the refresh, update and calendar runnables, and
     * refreshEnableHandler only the 10 s re-enable of the refresh controls.
     */
    public static Handler     myHandler;
    public static Handler     refreshEnableHandler;
    /**
     * Hilt fills these during super.onCreate, so they are only read after that call has run.
     */
    @Inject public ImmergasService     immergasService;
    @Inject public PreferenceHelper    preferenceHelper;
    @Inject public IIotMessageParser   iotMessageParser;
    /**
     * Hold the fragment instances last created by this activity. The notification callback and the
     * update runnables push fresh shadow data into whichever of them are non-null.
     */
    public         RaltetecFragment       raltetecFragment;
    public         RaltetecScheduleFragment scheduleFragment;
    public RaltetecCalendarSettingsFragment calendarSettingsFragment;
    public RaltetecCalendarOverviewFragment calendarOverviewFragment;
    private        ImageButton         refreshButton;
    /**
     * Calendar edits handed in by updateCalendar and read later by updateCalendarTask, which
     * passes them to getPayloadForPreset together with the index parsed from lastSelectedCalendar.
     */
    private        List<MultiRangeSeekBar.TimeRange> timeRanges;
    private        List<Float>         temperatures;
    private        Spinner             spinner;
    private        Timer               autoUpdateTimer;
    /**
     * Set by calendarConfigMode and parsed with Integer.parseInt in updateCalendarTask, so it must
     * hold a decimal integer string by the time that task runs.
     */
    private     String lastSelectedCalendar;
    /**
     * Identify the selected slot: display name, gateway thing id and slot key UD1, UD2 or UD3.
     * Every shadow cache lookup in this class uses the thing id and slot key pair.
     */
    private        String              currentName, currentThingName, currentThingRef;
    /**
     * DeviceData of the gateway that owns the current slot, used to map a display name back to its
     * UD key and, after a delete, to the name to drop.
     */
    private        DeviceData          currentShadowObject;
    /**
     * Kept apart from myHandler so removeCallbacks(timeoutRunnable) cancels the fallback fetch
     * without touching queued refresh or update tasks.
     */
    private final  Handler   timeoutHandler         = new Handler(Looper.getMainLooper());
    /**
     * Last shadow JSON read for the current slot. Several paths reread it from the cache right
     * before use and replace null with an empty string, while others return early on null.
     */
    private        String    shadowMessage;
    /**
     * Read by onCreateOptionsMenu. restartRefresh sets it for 10 s so both refresh controls are
     * greyed out and disabled.
     */
    boolean disableRefresh = false;
    /**
     * Pending values for the next outbound shadow write. Fragment callbacks set them, and the
     * update runnables parse them from the cached shadow only when they are still null.
     */
    private RaltetecTemperature updateRaltetecTemperature;
    private RaltetecSchedule    updateRaltetecSchedule;
    /**
     * Maps each display name to its gateway thing id. Names are keys, so two slots with the same
     * name share one entry and the last one put wins.
     */
    private Map<String, String> deviceNames = new HashMap<>();
    private DrawerLayout drawerLayout;
    private ProgressDialog progressDialog;
    /**
     * Keeps the gateway-offline alert from stacking. It is set once the alert is shown and cleared
     * by the alert's OK button.
     */
    private boolean alertDialogShown = false;

    /**
     * Delay in ms (5 000) used by restartUpdate and restartUpdateCalendar, and as the offline
     * retry delay of the calendar overview write.
     */
    private final int    TIME_TO_WAIT       = 1000 * 5;
    private final int    SHADOW_WAIT_LENGTH = 1000 * 20; // 20sec, the wait period for the gateway to respond
    /**
     * A single shared instance, so one removeCallbacks(timeoutRunnable) cancels every pending post
     * of it.
     */
    private final Runnable timeoutRunnable = new TimeoutRunnable();

    /**
     * Returns at once when the location permissions are already held. Otherwise it picks which
     * permissions to ask for by API level.
     */
    public void requestLocationPermissions(){
        if(PermissionUtil.INSTANCE.hasLocationPermissions(this)) return;

        // From Android Q (API 29), background location is a separate permission and must be
        // requested explicitly; from Android 11 (R) on its own, once fine and coarse are granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || PermissionUtil.INSTANCE.asksForegroundFirst(this)) {
            // The request code is matched in onPermissionsDenied to re-ask.
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale),
                    PermissionUtil.REQUEST_CODE_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 and later, only reached when asksForegroundFirst is false: background
            // location is requested on its own.
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale),
                    PermissionUtil.REQUEST_CODE_LOCATION_PERMISSION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            // Android 10 only: foreground and background location are requested together in one
            // prompt.
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale),
                    PermissionUtil.REQUEST_CODE_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }
    /**
     * Storage counterpart of requestLocationPermissions. It asks for read and write under one
     * request code, which onPermissionsGranted and onPermissionsDenied match on.
     */
    public void requestFilePermissions(){
        if(PermissionUtil.INSTANCE.hasStoragePermissions(this)) return;

        // When granted, onPermissionsGranted downloads the manual.
        EasyPermissions.requestPermissions(this, getString(R.string.file_permission_rationale),
                PermissionUtil.REQUEST_CODE_STORAGE_PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only the storage request has a follow-up. Location needs nothing once granted.
        if(requestCode == PermissionUtil.REQUEST_CODE_STORAGE_PERMISSION){
            immergasService.downloadManual(this);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // After a permanent denial the system prompt can no longer appear, so the app settings
        // screen is offered instead. Any exception from building or showing it is only logged.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            try{
                new AppSettingsDialog.Builder(this).build().show();
            } catch (Exception e){
                Timber.e(e);
            }
        } else {
            // A denial that is not permanent issues the same request again, so the user keeps
            // being prompted until they grant it or deny it permanently. Other request codes are
            // ignored.
            switch (requestCode){
                case PermissionUtil.REQUEST_CODE_LOCATION_PERMISSION:
                    requestLocationPermissions();
                    break;
                case PermissionUtil.REQUEST_CODE_STORAGE_PERMISSION:
                    requestFilePermissions();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the framework result so EasyPermissions can dispatch it to onPermissionsGranted
        // or onPermissionsDenied of this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Drawer menu handler. Every branch, including an unknown id, closes the drawer and reports
     * the item as handled.
     */
    private final NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener()
    {
        @SuppressWarnings("unchecked")
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem)
        {
            int id = menuItem.getItemId();
            if(id == R.id.nav_settings)
            {
               showSettingsDialog();
            }
            else if(id == R.id.nav_new_device)
            {
                showNewDeviceActivity();
            }
            else if(id == R.id.nav_document)
            {
                // With storage access the manual is fetched right away. Otherwise the download
                // starts from onPermissionsGranted once the user grants it.
                if(PermissionUtil.INSTANCE.hasStoragePermissions(MainActivity.this)){
                    immergasService.downloadManual(MainActivity.this);
                } else {
                    requestFilePermissions();
                }
            }
            else if(id == R.id.nav_share)
            {
                showShareDialog();
            }
            else if(id == R.id.nav_rate)
            {
                // Shows the rating dialog directly, without the install-day and launch-count
                // conditions checked in onCreate.
                AppRate.with(MainActivity.this)
                        .showRateDialog(MainActivity.this);
            }
            else if(id == R.id.nav_logout){
                logOutUser();
            }

            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Replaces the VM policy with an empty one that detects nothing. This also removes the
        // platform's default check on passing file URIs to other apps.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Both handlers must exist before anything posts to them. The timer at the end of onCreate
        // and restartRefresh post to myHandler.
        myHandler = new Handler(getMainLooper());
        refreshEnableHandler = new Handler(getMainLooper());
        // Stamps the background time now, so restartApp in the first onResume measures from this
        // launch and not from a value stored in an earlier session.
        preferenceHelper.set(PreferenceHelper.PREF_GO_TO_BACKGROUND_TIME, System.currentTimeMillis());

        refreshButton = toolbar.findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(v -> {
            restartRefresh();
        });

        ImageButton actionSettings = toolbar.findViewById(R.id.action_settings);
        actionSettings.setOnClickListener(view ->
        {
            drawerLayout.openDrawer(GravityCompat.START, true);
        });

        spinner = toolbar.findViewById(R.id.spinner_toolbar);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);
        // Header shows the stored username, or an empty text when none is stored, plus the app
        // name and the build's version name.
        TextView name = navigationView.getHeaderView(0).findViewById(R.id.text_profile_name);
        String user = preferenceHelper.get(PreferenceHelper.PREF_USERNAME, "");
        name.setText(user);
        TextView version = navigationView.getHeaderView(0).findViewById(R.id.text_app_version);
        version.setText(getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME);

        // Builds the spinner list. Disabled gateways are set aside for deletion. For every other
        // gateway the three slots UD1..UD3 are visited and each named one is listed. The first
        // named slot becomes current, and a later slot whose name equals the stored last device
        // takes over and moves to the front.
        final ArrayList<String> deviceList = new ArrayList<>();
        final ArrayList<DeviceData> disabledDevices = new ArrayList<>();
        for (DeviceData deviceData : CognitoProvider.myDevices)
        {
            if (deviceData.getAccountStatus() == DeviceData.AccountStatus.Disabled)
            {
                disabledDevices.add(deviceData);
            }
            else
            {
                for (int i = 1; i <= 3; i++)
                {
                    String deviceName = deviceData.getSpecificDeviceName(i);
                    String deviceKey  = deviceData.getThingId();
                    String udIndex    = "UD" + (i);
                    if (deviceName != null)
                    {
                        // Example with slots A, B, C and stored last device B: A becomes current
                        // because currentName is null, so the list is [A]. B matches and is
                        // inserted at the front, giving [B, A]. C is appended, giving [B, A, C],
                        // and B is current.
                        if(currentName == null || deviceName.equals(preferenceHelper.get(PreferenceHelper.PREF_LAST_DEVICE, "")))
                        {
                            currentShadowObject = deviceData;
                            currentThingName    = deviceKey;
                            currentThingRef     = udIndex;
                            currentName         = deviceName;
                            // Stores the thing id of the slot that is current at this point. Only
                            // PREF_LAST_DEVICE_KEY is written here, and the name preference is
                            // only read.
                            preferenceHelper.set(PreferenceHelper.PREF_LAST_DEVICE_KEY, deviceKey);
                            deviceList.add(0, deviceName);
                        }
                        else{
                            deviceList.add(deviceName);
                        }
                        deviceNames.put(deviceName, deviceKey);
                    }
                }
            }
        }
        // Each disabled gateway is deleted asynchronously. On success its three slot names are
        // removed from deviceList, and a failure is ignored.
        for (DeviceData deviceData : disabledDevices)
        {
            CognitoProvider.deleteGateway(deviceData, new CognitoProvider.Callback()
            {
                @Override
                public void success(Object result)
                {
                    Timber.d("success: gateway deleted");
                    for (int i = 1; i <= 3; i++)
                    {
                        String deviceName = deviceData.getSpecificDeviceName(i);
                        deviceList.remove(deviceName);
                    }
                }

                @Override
                public void failure(String msg)
                {

                }
            });
        }

        // With no usable slot the cached account data is cleared and the app restarts at the
        // splash screen. Returning here skips the MQTT, fragment, rating and timer setup below.
        if (deviceList.isEmpty())
        {
            spinner.setVisibility(View.GONE);
            CognitoProvider.clearAll();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Registers the push token with the backend. Success and failure are only logged and do
        // not affect the screen.
        CognitoProvider.getGcmToken(new CognitoProvider.Callback()
        {
            @Override
            public void success(Object result)
            {
                Timber.d("success: SNS endpoint created");
            }

            @Override
            public void failure(String msg)
            {
                Timber.e("getGcmToken: %s", msg);
            }
        }, getApplicationContext());
        // A single slot needs no picker, so the spinner is hidden and that name becomes the
        // toolbar title. Both branches start the anomaly download first, and its exceptions are
        // only logged.
        if (deviceList.size() == 1)
        {
            try{
                immergasService.downloadAnomalies(getApplicationContext());
            } catch (Exception e){
                Timber.e(e,"onCreate: %s", e.getMessage());
                e.printStackTrace();
            }
            spinner.setVisibility(View.GONE);
            if(actionBar != null){
                actionBar.setTitle(deviceList.get(0));
            }
        }
        else
        {
            try{
                immergasService.downloadAnomalies(getApplicationContext());
            } catch (Exception e){
                Timber.e(e,"onCreate: %s", e.getMessage());
                e.printStackTrace();
            }

            // The adapter wraps deviceList itself, so index 0 is the current slot and the spinner
            // starts on it.
            ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(
                    this, R.layout.toolbar_spinner_text_item, deviceList);
            namesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(namesAdapter);
            // Switches the current slot. The spinner also reports its initial selection, and the
            // equality check turns that first call, and any reselection of the current slot, into
            // a no-op.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    String selectedDevice = (String) parent.getAdapter().getItem(position);
                    if (currentName.equals(selectedDevice))
                    {
                        return;
                    }

                    currentName = selectedDevice;
                    currentThingName = deviceNames.get(selectedDevice);
                    preferenceHelper.set(PreferenceHelper.PREF_LAST_DEVICE, currentName);
                    // Finds the gateway whose thing id matches. If none matches,
                    // currentShadowObject keeps the previous gateway.
                    for (DeviceData deviceData : CognitoProvider.myDevices)
                    {
                        if(deviceData.getThingId() != null &&
                                deviceData.getThingId().equals(currentThingName))
                        {
                            currentShadowObject = deviceData;
                            break;
                        }
                    }
                    // Maps the display name back to its UD key on that gateway, then looks for an
                    // already cached shadow of the new slot.
                    currentThingRef = currentShadowObject.getSpecificDeviceIndexKey(selectedDevice);
                    String shadow = CognitoProvider.getShadowString(currentThingName, currentThingRef);

                    // Nothing cached yet: the shadow is fetched first and the fragment is built on
                    // the UI thread when it arrives. On failure only the dialog is closed and the
                    // previous fragment stays.
                    if (shadow == null)
                    {
                        showProgressDialog(getString(R.string.progress_loading_shadow));
                        CognitoProvider.getShadow(currentThingName, new CognitoProvider.ShadowUpdateCallback()
                        {
                            @Override
                            public void message(String iotMessage)
                            {
                                runOnUiThread(() ->
                                {
                                    progressDialog.dismiss();

                                    // Reads the slot's entry from the cache by thing and UD key
                                    // instead of using iotMessage directly.
                                    shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);

                                    raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.cont_raltetec, raltetecFragment);
                                    transaction.commit();
                                });
                            }

                            @Override
                            public void failure(String msg)
                            {
                                if (progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                    else
                    {
                        shadowMessage = shadow;
                        raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.cont_raltetec, raltetecFragment);
                        transaction.commit();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
        }

        // Registers for MQTT notifications before the first fragment is committed. onResume
        // registers the same callback again.
        CognitoProvider.setNotificationCallback(notificationCallback);
        // May open provisioning or show the pairing alert before the main fragment is committed,
        // and can finish this activity.
        startCheckingProcess();

        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef); // This could result in a null

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // On first run the welcome fragment is shown and refresh and spinner are hidden.
        // loadRaltetecFragment restores them.
        if (preferenceHelper.get(PreferenceHelper.AWAY_WELCOME_FIRST_RUN, true))
        {
            refreshButton.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.INVISIBLE);
            transaction.replace(R.id.cont_raltetec, WelcomeFragment.newInstance());
        }
        else
        {
            raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
            transaction.replace(R.id.cont_raltetec, raltetecFragment);
        }
        transaction.commit();

        // The rating prompt becomes eligible 10 days after install and after 20 launches, and
        // reminds 3 days after a later choice. monitor() records this launch for those counts.
        AppRate.with(this)
                .setInstallDays(10)
                .setLaunchTimes(20)
                .setRemindInterval(3)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(which -> {     // callback listener.
                    Timber.d("rate: %s", which);
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);


        // Periodic refresh. The first run fires at once and then every 10 minutes on the Timer
        // thread, which only hands refreshTask to the main looper. Removing before posting keeps a
        // single copy queued.
        autoUpdateTimer = new Timer();
        autoUpdateTimer.schedule(new TimerTask() {
                                     @Override
                                     public void run() {
                                         myHandler.removeCallbacks(refreshTask);
                                         myHandler.post(refreshTask);
                                     }
                                 },
                0, TimeUnit.MINUTES.toMillis(10));

    }

    @Override
    protected void onDestroy()
    {
        // null when onCreate returned before the timer was made
        if (autoUpdateTimer != null)
        {
            autoUpdateTimer.cancel();
        }
        // Drops a refresh that the timer queued but that has not run yet.
        myHandler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    /**
     * Shows settings as a dialog fragment tagged settings, removing an earlier one that is still
     * attached. The transaction is on the back stack, so Back closes it. A missing shadow is
     * passed as an empty string, so the dialog opens even before any shadow is cached.
     */
    private void showSettingsDialog(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prevSettings = getSupportFragmentManager().findFragmentByTag("settings");
        if (prevSettings != null)
        {
            transaction.remove(prevSettings);
        }
        transaction.addToBackStack(null);

        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);

        if (shadowMessage == null)
        {
            shadowMessage = "";
        }
        RaltetecSettingsFragment fragment = RaltetecSettingsFragment.newInstance(
                currentName, currentThingName, currentThingRef, shadowMessage);
        fragment.show(transaction, "settings");
    }
    private void showNewDeviceActivity(){
        Intent i = new Intent(MainActivity.this, ProvisioningActivity.class);
        MainActivity.this.startActivity(i);
    }
    /**
     * Shares the store listing for this package name as plain text. startActivity is called
     * directly, without a chooser.
     */
    private void showShareDialog(){
        MainActivity.this.startActivity(
                new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                                + getPackageName()));
    }
    /**
     * Clears the session and the per-device preferences, cancels the scheduled WorkManager work,
     * then opens login and finishes this activity.
     */
    private void logOutUser(){
        CognitoProvider.logout();
        preferenceHelper.remove(PreferenceHelper.PREF_LAST_DEVICE_KEY, PreferenceHelper.PREF_LAST_DEVICE,
                PreferenceHelper.PREF_GCM_TOKEN, PreferenceHelper.PREF_SNS_ENDPOINT);
        WorkManager.getInstance(getBaseContext()).cancelAllWork();
        WorkManager.getInstance(getBaseContext()).cancelAllWorkByTag(AwayLocationWorker.TAG);
        WorkManager.getInstance(getBaseContext()).cancelAllWorkByTag(RestartWorker.TAG);
        Intent i = new Intent(MainActivity.this, LoginActivity.class);
        MainActivity.this.startActivity(i);
        MainActivity.this.finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. Only with the drawer closed does the default handling
        // run, which pops dialog fragments from the back stack or finishes the activity.
        DrawerLayout navDrawer = findViewById(R.id.drawer_layout);
        if (navDrawer.isDrawerOpen(GravityCompat.START))
        {
            navDrawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu state mirrors disableRefresh. restartRefresh flips the flag and calls
        // invalidateOptionsMenu, which reruns this method, and the toolbar's own refresh button
        // gets the same icon and enabled state.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);

        if (disableRefresh)
        {
            refreshItem.setEnabled(false);
            refreshItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_refresh_off, getTheme()));
            if (refreshButton != null)
            {
                refreshButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_refresh_off, getTheme()));
                refreshButton.setEnabled(false);
            }
        }
        else
        {
            refreshItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_refresh_on, getTheme()));
            refreshItem.setEnabled(true);
            if (refreshButton != null)
            {
                refreshButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_refresh_on, getTheme()));
                refreshButton.setEnabled(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_refresh)
        {
            // The menu refresh item behaves like the toolbar button and restarts the refresh
            // cycle.
            restartRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void calendarOverviewMode() {
        // Opens the calendar overview dialog for the current slot and drops a previous one with
        // the same tag. Without a cached shadow it returns before show, so the transaction is
        // never committed and nothing opens.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prevCalendar = getSupportFragmentManager().findFragmentByTag("calendarOverview");
        if (prevCalendar != null)
        {
            transaction.remove(prevCalendar);
        }
        transaction.addToBackStack(null);
        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        calendarOverviewFragment = RaltetecCalendarOverviewFragment.newInstance(shadowMessage, currentThingName, currentThingRef);
        calendarOverviewFragment.show(transaction, "calendarOverview");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void calendarConfigMode(String calendarKey)
    {
        // Remembers calendarKey for updateCalendarTask even when no shadow is cached and the
        // dialog is not shown. This transaction is not put on the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prevCalendar = getSupportFragmentManager().findFragmentByTag("calendarSchedule");
        if (prevCalendar != null)
        {
            transaction.remove(prevCalendar);
        }
        lastSelectedCalendar = calendarKey;
        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        calendarSettingsFragment = RaltetecCalendarSettingsFragment.newInstance(
                shadowMessage, currentThingName, currentThingRef, calendarKey);
        calendarSettingsFragment.show(transaction, "calendarSchedule");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void configMode()
    {
        // Opens the schedule dialog in the same way as the other dialog modes. scheduleFragment
        // set here later receives shadow data from the notification callback and has its calendar
        // button disabled by updateCalendarOverview.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prevSchedule = getSupportFragmentManager().findFragmentByTag("schedule");
        if (prevSchedule != null)
        {
            transaction.remove(prevSchedule);
        }
        transaction.addToBackStack(null);

        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        scheduleFragment = RaltetecScheduleFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
        scheduleFragment.show(transaction, "schedule");
    }

    @Override
    public void refreshFragment()
    {
        // Rebuilds the main fragment from the cached shadow. With nothing cached the current
        // fragment stays and the transaction is dropped.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
        transaction.replace(R.id.cont_raltetec, raltetecFragment);
        transaction.commit();
    }

    @Override
    public void updateShadow(RaltetecTemperature raltetecTemperature, RaltetecSchedule raltetecSchedule)
    {
        // Slow path for fragment edits. The values replace the pending ones, and the write goes
        // out TIME_TO_WAIT after the last call. For example, edits at 0 s, 2 s and 4 s produce one
        // write at 9 s carrying the values from 4 s.
        updateRaltetecTemperature = raltetecTemperature;
        updateRaltetecSchedule = raltetecSchedule;
        restartUpdate();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateCalendar(List<MultiRangeSeekBar.TimeRange> timeRangeList, List<Float> floatList)
    {
        // Stores the edited calendar and reparses temperature and schedule from the cached shadow,
        // so the write starts from current data, then posts updateCalendarTask at once. The
        // schedule parse uses an off temperature of 4.5 when the temperature cannot be parsed.
        // calendarOverviewFragment must be non-null, because its buttons are disabled at the end.
        calendarSettingsFragment = null;
        timeRanges = timeRangeList;
        temperatures = floatList;
        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        updateRaltetecTemperature = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
        updateRaltetecSchedule = iotMessageParser.parseSchedule(shadowMessage, currentThingRef, currentThingName, updateRaltetecTemperature != null ? updateRaltetecTemperature.getTempOff() : 4.5f);

        myHandler.removeCallbacks(updateCalendarTask);
        myHandler.post(updateCalendarTask);

        calendarOverviewFragment.disableCalendarSettingsButtons();
    }

    @Override
    public void updateCalendarOverview(List<? extends Preset> newPresetList)
    {
        // Closes the overview dialog before the shadow check, so with nothing cached the dialog
        // still closes and nothing is sent. The presets are copied into presetList, which
        // updateCalendarOverviewTask reads later. scheduleFragment must be non-null because its
        // calendar button is disabled at the end.
        calendarOverviewFragment.dismiss();
        calendarOverviewFragment = null;
        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        presetList = new ArrayList<>(newPresetList);
        updateRaltetecTemperature = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
        updateRaltetecSchedule = iotMessageParser.parseSchedule(shadowMessage, currentThingRef, currentThingName, updateRaltetecTemperature != null ? updateRaltetecTemperature.getTempOff() : 5.0f);

        myHandler.removeCallbacks(updateCalendarOverviewTask);
        myHandler.post(updateCalendarOverviewTask);

        scheduleFragment.disableCalendarButton();
    }

    /**
     * Unlike updateShadow, this posts the send immediately with no 5 s wait. raltetecFragment must be
     * non-null here because it is dereferenced at the end.
     */
    @Override
    public void fastUpdateShadow(RaltetecTemperature raltetecTemperature, RaltetecSchedule raltetecSchedule, boolean disableChrono)
    {
        updateRaltetecTemperature = raltetecTemperature;
        updateRaltetecSchedule = raltetecSchedule;
        if (scheduleFragment != null && disableChrono)
        {
            scheduleFragment.dismissChrono();
        }
        // The remote support icon follows the new value at once instead of waiting for the shadow
        // reply.
        if (updateRaltetecTemperature != null)
        {
            if (updateRaltetecTemperature.getRemoteAssistance())
            {
                findViewById(R.id.image_remote_support).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.image_remote_support).setVisibility(View.GONE);
            }
        }
        myHandler.removeCallbacks(updateShadowTask);
        myHandler.post(updateShadowTask);
        raltetecFragment.disableScheduleButton();
    }

    @Override
    public void fastUpdateShadow2(RaltetecTemperature raltetecTemperature, RaltetecSchedule raltetecSchedule)
    {
        // Same immediate send as fastUpdateShadow, but it leaves the chrono dialog, the remote
        // support icon and the schedule button untouched.
        updateRaltetecTemperature = raltetecTemperature;
        updateRaltetecSchedule = raltetecSchedule;
        myHandler.removeCallbacks(updateShadowTask);
        myHandler.post(updateShadowTask);
    }

    @Override
    public void startProcess(String msg)
    {
        // Posts to the UI thread, so fragments may call it from background callbacks.
        runOnUiThread(() -> showProgressDialog(msg));
    }

    @Override
    public void stopProcess()
    {
        // Dismisses the dialog but keeps the reference, and showProgressDialog dismisses it again
        // before replacing it. Any exception from dismissing is only logged.
        runOnUiThread(() -> {
            try{
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            } catch (Exception e){
                Timber.e(e,"An error occurred while trying to dismiss the dialog");

            }
        });
    }

    @Override
    public void updateRemoteAssistance(String thingName, String message, boolean remoteSupport)
    {
        // Shows or hides the icon at once, then sends message to thingName. On the reply it reads
        // desired.UDVER and copies it into the reported section of each cached UD1..UD3 shadow of
        // that gateway. A reply without state.desired.UDVER throws JSONException, which stops the
        // copy and is only printed.
        if (remoteSupport)
        {
            findViewById(R.id.image_remote_support).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.image_remote_support).setVisibility(View.GONE);
        }
        CognitoProvider.updateShadow(thingName, message, new CognitoProvider.ShadowUpdateCallback()
        {
            @Override
            public void message(String iotMessage)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(iotMessage);
                    JSONObject state = jsonObject.getJSONObject("state");
                    JSONObject desired = state.getJSONObject("desired");
                    String udver = desired.getString("UDVER");

                    String shadowString1 = CognitoProvider.getShadowString(thingName, "UD1");

                    if (shadowString1 != null)
                    {
                        jsonObject = new JSONObject(shadowString1);
                        state = jsonObject.getJSONObject("state");
                        JSONObject reported = state.getJSONObject("reported");
                        reported.put("UDVER", udver);
                        state.put("reported", reported);
                        jsonObject.put("state", state);
                        // org.json's toString(0) still puts line breaks between members, so the
                        // newlines are stripped to keep the cached string on one line.
                        String shadow = jsonObject.toString(0).replace("\n", "");
                        CognitoProvider.updateShadowString(thingName, "UD1", shadow);
                    }

                    String shadowString2 = CognitoProvider.getShadowString(thingName, "UD2");

                    if (shadowString2 != null)
                    {
                        jsonObject = new JSONObject(shadowString2);
                        state = jsonObject.getJSONObject("state");
                        JSONObject reported = state.getJSONObject("reported");
                        reported.put("UDVER", udver);
                        state.put("reported", reported);
                        jsonObject.put("state", state);
                        String shadow = jsonObject.toString(0).replace("\n", "");

                        CognitoProvider.updateShadowString(thingName, "UD2", shadow);
                    }

                    String shadowString3 = CognitoProvider.getShadowString(thingName, "UD3");

                    if (shadowString3 != null)
                    {
                        jsonObject = new JSONObject(shadowString3);
                        state = jsonObject.getJSONObject("state");
                        JSONObject reported = state.getJSONObject("reported");
                        reported.put("UDVER", udver);
                        state.put("reported", reported);
                        jsonObject.put("state", state);
                        String shadow = jsonObject.toString(0).replace("\n", "");
                        CognitoProvider.updateShadowString(thingName, "UD3", shadow);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(String msg)
            {

            }
        });
    }

    /**
     * Calendar write. When offline, isConnected receives restartUpdateCalendar as its retry
     * action, which queues this task again after TIME_TO_WAIT.
     */
    Runnable updateCalendarTask = () -> {
        if (!Constants.isConnected(MainActivity.this, this::restartUpdateCalendar))
        {
            return;
        }
        showProgressDialog(getString(R.string.progress_save_shadow));

        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if(shadowMessage == null){
            shadowMessage = "";
        }
        // Values set by updateCalendar are kept, and only missing ones are parsed from the cache.
        if (updateRaltetecTemperature == null)
        {
            updateRaltetecTemperature = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
        }

        if (updateRaltetecSchedule == null)
        {
            updateRaltetecSchedule = iotMessageParser.parseSchedule(
                    shadowMessage, currentThingRef, currentThingName,
                    updateRaltetecTemperature != null ? updateRaltetecTemperature.getTempOff() : 5.0f);
        }

        // The calendar index comes from Integer.parseInt(lastSelectedCalendar), which throws if
        // calendarConfigMode never stored a number. The edited ranges and temperatures go in, and
        // the preset list is empty.
        String payload = iotMessageParser.getPayloadForPreset(shadowMessage, currentThingRef, currentThingName,
                updateRaltetecTemperature, updateRaltetecSchedule, Integer.parseInt(lastSelectedCalendar), timeRanges, temperatures,
                new ArrayList<>(), true, true, false);

        // The overview dialog is fed the payload before the send result is known.
        if (calendarOverviewFragment != null)
        {
            runOnUiThread(() -> calendarOverviewFragment.updateData(payload, false));
        }
        // An empty payload skips the send and only the progress dialog is closed.
        if (!payload.isEmpty())
        {
            // The chrono view is refreshed twice, once before the send and again after the gateway
            // reply.
            runOnUiThread(() -> {
                if (raltetecFragment != null && raltetecFragment.isAdded())
                {
                    raltetecFragment.refreshChrono(updateRaltetecSchedule);
                }
            });
            // Newlines are stripped so the payload goes out on a single line.
            CognitoProvider.updateShadow(currentThingName, payload.replace("\n", ""), new CognitoProvider.ShadowUpdateCallback()
            {
                @Override
                public void message(String iotMessage)
                {
                    runOnUiThread(() -> {
                        if (raltetecFragment != null && raltetecFragment.isAdded())
                        {
                            raltetecFragment.refreshChrono(updateRaltetecSchedule);
                        }
                        stopProcess();
                    });
                }

                @Override
                public void failure(String msg)
                {
                    runOnUiThread(() -> stopProcess());
                }
            });
        }
        else
        {
            stopProcess();
        }
    };
    /**
     * Filled by updateCalendarOverview just before updateCalendarOverviewTask is posted, and read
     * only by that task.
     */
    private List<Preset> presetList;
    @SuppressWarnings("unchecked")
    Runnable updateCalendarOverviewTask = () ->
    {
        // When offline, the retry action queues this task on myHandler again after TIME_TO_WAIT.
        if (!Constants.isConnected(MainActivity.this, () -> myHandler.postDelayed(MainActivity.this.updateCalendarOverviewTask, TIME_TO_WAIT)))
        {
            return;
        }
        showProgressDialog(getString(R.string.progress_save_shadow));

        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if(shadowMessage == null){
            shadowMessage = "";
        }
        if (updateRaltetecTemperature == null)
        {
            updateRaltetecTemperature = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
        }

        if (updateRaltetecSchedule == null)
        {
            updateRaltetecSchedule = iotMessageParser.parseSchedule(shadowMessage, currentThingRef, currentThingName,
                    updateRaltetecTemperature != null ? updateRaltetecTemperature.getTempOff() : 5.0f);
        }
        // Preset write: calendar index -1 and empty range and temperature lists, with presetList
        // carrying the change.
        String payload = iotMessageParser.getPayloadForPreset(shadowMessage, currentThingRef, currentThingName,
                updateRaltetecTemperature, updateRaltetecSchedule, -1, new ArrayList<>(), new ArrayList<>(),
                presetList, false, false, true);
        if (!payload.isEmpty())
        {
            runOnUiThread(() -> {
                if (raltetecFragment != null && raltetecFragment.isAdded())
                {
                    raltetecFragment.refreshChrono(updateRaltetecSchedule);
                }
            });
            CognitoProvider.updateShadow(currentThingName, payload.replace("\n", ""), new CognitoProvider.ShadowUpdateCallback()
            {
                @Override
                public void message(String iotMessage)
                {
                    runOnUiThread(() -> {
                        if (raltetecFragment != null && raltetecFragment.isAdded())
                        {
                            raltetecFragment.refreshChrono(updateRaltetecSchedule);
                        }
                        stopProcess();
                    });
                }

                @Override
                public void failure(String msg)
                {
                    runOnUiThread(() -> stopProcess());
                }
            });
        }
        else
        {
            stopProcess();
        }
    };
    /**
     * Refresh cycle, run on the main looper. If the current slot needs its "_C" flag set, only
     * that write is sent this round, with the 20 s fallback fetch armed. Otherwise the device is
     * asked to republish its shadow. An offline gateway then shows the alert, and an online one
     * arms the 20 s fallback fetch.
     */
    Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (!Constants.isConnected(MainActivity.this, () -> restartRefresh()))
            {
                return;
            }

            showProgressDialog(getString(R.string.progress_loading_shadow));
            // Several sources can post this task. An empty string replaces a missing shadow, which
            // makes resetDevice fail to parse and return null, so a republish request is sent
            // instead.
            shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
            if (shadowMessage == null)
            {
                shadowMessage = "";
            }

            // resetDevice returns a rewritten shadow only when the slot reports a non-empty value
            // and an empty _C entry. In that case the whole cached document with the flag set to A
            // is sent in place of a republish request.
            String payload = resetDevice(shadowMessage, currentThingRef);

            if(payload != null){
                CognitoProvider.updateShadow(currentThingName, payload, new CognitoProvider.ShadowUpdateCallback()
                {
                    @Override
                    public void message(String iotMessage)
                    {
                        Timber.d("finished");
                    }

                    @Override
                    public void failure(String msg)
                    {

                    }
                });
                // The same fallback fetch as below closes the progress dialog if no notification does.
                timeoutHandler.postDelayed(timeoutRunnable, SHADOW_WAIT_LENGTH);
                return;
            }

            // The sensor position is sent with the republish request when the cached shadow parses
            // to a temperature with a sensor, and null otherwise.
            String sensorPosition = null;
            if(shadowMessage != null && !"".equals(shadowMessage)) {

                RaltetecTemperature temp = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
                if (temp != null && temp.getSensor() != null) {
                    sensorPosition = temp.getSensor().getPosition();
                }
            }

            // After this request the notification callback or the fallback fetch armed below
            // closes the loading dialog.
            CognitoProvider.forceDeviceToUpdateShadow(currentThingName, currentThingRef, sensorPosition);

            // The online check rereads the cache instead of using shadowMessage, which may have
            // been replaced by an empty string.
            if (checkDisconnectedGatewayAlert(CognitoProvider.getShadowString(currentThingName, currentThingRef)))
            {
                try{
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (Exception e){
                    Timber.e(e,"An error occurred while trying to dismiss the progress dialog");
                }
            } else
                timeoutHandler.postDelayed(timeoutRunnable, SHADOW_WAIT_LENGTH);
        }
    };
    Runnable updateShadowTask = new Runnable()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void run()
        {
            // Shared send for updateShadow, fastUpdateShadow and fastUpdateShadow2. When offline,
            // restartUpdate queues a retry after TIME_TO_WAIT, and the retry uses whatever values
            // are pending at that time.
            if (!Constants.isConnected(MainActivity.this, () -> restartUpdate()))
            {
                return;
            }
            showProgressDialog(getString(R.string.progress_save_shadow));

            shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
            if(shadowMessage == null){
                shadowMessage = "";
            }
            if (updateRaltetecTemperature == null)
            {
                updateRaltetecTemperature = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
            }
            if (updateRaltetecSchedule == null)
            {
                updateRaltetecSchedule = iotMessageParser.parseSchedule(shadowMessage, currentThingRef, currentThingName,
                        updateRaltetecTemperature != null ? updateRaltetecTemperature.getTempOff() : 5.0f);
            }

            // getPayload builds the outbound JSON from the cached shadow and the pending schedule
            // and temperature, and an empty result skips the send.
            String payload = iotMessageParser.getPayload(shadowMessage, currentThingRef, updateRaltetecSchedule,
                    updateRaltetecTemperature, false, false, currentThingName,
                    IIotMessageParser.ResetAwayStatus.NONE);

            String singleLinePayload = payload.replace("\n", "");

            if (!"".equals(payload))
            {
                runOnUiThread(() -> {
                    if (raltetecFragment != null && raltetecFragment.isAdded())
                    {
                        raltetecFragment.refreshChrono(updateRaltetecSchedule);
                    }
                });
                CognitoProvider.updateShadow(currentThingName, singleLinePayload, new CognitoProvider.ShadowUpdateCallback()
                {
                    @Override
                    public void message(String iotMessage)
                    {
                        runOnUiThread(() -> {
                            if (raltetecFragment != null && raltetecFragment.isAdded())
                            {
                                raltetecFragment.refreshChrono(updateRaltetecSchedule);
                            }
                            stopProcess();
                        });
                    }

                    @Override
                    public void failure(String msg)
                    {
                        runOnUiThread(() -> stopProcess());
                    }
                });
            }
            else
            {
                stopProcess();
            }
        }
    };
    /**
     * MQTT callback for any gateway of the account. Disconnected notifications are ignored. Only a
     * notification for the current thing updates raltetecFragment and cancels the fallback timeout.
     * The dialog dismissal and the schedule and calendar refreshes below run for any thing and use
     * the current device's cached shadow.
     */
    CognitoProvider.MqttNotificationCallback notificationCallback = new CognitoProvider.MqttNotificationCallback()
    {

        @SuppressWarnings("unchecked")
        @Override
        public void message(String thingId, String message, boolean connected)
        {
            if (!connected) {
                return;
            }

            if (raltetecFragment != null && currentThingName.equals(thingId))
            {
                runOnUiThread(() ->
                {
                    // A fragment created without content is replaced by a new one built from the
                    // cache, and one with content is updated in place.
                    if (raltetecFragment.getNoContent())
                    {
                        try
                        {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
                            if (shadowMessage == null)
                            {
                                shadowMessage = "";
                            }
                            raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, CognitoProvider.getShadowString(currentThingName, currentThingRef));
                            transaction.replace(R.id.cont_raltetec, raltetecFragment);
                            transaction.commit();
                        }
                        catch (Exception e)
                        {
                            Timber.e(e);
                        }
                    }
                    else
                    {
                        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
                        if (shadowMessage == null)
                        {
                            shadowMessage = "";
                        }
                        raltetecFragment.update(shadowMessage);
                    }
                    try
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception e)
                    {
                        Timber.e(e, "An error occured while trying to dismiss the dialog");
                    }
                    // Cancels the pending fallback fetch because this notification already covers
                    // the current slot.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                });
            }
            runOnUiThread(() -> {
                try
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    Timber.e(e, "An error occured while trying to dismiss the dialog");

                }
            });
            if (scheduleFragment != null)
            {
                runOnUiThread(() -> scheduleFragment.updateData(CognitoProvider.getShadowString(currentThingName, currentThingRef)));
            }
            if (calendarOverviewFragment!= null){
                runOnUiThread(() -> calendarOverviewFragment.updateData(CognitoProvider.getShadowString(currentThingName, currentThingRef), false));
            }

            // Finds the notifying gateway, and the last match wins. checkNewDeviceAdded then
            // decides whether that gateway reports an unnamed slot that is not a sensor. If so,
            // provisioning opens for it and this activity finishes.
            DeviceData device = null;

            for (DeviceData data : CognitoProvider.myDevices)
            {
                if (data.getThingId().equals(thingId))
                {
                    device = data;
                }
            }

            if(checkNewDeviceAdded(device))
            {
                // When several slots are cached the highest key wins, UD3 over UD2 over UD1,
                // because each later check overwrites udMsg.
                String udMsg = null;
                if(CognitoProvider.hasShadowString(thingId, "UD1")){
                    udMsg = CognitoProvider.getShadowString(  thingId, "UD1");
                }
                if(CognitoProvider.hasShadowString(thingId, "UD2")){
                    udMsg =  CognitoProvider.getShadowString(thingId, "UD2");
                }
                if(CognitoProvider.hasShadowString(thingId, "UD3")){
                    udMsg = CognitoProvider.getShadowString(  thingId, "UD3");
                }
                Intent intent = new Intent(MainActivity.this, ProvisioningActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(ProvisioningActivityBase.ARG_THING_ID, thingId);
                bundle.putString(ProvisioningActivityBase.ARG_IOT_MESSAGE, udMsg);
                bundle.putSerializable(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.NEW_THERMOSTAT);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void failure(String thingId, String device)
        {

        }
    };

    /**
     * Sends the payload with the first flag true, where updateShadowTask passes false. A null shadow or
     * an empty payload ends the call silently. On success the current name is dropped and the
     * spinner is rebuilt.
     */
    @Override
    public void onDeleteDevice(boolean gateway)
    {
        shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);
        if (shadowMessage == null)
        {
            return;
        }
        // Both pending values are reparsed together when either is missing, so a leftover
        // temperature is replaced along with a missing schedule.
        if (updateRaltetecSchedule == null || updateRaltetecTemperature == null)
        {
            updateRaltetecTemperature = iotMessageParser.parseTemperature(shadowMessage, currentThingRef, currentThingName);
            updateRaltetecSchedule = iotMessageParser.parseSchedule(shadowMessage, currentThingRef, currentThingName,
                    updateRaltetecTemperature != null ? updateRaltetecTemperature.getTempOff() : 5.0f);
        }

        String payload = iotMessageParser.getPayload(shadowMessage, currentThingRef, updateRaltetecSchedule,
                updateRaltetecTemperature, true, false, currentThingName,
                IIotMessageParser.ResetAwayStatus.NONE);

        String singleLinePayload = payload.replace("\n", "");

        if (!"".equals(payload))
        {
            runOnUiThread(() -> {
                if (raltetecFragment != null)
                {
                    raltetecFragment.refreshChrono(updateRaltetecSchedule);
                }
            });
            CognitoProvider.updateShadow(currentThingName, singleLinePayload, new CognitoProvider.ShadowUpdateCallback()
            {
                @Override
                public void message(String iotMessage)
                {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // Removes the deleted slot's display name. For a gateway delete every name
                        // mapped to that thing id goes too: {A: g1, B: g1, C: g2} with gateway g1
                        // leaves {C: g2}, while an empty map opens the welcome screen and
                        // finishes.
                        deviceNames.remove(currentShadowObject.getSpecificDeviceName(currentThingRef));
                        if (gateway)
                        {
                            deviceNames.values().removeAll(java.util.Collections.singleton(currentThingName));
                            if (deviceNames.size() == 0)
                            {
                                startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                                finish();
                            }
                            else
                            {
                                // The rebuilt adapter lists names in HashMap key order, so the
                                // current slot is not necessarily first.
                                ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(MainActivity.this,
                                        R.layout.toolbar_spinner_text_item);
                                namesAdapter.addAll(deviceNames.keySet());
                                namesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(namesAdapter);
                            }
                        }
                        else
                        {
                            ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(MainActivity.this,
                                    R.layout.toolbar_spinner_text_item);
                            namesAdapter.addAll(deviceNames.keySet());
                            namesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(namesAdapter);
                        }
                    });
                }

                @Override
                public void failure(String msg)
                {
                    runOnUiThread(() -> {
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            // On failure the dialog is closed, the name map and spinner stay as
                            // they were, and a toast reports it.
                            Timber.e(e, "An error occurred while trying to dismisss the dialog");
                        }
                        Toast.makeText(MainActivity.this, R.string.not_deleted_device, Toast.LENGTH_LONG).show();
                    });
                }
            });
        }
    }

    @Override
    public void updateDeviceName(String oldName, String newName)
    {
        // Rebuilds the name map and spinner list from myDevices with the new name first, so it
        // shows the new name only once DeviceData already holds it. Unlike onCreate, disabled
        // gateways are included.
        List<String> deviceList = new ArrayList<>();
        deviceNames.clear();
        for (DeviceData deviceData : CognitoProvider.myDevices)
        {
            String deviceKey = deviceData.getThingId();
            for (int i = 1; i <= 3; i++)
            {
                String deviceName = deviceData.getSpecificDeviceName(i);
                if (deviceName != null)
                {
                    if (deviceName.equals(newName))
                    {
                        deviceList.add(0, deviceName);
                    }
                    else
                    {
                        deviceList.add(deviceName);
                    }
                    deviceNames.put(deviceName, deviceKey);
                }
            }
        }
        // currentName is set before the new adapter, so the selection event for position 0 matches
        // it and does not rebuild the fragment.
        currentName = newName;
        ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_text_item);
        namesAdapter.addAll(deviceList);
        namesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(namesAdapter);
    }

    public void loadRaltetecFragment()
    {
        // Leaves the first-run welcome. The refresh button comes back, and the spinner is shown
        // only if onCreate gave it an adapter, which means more than one slot. The main fragment
        // is built from shadowMessage as last stored.
        refreshButton.setVisibility(View.VISIBLE);
        spinner.setVisibility(spinner.getAdapter() != null ? View.VISIBLE : View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
        transaction.replace(R.id.cont_raltetec, raltetecFragment);
        transaction.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CognitoProvider.setNotificationCallback(notificationCallback);

        // More than an hour since the stored background time clears the caches and restarts at the
        // splash screen. Otherwise MQTT is reconnected, and if the current slot's cache is not
        // marked updated the fallback fetch runs at once under a loading dialog.
        if (!restartApp())
        {
            // Closes any dialog left from before the activity was paused.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            connectMqtt();
            if(!CognitoProvider.isShadowStringUpdated(currentThingName, currentThingRef))
            {
                showProgressDialog(getString(R.string.progress_loading_shadow));
                timeoutHandler.post(timeoutRunnable);
            }
        }
        else
        {
            CognitoProvider.clearAll();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Drops MQTT, closes the dialog and stores the time that restartApp measures from.
        // onResume reconnects afterwards.
        CognitoProvider.disconnectMqtt();
        try
        {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            Timber.e(e, "An error occurred while trying to dismiss the dialog");
        }
        preferenceHelper.set(PreferenceHelper.PREF_GO_TO_BACKGROUND_TIME, System.currentTimeMillis());
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unchecked")
    private boolean checkDisconnectedGatewayAlert(String shadowMessage)
    {
        // Returns true when the shadow shows the gateway offline and shows the alert at most once
        // until OK is pressed. If show throws, the flag stays false, so a later call tries again.
        // The progress dialog is closed here only on the call that builds the alert.
        boolean connected = CognitoProvider.checkIfGatewayIsOnline(shadowMessage);

        if (!connected)
        {
            if (!alertDialogShown)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.gateway_disconnected_title));
                builder.setMessage(getString(R.string.gateway_disconnected_msg))
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, id) -> {
                            alertDialogShown = false;
                            dialog.dismiss();
                        });
                final AlertDialog alert = builder.create();
                alert.setCancelable(false);
                try
                {
                    alert.show();
                    alertDialogShown = true;
                }
                catch (Exception e)
                {
                    Timber.e(e, "activity not showing");
                }
                if(progressDialog != null){
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            }
        }
        return !connected;
    }

    @SuppressWarnings("unchecked")
    private void startCheckingProcess()
    {
        // Checks each gateway once at start. With no active device and no cached slot shadow,
        // provisioning opens with an empty message. With active devices but no named slot, an
        // alert offers provisioning after a shadow fetch, and a failed fetch still opens it with
        // an empty message. Otherwise a gateway with an unnamed non-sensor slot opens provisioning
        // and finishes.
        int activeDeviceNum = CognitoProvider.getActiveDeviceNum();
        for (DeviceData deviceData : CognitoProvider.myDevices)
        {
            final String thingId = deviceData.getThingId();
            boolean newDeviceAdded = checkNewDeviceAdded(deviceData);
            boolean hasRaltetecConnected = checkGatewayHasRaltetecConnected(deviceData);
            boolean raltetecPaired = checkRaltetecPaired(deviceData);
            if (activeDeviceNum == 0 && !hasRaltetecConnected)
            {
                Intent intent = new Intent(MainActivity.this, ProvisioningActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(ProvisioningActivityBase.ARG_THING_ID, thingId);
                bundle.putString(ProvisioningActivityBase.ARG_IOT_MESSAGE, "");
                bundle.putSerializable(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.NEW_THERMOSTAT);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if (activeDeviceNum > 0 && !raltetecPaired)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.gateway_no_raltetec_title));
                builder.setMessage(getString(R.string.gateway_no_raltetec)).setCancelable(false).setPositiveButton("Ok",
                        (dialog, id) -> CognitoProvider.getShadow(thingId, new CognitoProvider.ShadowUpdateCallback()
                        {
                            @Override
                            public void message(String iotMessage)
                            {
                                Intent intent = new Intent(MainActivity.this, ProvisioningActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString(ProvisioningActivityBase.ARG_THING_ID, thingId);
                                bundle.putString(ProvisioningActivityBase.ARG_IOT_MESSAGE, iotMessage);
                                bundle.putSerializable(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.NEW_THERMOSTAT);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }

                            @Override
                            public void failure(String msg)
                            {
                                Intent intent = new Intent(MainActivity.this, ProvisioningActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString(ProvisioningActivityBase.ARG_THING_ID, thingId);
                                bundle.putString(ProvisioningActivityBase.ARG_IOT_MESSAGE, "");
                                bundle.putSerializable(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.NEW_THERMOSTAT);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }));
                // Cancel is added only while getActiveDeviceNum, read again here, is still above
                // zero.
                if (CognitoProvider.getActiveDeviceNum() > 0)
                {
                    builder.setNegativeButton(R.string.cancel,
                            (dialog, id) -> dialog.dismiss());
                }
                AlertDialog dialog = null;
                try
                {
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                catch (Exception e)
                {
                    Timber.e(e);
                }
            }
            else
            {
                if (newDeviceAdded)
                {
                    // The same highest-key-wins rule as in the notification callback: UD3 over UD2
                    // over UD1.
                    String msg = null;
                    if(CognitoProvider.hasShadowString(deviceData.getThingId(), "UD1")){
                        msg = CognitoProvider.getShadowString(deviceData.getThingId(), "UD1");
                    }
                    if(CognitoProvider.hasShadowString(deviceData.getThingId(), "UD2")){
                        msg = CognitoProvider.getShadowString(deviceData.getThingId(), "UD2");
                    }
                    if(CognitoProvider.hasShadowString(deviceData.getThingId(), "UD3")){
                        msg = CognitoProvider.getShadowString(deviceData.getThingId(), "UD3");
                    }

                    Intent intent = new Intent(this, ProvisioningActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(ProvisioningActivityBase.ARG_THING_ID, deviceData.getThingId());
                    bundle.putString(ProvisioningActivityBase.ARG_IOT_MESSAGE, msg);
                    bundle.putSerializable(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.NEW_THERMOSTAT);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    private boolean checkGatewayHasRaltetecConnected(DeviceData deviceData){
        // True when the cache holds a shadow for any of UD1..UD3 of this gateway. All three checks
        // run regardless of earlier results.
        boolean connected = false;
        if (CognitoProvider.hasShadowString(deviceData.getThingId(), "UD1"))
        {
            connected = true;
        }
        if (CognitoProvider.hasShadowString(deviceData.getThingId(), "UD2"))
        {
            connected = true;
        }
        if (CognitoProvider.hasShadowString(deviceData.getThingId(), "UD3"))
        {
            connected = true;
        }
        return connected;
    }

    private boolean checkRaltetecPaired(DeviceData deviceData){
        // True when any of the three slot names is set.
        boolean paired = false;
        if (deviceData.getDeviceName1() != null)
        {
            paired = true;
        }
        if (deviceData.getDeviceName2() != null)
        {
            paired = true;
        }
        if (deviceData.getDeviceName3() != null)
        {
            paired = true;
        }
        return paired;
    }

    private boolean checkNewDeviceAdded(DeviceData deviceData){
        // True when some slot has a cached shadow, no name, and checkIfSensorFromShadow says it is
        // not a sensor. Example: UD1 named and UD2 cached but unnamed and not a sensor gives true.
        // If UD2 is a sensor instead, the result is false.
        boolean added = false;
        String msg;
        if (CognitoProvider.hasShadowString(deviceData.getThingId(), "UD1"))
        {
            if(deviceData.getDeviceName1() == null){
                msg = CognitoProvider.getShadowString(deviceData.getThingId(), "UD1");
                if(!iotMessageParser.checkIfSensorFromShadow(msg,"UD1", deviceData.getThingId())){
                    added = true;
                }
            }
        }
        if (CognitoProvider.hasShadowString(deviceData.getThingId(), "UD2"))
        {
            if(deviceData.getDeviceName2() == null){
                msg = CognitoProvider.getShadowString(deviceData.getThingId(), "UD2");
                if(!iotMessageParser.checkIfSensorFromShadow(msg,"UD2", deviceData.getThingId())){
                    added = true;
                }
            }
        }
        if (CognitoProvider.hasShadowString(deviceData.getThingId(), "UD3"))
        {
            if(deviceData.getDeviceName3() == null) {
                msg = CognitoProvider.getShadowString(deviceData.getThingId(), "UD3");
                if(!iotMessageParser.checkIfSensorFromShadow(msg,"UD3", deviceData.getThingId())){
                    added = true;
                }
            }
        }
        return added;
    }

    private void showProgressDialog(String msg)
    {
        // Closes the previous dialog and creates a new non-cancelable one, so only one is on
        // screen. It is not shown while the activity is finishing, but the field still points to
        // it. Any exception is logged.
        try{
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(msg);
            if (!isFinishing())
            {
                progressDialog.show();
            }
        }
        catch (Exception e){
            Timber.e(e,"An exception occurred while trying to dismiss/show the progress dialog");
            e.printStackTrace();
        }
    }

    public void restartUpdateCalendar()
    {
        // Debounced calendar resend. A queued updateCalendarTask is replaced by one that runs
        // TIME_TO_WAIT later.
        myHandler.removeCallbacks(updateCalendarTask);
        myHandler.postDelayed(updateCalendarTask, TIME_TO_WAIT);
    }

    /**
     * Debounce shared by updateShadow and the offline retry. It removes any queued updateShadowTask
     * before queuing a new one, so at most one is pending.
     */
    public void restartUpdate()
    {
        myHandler.removeCallbacks(updateShadowTask);
        myHandler.postDelayed(updateShadowTask, TIME_TO_WAIT);
    }

    @SuppressWarnings("unchecked")
    public void restartRefresh(){

        // Needs the timer created in onCreate. Cancelling and recreating it puts the next
        // automatic refresh 10 minutes after this one, and a refresh is also queued now.
        autoUpdateTimer.cancel();

        autoUpdateTimer = new Timer();
        autoUpdateTimer.schedule(new TimerTask() {
                                     @Override
                                     public void run() {
                                         myHandler.removeCallbacks(refreshTask);
                                         myHandler.post(refreshTask);
                                     }
                                 },
                0, TimeUnit.MINUTES.toMillis(10));

        myHandler.removeCallbacks(refreshTask);
        myHandler.post(refreshTask);
        // Disables both refresh controls for 10 s through disableRefresh and
        // invalidateOptionsMenu.
        disableRefresh = true;
        invalidateOptionsMenu();
        // refreshEnableHandler already runs on the main looper, so the inner runOnUiThread runs
        // the block directly.
        refreshEnableHandler.postDelayed(() -> runOnUiThread(() ->
        {
            disableRefresh = false;
            invalidateOptionsMenu();
        }), TimeUnit.SECONDS.toMillis(10));
    }

    private boolean restartApp(){

        // Example: a stored time 3 600 001 ms before now is over 1000 * 60 * 60 = 3 600 000, so
        // the result is true. A missing preference defaults to now and gives false.
        long current = System.currentTimeMillis();
        long goingBackgroundTime = preferenceHelper.get(PreferenceHelper.PREF_GO_TO_BACKGROUND_TIME, current);

        // 1 hour in the background
        return (current - goingBackgroundTime) > (1000 * (60 * 60));
    }



    private void connectMqtt(){
        // Fetches the client certificate first. MQTT connects only on success, and a failure
        // leaves MQTT disconnected without any message.
        CognitoProvider.getClientCertificate(this, new CognitoProvider.Callback()
        {
            @Override
            public void success(Object o)
            {
                CognitoProvider.connectMqtt(notificationCallback);
            }

            @Override
            public void failure(String msg)
            {

            }
        });
    }

    /**
     * Returns the whole shadow with reported.<ud>_C set to A when reported.<ud> is non-empty and
     * its _C entry is empty, and null otherwise. A missing state, slot or flag key throws
     * JSONException, which is logged and also yields null. Example: reported {UD1: x, UD1_C: ""}
     * for UD1 gives UD1_C = A.
     */
    private String resetDevice(String shadowMessage, String udIndex) {
        try {
            if(shadowMessage == null){
                return null;
            }
            JSONObject jsonObject =new JSONObject(shadowMessage);
            String C_FLAG = "_C";
            JSONObject state = jsonObject.getJSONObject("state");

            if(state.has("reported")) {
                JSONObject reported = state.getJSONObject("reported");

                String udResponse = reported.getString(udIndex);
                String flagResponse = reported.getString(udIndex+C_FLAG);

                if(!udResponse.isEmpty() && flagResponse.isEmpty()){
                    reported.put(udIndex+C_FLAG, "A");
                    return jsonObject.toString(0).replace("\n", "");
                }

            }
            return null;

        } catch (JSONException e) {
            Timber.e(e,"resetDevice()");
            return null;
        }
    }

    /**
     * Fallback fetch, posted SHADOW_WAIT_LENGTH after a refresh or at once from onResume. It
     * fetches the gateway shadow and, on the UI thread, closes the dialog and rebuilds or updates
     * the main fragment as the notification callback does.
     */
    private class TimeoutRunnable implements Runnable {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {

            CognitoProvider.getShadow(currentThingName, new CognitoProvider.ShadowUpdateCallback() {
                @Override
                public void message(String iotMessage) {
                    runOnUiThread(() -> {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                        if (raltetecFragment != null) {
                            if (raltetecFragment.getNoContent()) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                shadowMessage = CognitoProvider.getShadowString(currentThingName, currentThingRef);

                                // With no cached entry the fragment is left as it is, after the
                                // dialog has already been closed.
                                if (shadowMessage == null) {
                                    return;
                                }
                                raltetecFragment = RaltetecFragment.newInstance(currentName, currentThingName, currentThingRef, shadowMessage);
                                transaction.replace(R.id.cont_raltetec, raltetecFragment);
                                try{
                                    // commit throws IllegalStateException once the activity state
                                    // has been saved. That case is only logged and the fragment is
                                    // not replaced.
                                    transaction.commit();
                                } catch (IllegalStateException ise){
                                    Timber.e(ise,"message: ");
                                }
                            } else {
                                try {
                                    // The in-place update uses iotMessage, the fetched reply,
                                    // while the rebuild above reads the slot's cached entry.
                                    raltetecFragment.update(iotMessage);
                                } catch (Exception e) {
                                    Timber.e(e, "message: ");
                                }
                            }
                        }
                    });
                }

                @Override
                public void failure(String msg) {
                    runOnUiThread(() -> {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        }
    }
}
