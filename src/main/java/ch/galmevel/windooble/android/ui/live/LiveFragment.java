/*
 * Shows live readings from a Bluetooth weather sensor (wind speed and direction, temperature,
 * humidity, pressure, UV index) and drives the connection to it through an int state machine.
 * connectSensor checks Bluetooth permission, Bluetooth enabled and notification permission in that
 * order; each permission or activity result calls back into it until a device is connected or
 * discovered. Local broadcasts arrive through onReceive and feed onCharacteristicChanged and the
 * sensor-state handlers, and each state change goes through setStateWithError, which redraws the
 * views via updateUi and invalidates the options menu. Received values are cached in valuesBundle
 * and replayed on resume. Tracking and saving are handed to a TrackingController that, while it
 * exists, takes over activity results.
 */
package ch.galmevel.windooble.android.ui.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.TrackingSession;
import ch.galmevel.windooble.android.sensor.SensorDiscoveryService;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.ui.sensor.SensorCompassCalibrationActivity;
import ch.galmevel.windooble.android.ui.sensor.SensorDetailsActivity;

import characteristics.Characteristic;
import characteristics.CharacteristicExtras;
import characteristics.CharacteristicGroup;
import characteristics.MeasuredValue;

import units.UnitType;

import common.AppSettings;
import common.SkywatchModel;

import java.util.ArrayList;
import java.util.List;

import host.LiveHost;

import tracking.TrackingController;

import helpers.BluetoothPermissions;
import helpers.CompassHelper;
import helpers.LocationPermissions;
import helpers.MenuHelper;
import helpers.NotificationPermissions;
import helpers.ReceiverUtils;
import helpers.SensorMenus;
import helpers.TrackingHelper;
import helpers.WindHelper;

/**
 * Implements ReceiverUtils.Listener for broadcasts, LiveHost for the tracking helpers,
 * Application.Listener for measurement-service binding and ValueTracker.Listener for wind-level
 * changes.
 */
public class LiveFragment extends Fragment implements ReceiverUtils.Listener, LiveHost, Application.Listener, ValueTracker.Listener {

    private static final String TAG = "LiveFragment";

    /**
     * The six STATE_ constants are the only values stateName maps to a name; any other value logs
     * as UNKNOWN.
     */
    private static final int STATE_CREATED = 0;

    private static final int STATE_INITIALIZING = 1;

    private static final int STATE_ACTIVE = 2;

    private static final int STATE_DISCONNECTED = 3;

    private static final int STATE_DISCOVERING = 4;

    private static final int STATE_NO_SENSOR_FOUND = 5;

    private View mainMeasuresContainer;

    private View windDirectionContainer;

    private TextView windValue;

    private TextView temperatureValue;

    private TextView humidityValue;

    private TextView pressureValue;

    private TextView uvIndexValue;

    private ImageView windDirectionArrow;

    private View windBox;

    private View temperatureBox;

    private View humidityBox;

    private View pressureBox;

    private View uvIndexContainer;

    private View errorContainer;

    private TextView errorText;

    private Button chooseAnotherSensorButton;

    private ProgressDialog connectingDialog;

    private AlertDialog permissionDialog;

    private AlertDialog trackingDialog;

    /**
     * Set from the "BLUETOOTH_DEVICE" fragment argument or from a discovery result; while it is
     * null, updateUi shows the discovery dialog instead of the live values.
     */
    private BluetoothDevice bluetoothDevice;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * True when location permission was requested from the start-tracking menu action, false when
     * requested from the save path; it decides which of the two the permission result re-runs.
     */
    private boolean startTrackingPending;

    private Handler handler;

    private ValueTracker valueTracker;

    /**
     * One of the STATE_ constants; change it only through setState or setStateWithError so the
     * views and menu are refreshed.
     */
    private int state;

    private Runnable pendingRunnable;
    /**
     * Keeps the last non-null MeasuredValue for each characteristic, keyed by the enum name, so
     * Characteristic.valueOf can turn keys back into characteristics.
     */
    private Bundle valuesBundle;

    /**
     * Whenever this is true, errorMessageResId holds a real string id: setStateWithError sets both
     * together, and resetViews clears both together.
     */
    private boolean hasError;

    private int errorMessageResId;

    /**
     * Non-null from startTracking until the listener reports finished or cancelled; while set,
     * activity results are routed to it and the connecting dialog is not shown.
     */
    private TrackingController tracker;

    private MenuItem trackingInfoItem;

    private AlertDialog discoveryDialog;

    /**
     * Created with the fragment itself, so the same receiver is registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver eventReceiver = ReceiverUtils.createReceiver(this);

    /**
     * Either outcome drops the controller and re-reads the sensor state, since the connection may
     * have changed while tracking ran.
     */
    private TrackingController.Listener trackingListener = new TrackingController.Listener() {
        @Override
        public void onFinished() {
            tracker = null;
            updateStateFromService();
        }

        @Override
        public void onCancelled() {
            tracker = null;
            updateStateFromService();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps these fields across configuration changes while the views
        // are rebuilt, which is why onResume replays the cached values into the new views.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        hasError = false;
        state = STATE_CREATED;
        valueTracker = new ValueTracker(getContext().getApplicationContext());
        valueTracker.setListener(this);
        // Capacity 5 is only an initial size hint; the bundle grows if more characteristics
        // arrive.
        valuesBundle = new Bundle(5);
        handler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        Bundle args = getArguments();
        if (args != null) {
            // When no device was passed in, bluetoothDevice stays null and connectSensor falls
            // back to discovery.
            bluetoothDevice = args.getParcelable("BLUETOOTH_DEVICE");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.live, menu);
        trackingInfoItem = menu.findItem(R.id.action_tracking_info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two layouts differ in which optional containers exist, so uvIndexContainer and
        // windDirectionContainer may be null; later code checks them before use.
        int layoutId = Application.isBl1000() ? R.layout.fragment_live_bl1000 : R.layout.fragment_live;
        View rootView = inflater.inflate(layoutId, container, false);

        mainMeasuresContainer = rootView.findViewById(R.id.live_main_measures_container);
        windDirectionContainer = rootView.findViewById(R.id.live_wind_direction_container);
        windValue = rootView.findViewById(R.id.live_wind_value);
        temperatureValue = rootView.findViewById(R.id.live_temperature_value);
        humidityValue = rootView.findViewById(R.id.live_humidity_value);
        pressureValue = rootView.findViewById(R.id.live_pressure_value);
        uvIndexValue = rootView.findViewById(R.id.live_uv_index_value);
        windDirectionArrow = rootView.findViewById(R.id.live_wind_direction_arrow);

        windBox = rootView.findViewById(R.id.live_wind_box);
        temperatureBox = rootView.findViewById(R.id.live_temperature_box);
        humidityBox = rootView.findViewById(R.id.live_humidity_box);
        pressureBox = rootView.findViewById(R.id.live_pressure_box);
        uvIndexContainer = rootView.findViewById(R.id.live_uv_index_container);

        ((TextView) rootView.findViewById(R.id.live_wind_unit)).setText(getUnitText(UnitType.SPEED));
        ((TextView) rootView.findViewById(R.id.live_temperature_unit)).setText(getUnitText(UnitType.TEMPERATURE));
        ((TextView) rootView.findViewById(R.id.live_pressure_unit)).setText(getUnitText(UnitType.PRESSURE));
        ((TextView) rootView.findViewById(R.id.live_humidity_unit)).setText(getUnitText(UnitType.HUMIDITY));

        // One listener serves all measure boxes; onMeasureClicked works out the characteristic by
        // comparing the clicked view with the stored fields.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMeasureClicked(view);
            }
        };

        windBox.setOnClickListener(onClickListener);
        temperatureBox.setOnClickListener(onClickListener);
        humidityBox.setOnClickListener(onClickListener);
        pressureBox.setOnClickListener(onClickListener);
        // Only one optional container gets the listener: the UV container when present, otherwise
        // the wind-direction container.
        if (uvIndexContainer != null) {
            uvIndexContainer.setOnClickListener(onClickListener);
        } else if (windDirectionContainer != null) {
            windDirectionContainer.setOnClickListener(onClickListener);
        }

        errorContainer = rootView.findViewById(R.id.live_error_container);
        errorText = rootView.findViewById(R.id.live_error);
        Button retryButton = rootView.findViewById(R.id.live_retry);
        chooseAnotherSensorButton = rootView.findViewById(R.id.live_choose_another_sensor);
        // The error panel starts hidden; showError is the only place that makes it visible again.
        errorContainer.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs the whole connection sequence again, including the permission and
                // Bluetooth checks.
                connectSensor();
            }
        });

        chooseAnotherSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAnotherSensor();
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_tracking_start:
                onStartTrackingClicked();
                return true;

            case R.id.action_tracking_info:
                openTrackingInfo();
                return true;

            case R.id.action_info:
                openSensorDetails();
                return true;

            case R.id.action_save:
                onSaveClicked();
                return true;

            case R.id.action_alerts_toggle:
                toggleAlerts();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the tracker and the short-lived progress dialogs are paused here; permissionDialog
        // and trackingDialog are left so onResume can show them again.
        if (null != tracker) {
            tracker.onPause();
        }

        valueTracker.stop();

        // Dismissing also nulls the fields, so the next showDiscoveryDialog or
        // showConnectingDialog builds a fresh dialog for the resumed activity.
        dismissDiscoveryDialog();
        dismissConnectingDialog();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The tracking and sensor menu updates are skipped while the services are not yet bound.
        MeasurementService service = getMeasurementService();
        if (service != null) {
            TrackingHelper.updateMenu(menu, service);
        }

        SensorService sensorService = getSensorService();
        if (sensorService != null) {
            SensorMenus.updateMenu(menu, sensorService);
        }

        MenuHelper.updateMenu(menu, getContext());

        MenuItem infoItem = menu.findItem(R.id.action_info);
        // Info and save need a connected sensor, so both are enabled only in STATE_ACTIVE.
        infoItem.setEnabled(STATE_ACTIVE == state);
        if (!infoItem.isEnabled()) {
            // mutate gives this icon its own drawable state so the dimming to alpha 100 of 255
            // does not affect other users of the same drawable.
            infoItem.getIcon().mutate().setAlpha(100);
        }

        MenuItem saveItem = menu.findItem(R.id.action_save);
        saveItem.setEnabled(STATE_ACTIVE == state);
        if (!saveItem.isEnabled()) {
            saveItem.getIcon().mutate().setAlpha(100);
        }
        // Save is never visible on the BL1000 build, whatever the state.
        saveItem.setVisible(!Application.isBl1000());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 13 comes from the notification-permission step of connectSensor. With the
        // permission granted but Bluetooth off, it asks to enable Bluetooth with code 12, whose
        // answer returns through onActivityResult.
        if (13 == requestCode) {
            if (NotificationPermissions.hasPermission(getContext()) && BluetoothPermissions.isEnabled(bluetoothAdapter)) {
                connectSensor();
            } else if (NotificationPermissions.hasPermission(getContext()) && !BluetoothPermissions.isEnabled(bluetoothAdapter)) {
                BluetoothPermissions.requestEnable(this, 12);
            } else {
                NotificationPermissions.showPermissionRequired(getContext());
                refreshSensorStatus();
            }
        } else if (14 == requestCode) {
            if (!LocationPermissions.hasPermission(getContext())) {
                LocationPermissions.showPermissionRequired(getContext());
            } else if (startTrackingPending) {
                onStartTrackingClicked();
            } else {
                startTracking();
            }
        } else if (16 == requestCode) {
            if (!BluetoothPermissions.hasPermissions(getContext())) {
                BluetoothPermissions.showPermissionsRequired(getContext());
                refreshSensorStatus();
            } else {
                connectSensor();
            }
        }

        // Runs after every permission result, handled or not, so menu items reflect the new
        // permissions.
        refreshOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        // At most one branch runs, so a pending dialog is shown again and the tracker is
        // reattached only when neither dialog is pending.
        if (null != permissionDialog) {
            permissionDialog.show();
        } else if (null != trackingDialog) {
            trackingDialog.show();
        } else if (tracker != null) {
            tracker.attach(this, trackingListener);
        }
        
        // Replays every cached value into the freshly inflated views. For example, a cached
        // TEMPERATURE entry is written back into temperatureValue before any new broadcast
        // arrives.
        if (valuesBundle != null) {
            for (String key : valuesBundle.keySet()) {
                MeasuredValue value = valuesBundle.getParcelable(key);
                if (value != null) {
                    onCharacteristicChanged(Characteristic.valueOf(key), value);
                }
            }
        }

        // The tracker is stopped in onPause and restarted here, so wind-level callbacks only
        // arrive while the fragment is resumed.
        valueTracker.start();
        updateUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // While a tracker exists it receives every activity result, and none of the branches below
        // run. Choosing another sensor on the sensor details screen (8) opens the sensor list.
        // Bluetooth enabled (12) retries the connection.
        if (tracker != null) {
            tracker.onActivityResult(requestCode, resultCode, data);
        } else if (8 == requestCode && SensorDetailsActivity.RESULT_CHOOSE_ANOTHER_SENSOR == resultCode) {
            ((MainActivity)getActivity()).showSensorList();
        } else if (12 == requestCode && Activity.RESULT_OK == resultCode) {
            connectSensor();
        } else {
            // Update the sensor state
            refreshSensorStatus();
        }

        // Runs after every activity result, including those passed to the tracker.
        refreshOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();

        // These six local actions are the ones onReceive dispatches on; the receiver is removed
        // again in onStop.
        ReceiverUtils.registerReceiver(
                getActivity(),
                eventReceiver,
                "local.LocationService.EVENT_LOCATION_CHANGED",
                "local.SensorService.EVENT_SENSOR_STATE_CHANGED",
                "local.BluetoothCharacteristicManager.EVENT_CHANGED",
                "local.MeasurementService.TRACKING_STARTED",
                "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED",
                "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED"
        );

        Application application = getGalmevelApplication();
        if (application != null) {
            // Binding is asynchronous; the connection is reported later through
            // onMeasurementServiceConnected.
            application.bindMeasurementService();
            application.addListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        getGalmevelApplication().removeListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        // Stops whatever tracking-info updates TrackingHelper runs for this host; they are
        // restarted via updateTrackingInfo when the service connects or tracking starts.
        TrackingHelper.stopUpdates(this);
    }

    @Override
    public void onMeasurementServiceConnected(MeasurementService service) {
        TrackingHelper.updateTrackingInfo(this, getMeasurementService());
        refreshOptionsMenu();

        // Only the first connection after creation starts automatically; in later states
        // reconnecting is left to the retry button and the permission and activity results.
        if (STATE_CREATED == state) {
            connectSensor();
        }
    }

    @Override
    public void onMeasurementServiceChanged() {
        refreshOptionsMenu();
    }

    @Override
    public void onWindLevelChanged(int levelType, boolean isMuted) {
        // ValueTracker reports the level; this fragment only maps it to a background colour.
        applyWindColor(levelType, isMuted);
    }

    @Override
    public void onReceive(Intent intent) {
        // Notification of some event
        String action = intent.getAction();

        switch (action) {
            case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
                // The state of the sensor changed
                updateFromSensorState(intent);
                break;

            case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
                // Only TRUE_WIND_SPEED, TEMPERATURE, HUMIDITY, PRESSURE and UV_INDEX have text
                // views; other characteristics are still cached and may trigger the battery menu
                // refresh or the wind-arrow update.
                Characteristic characteristic = (Characteristic) intent.getSerializableExtra(CharacteristicExtras.EXTRA_CHARACTERISTIC);
                MeasuredValue value = intent.getParcelableExtra(CharacteristicExtras.EXTRA_VALUE);
                onCharacteristicChanged(characteristic, value);
                break;

            case "local.LocationService.EVENT_LOCATION_CHANGED":
                refreshOptionsMenu();
                break;

            case "local.MeasurementService.TRACKING_STARTED":
                TrackingHelper.updateTrackingInfo(this, getMeasurementService());
                break;

            case "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED":
            // Both actions end the search: a found device is connected, a stop without a device
            // becomes the no-sensor error.
            case "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED":
                handleDiscoveryResult(intent);
                break;
        }
    }

    @Override
    public Context getHostContext() {
        return getContext();
    }

    private void chooseAnotherSensor() {
        getMainActivity().showSensorList();
    }

    private String stateName(int stateCode) {
        switch (stateCode) {
            case STATE_CREATED:
                return "CREATED";
            case STATE_INITIALIZING:
                return "INITIALIZING";
            case STATE_ACTIVE:
                return "ACTIVE";
            case STATE_DISCONNECTED:
                return "DISCONNECTED";
            case STATE_DISCOVERING:
                return "DISCOVERING";
            case STATE_NO_SENSOR_FOUND:
                return "NO_SENSOR_FOUND";
            default:
                return "UNKNOWN";
        }
    }

    private void startSensorDiscovery() {
        // Guards against starting a second search while one is running; setState then shows the
        // discovery dialog through updateUi.
        if (STATE_DISCOVERING == state) {
            return;
        }

        Activity activity = getActivity();
        // Without an attached activity the service cannot be started, and the state stays
        // unchanged.
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), SensorDiscoveryService.class);
        intent.setAction("local.SensorDiscoveryService.EVENT_START_DISCOVERY");
        getActivity().startService(intent);
        setState(STATE_DISCOVERING);
    }

    private Application getGalmevelApplication() {
        Activity activity = getActivity();
        // Returns null when the fragment is detached, and every getter built on it passes that
        // null on instead of throwing.
        return activity != null ? (Application) activity.getApplication() : null;
    }

    private LocationService getLocationService() {
        MeasurementService service = getMeasurementService();
        return service != null ? service.getLocationService() : null;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private MeasurementService getMeasurementService() {
        Application application = getGalmevelApplication();
        return application != null ? application.getMeasurementService() : null;
    }

    private SensorService getSensorService() {
        MeasurementService service = getMeasurementService();
        return service != null ? service.getSensorService() : null;
    }

    /**
     * Returns null for characteristics with no text view, such as TRUE_WIND_DIRECTION or
     * BATTERY_LEVEL; callers must check.
     */
    private TextView getValueView(Characteristic characteristic) {
        switch (characteristic) {
            case TRUE_WIND_SPEED:
                return windValue;

            case TEMPERATURE:
                return temperatureValue;

            case HUMIDITY:
                return humidityValue;

            case PRESSURE:
                return pressureValue;

            case UV_INDEX:
                return uvIndexValue;
        }

        return null;
    }

    private String getUnitText(UnitType unitType) {
        // The label depends on the unit chosen in the app settings, for example the unit chosen
        // for SPEED.
        return unitType.getUnit(Application.getSettings(this)).getLabel(getActivity());
    }

    private void handleDiscoveryResult(Intent intent) {
        // Results that arrive when no search is running, such as a late stop event after a device
        // was already picked, are ignored.
        if (STATE_DISCOVERING != state) {
            return;
        }

        dismissDiscoveryDialog();

        // The search is stopped whichever result came first, so only one device is ever taken per
        // discovery.
        Intent stopIntent = new Intent(getActivity(), SensorDiscoveryService.class);
        stopIntent.setAction("local.SensorDiscoveryService.EVENT_STOP_DISCOVERY");
        getActivity().startService(stopIntent);

        // A null intent comes from cancelling the discovery dialog and is treated like a search
        // that found nothing.
        if (intent == null || "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED".equals(intent.getAction())) {
            setStateWithError(STATE_NO_SENSOR_FOUND, R.string.live_error_no_sensor_found);
        } else {
            bluetoothDevice = intent.getParcelableExtra("local.SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE");
            // connectSelectedDevice moves the state out of STATE_DISCOVERING through
            // updateStateFromService.
            connectSelectedDevice();
        }
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    private void dismissDiscoveryDialog() {
        if (discoveryDialog != null) {
            discoveryDialog.dismiss();
            discoveryDialog = null;
        }
    }

    private void resetViews() {
        // Clearing the flag here is what lets updateUi leave the error view; -1 marks that no
        // message is recorded.
        hasError = false;
        errorMessageResId = -1;

        if (mainMeasuresContainer != null) {
            mainMeasuresContainer.setVisibility(View.VISIBLE);
        }

        if (uvIndexContainer != null) {
            uvIndexContainer.setVisibility(View.VISIBLE);
        }

        if (windDirectionContainer != null) {
            windDirectionContainer.setVisibility(View.VISIBLE);
        }

        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }
    }

    private void refreshOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Kept as a separate entry point for the initializing case of updateFromSensorState; it only
     * delegates.
     */
    private void refreshState() {
        updateStateFromService();
    }

    private void onSensorActive() {
        // The state change happens first, so updateUi shows the values before the calibration
        // screen, request code 15, is opened.
        setState(STATE_ACTIVE);

        // Start the compass calibration activity if a calibration is required
        if (CompassHelper.isCalibrationRequired(getContext(), getSensorService())) {
            startCompassCalibration();
        }
    }

    /**
     * Every show… error helper ends in STATE_DISCONNECTED, so setStateWithError always redraws the
     * error panel.
     */
    private void showBluetoothRequired() {
        setStateWithError(STATE_DISCONNECTED, R.string.common_bluetooth_required);
    }

    private void showNotificationsError() {
        dismissConnectingDialog();
        setStateWithError(STATE_DISCONNECTED, R.string.live_error_notifications_configuration);
    }

    private void showDisconnectedError() {
        // If an error is already recorded, null is passed so the earlier message stays in place.
        // DISCONNECTED still forces updateUi to redraw the error view.
        setStateWithError(STATE_DISCONNECTED, hasError ? null : R.string.live_error_disconnected);
    }

    /**
     * Also dismisses the connecting dialog, since this error can arrive while a connection attempt
     * is in progress.
     */
    private void showEspNotSupported() {
        dismissConnectingDialog();
        setStateWithError(STATE_DISCONNECTED, R.string.live_error_esp_not_supported);
    }

    /**
     * Maps the sensor's error code to a message: 3 gives the notifications message, 1 and 2 the
     * ESP message, 5 the Bluetooth-required message, and any other code, including 0, the
     * disconnected message.
     */
    private void showErrorForCode(int errorCode) {
        switch (errorCode) {
            case 3:
                showNotificationsError();
                break;

            case 1:
            case 2:
                showEspNotSupported();
                break;

            case 5:
                showBluetoothRequired();
                break;

            default:
                showDisconnectedError();
        }
    }

    private void onMeasureClicked(View view) {
        Characteristic characteristic;
        // The wind-direction container counts as the wind-speed box, so both open the wind chart.
        if (view == windBox || view == windDirectionContainer) {
            characteristic = Characteristic.TRUE_WIND_SPEED;
        } else if (view == temperatureBox) {
            characteristic = Characteristic.TEMPERATURE;
        } else if (view == humidityBox) {
            characteristic = Characteristic.HUMIDITY;
        } else if (view == pressureBox) {
            characteristic = Characteristic.PRESSURE;
        } else if (view == uvIndexContainer) {
            characteristic = Characteristic.UV_INDEX;
        } else {
            return;
        }

        SensorService service = getSensorService();
        if (service == null) {
            Log.d(TAG, "Cannot show live chart because sensor service is unavailable");
            return;
        }

        // A chart opens only when the service already holds a value for the clicked
        // characteristic; when the sensor model lacks it, an upgrade dialog is offered instead.
        MeasuredValue value = service.getValue(characteristic);
        if (value == null) {
            SkywatchModel model = service.getModel();
            if (model != null && !model.supports(characteristic)) {
                Log.d(TAG, "Cannot show live chart because characteristic " + characteristic + " is not supported by " + model + " sensor");
                showUnsupportedCharacteristic(characteristic);
            } else {
                Log.d(TAG, "Cannot show live chart because no value has been received for characteristic " + characteristic);
            }
            return;
        }

        // Keeps the order of the chart list but only the characteristics with a cached value. For
        // example, if only TEMPERATURE and HUMIDITY were received, the chart screen gets just
        // those two.
        List<Characteristic> supportedCharacteristics = WindHelper.getChartCharacteristics();
        ArrayList<Characteristic> charsWithValues = new ArrayList<>(valuesBundle.size());
        for (Characteristic chartCharacteristic : supportedCharacteristics) {
            if (valuesBundle.containsKey(chartCharacteristic.name())) {
                charsWithValues.add(chartCharacteristic);
            }
        }

        Intent intent = new Intent(getActivity(), LiveChartsActivity.class);
        intent.putExtra(LiveChartsActivity.EXTRA_CHARACTERISTIC, characteristic);
        intent.putExtra(LiveChartsActivity.EXTRA_CHARACTERISTICS, charsWithValues);
        // Request code 11 has no branch of its own in onActivityResult, so when no tracker exists
        // its result ends in refreshSensorStatus.
        startActivityForResult(intent, 11);
    }

    private void connectSensor() {
        // Clears any earlier error first so the new attempt's state can be drawn.
        resetViews();

        // The prerequisites are checked one at a time; each request sets STATE_INITIALIZING and
        // returns, and its result handler calls connectSensor again for the next check.
        if (!BluetoothPermissions.hasPermissions(getContext())) {
            setState(STATE_INITIALIZING);
            BluetoothPermissions.requestPermissions(this, 16);
        } else if (!BluetoothPermissions.isEnabled(bluetoothAdapter)) {
            setState(STATE_INITIALIZING);
            BluetoothPermissions.requestEnable(this, 12);
        } else if (!NotificationPermissions.hasPermission(getContext())) {
            setState(STATE_INITIALIZING);
            NotificationPermissions.requestPermission(this, 13);
        } else if (bluetoothDevice != null) {
            connectSelectedDevice();
        } else if (STATE_CREATED == state || STATE_INITIALIZING == state) {
            startSensorDiscovery();
        } else {
            updateStateFromService();
        }
    }

    private void startTracking() {
        MeasurementService service = getMeasurementService();
        if (service == null) {
            return;
        }

        // Clearing the pending flag makes the permission result call startTracking again rather
        // than onStartTrackingClicked.
        if (!LocationPermissions.hasPermission(getContext())) {
            startTrackingPending = false;
            LocationPermissions.requestPermission(this, 14);
            return;
        }

        TrackingSession session = service.getTrackingSession();
        // The same listener instance clears tracker when the session ends.
        tracker = new TrackingController(this, session, service, trackingListener);
        tracker.start();
    }

    private void updateUi() {
        Log.d(TAG, "Updating UI");

        // Priority order: a recorded error wins, then discovery (also whenever no device is
        // chosen), then the connection state.
        if (hasError) {
            dismissConnectingDialog();
            dismissDiscoveryDialog();
            showError(errorMessageResId);
            return;
        }

        if (STATE_DISCOVERING == state || bluetoothDevice == null) {
            resetViews();
            dismissConnectingDialog();
            showDiscoveryDialog();
            return;
        }

        dismissDiscoveryDialog();

        // STATE_CREATED and STATE_NO_SENSOR_FOUND have no case; the latter is always set with an
        // error message, so the error branch above handles it.
        switch (state) {
            case STATE_INITIALIZING:
                resetViews();
                showConnectingDialog();
                break;

            case STATE_ACTIVE:
                resetViews();
                dismissConnectingDialog();
                refreshEnvironmentalValues();
                break;

            case STATE_DISCONNECTED:
                dismissConnectingDialog();
                // A null id makes showError fall back to the disconnected text.
                showError(null);
                break;
        }
    }

    private void showConnectingDialog() {
        // Only one connecting dialog exists at a time, and none is shown while a tracking session
        // runs.
        if (connectingDialog == null && tracker == null) {
            connectingDialog = ProgressDialog.show(
                    getActivity(),
                    getString(R.string.live_connecting_dialog_title),
                    getString(R.string.live_connecting_dialog_message),
                    true,
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the dialog by back press or outside touch disconnects the
                            // sensor.
                            cancelConnection();
                        }
                    }
            );
        }
    }

    private void showDiscoveryDialog() {
        // An existing dialog is shown again rather than stacked with a second one.
        if (discoveryDialog != null) {
            discoveryDialog.show();
            return;
        }

        discoveryDialog = ProgressDialog.show(
                getActivity(),
                getString(R.string.live_discovery_dialog_title),
                getString(R.string.live_discovery_dialog_message),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the search behaves like a search that found nothing.
                        handleDiscoveryResult(null);
                    }
                }
        );
    }

    private void showError(Integer resId) {
        // mainMeasuresContainer and errorContainer are used without null checks, so this must only
        // run after onCreateView.
        mainMeasuresContainer.setVisibility(View.GONE);

        if (uvIndexContainer != null) {
            uvIndexContainer.setVisibility(View.GONE);
        }

        if (windDirectionContainer != null) {
            windDirectionContainer.setVisibility(View.GONE);
        }

        errorContainer.setVisibility(View.VISIBLE);
        if (resId != null) {
            errorText.setText(resId);
        } else {
            errorText.setText(R.string.live_error_disconnected);
        }

        // The choose-another-sensor button is hidden only after a failed search; every other error
        // offers it.
        chooseAnotherSensorButton.setVisibility(STATE_NO_SENSOR_FOUND != state ? View.VISIBLE : View.GONE);
    }

    private void showPermissionDialog() {
        // The reference is kept until the user closes the dialog, so onResume can show it again
        // after the fragment was paused.
        permissionDialog = NotificationPermissions.showUnavailableDialog(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog = null;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionDialog = null;
                    }
                }
        );
    }

    private void showTrackingDialog() {
        // Called only from onSaveClicked after it has checked that locationService is non-null.
        LocationService locationService = getLocationService();
        trackingDialog = NotificationPermissions.showConfirmDialog(
                getActivity(),
                locationService.getLocationStatus(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the reference first, then starts tracking, which may
                        // still ask for location permission.
                        trackingDialog = null;
                        startTracking();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackingDialog = null;
                    }
                });
    }

    private void openSensorDetails() {
        SensorService service = getSensorService();
        if (service == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), SensorDetailsActivity.class);
        intent.putExtra(SensorDetailsActivity.EXTRA_SENSOR_INFO, service.getSensorInfo());
        // Request code 8 matches the choose-another-sensor branch in onActivityResult.
        startActivityForResult(intent, 8);
    }

    private void openTrackingInfo() {
        // On BL1000 the info is shown in place through TrackingHelper; otherwise a separate screen
        // opens with request code 10.
        if (Application.isBl1000()) {
            TrackingHelper.showTrackingInfo(getContext(), this, getMeasurementService());
        } else {
            startActivityForResult(TrackingHelper.createTrackingInfoIntent(getActivity()), 10);
        }
    }

    private void showUnsupportedCharacteristic(Characteristic characteristic) {
        // The dialog appears only when some model supports the characteristic and that model has a
        // message below; every other case just logs a warning.
        SkywatchModel model = SkywatchModel.findSupporting(characteristic);
        if (model == null) {
            Log.w(TAG, "No Galmevel BL model found supporting characteristic " + characteristic);
            return;
        }

        int messageId;
        switch (model) {
            case GALMEVEL_BL_300:
                messageId = R.string.live_unsupported_galmevel_bl_100_required;
                break;

            case GALMEVEL_BL_400:
                messageId = R.string.live_unsupported_galmevel_bl_200_required;
                break;

            case GALMEVEL_BL_500:
                messageId = R.string.live_unsupported_galmevel_bl_300_required;
                break;

            default:
                Log.w(TAG, "No unsupported message found for Galmevel BL model " + model);
                return;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.live_unsupported_dialog_title);
        builder.setMessage(messageId);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setPositiveButton(R.string.live_unsupported_buy_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button opens the purchase link from the string resources in
                        // whatever app handles ACTION_VIEW.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.live_unsupported_buy_url))));
                    }
                });

        builder.show();
    }

    private void applyWindColor(final int level, final boolean isMuted) {
        // Wind levels can arrive before the views exist, so the call is ignored without a wind
        // box.
        if (windBox == null)
            return;

        // Level 0 always uses the normal colour, levels 1 and 2 use the warning or danger colour
        // only when isMuted is true, and any other level leaves the background as it is.
        if (level == 0)
            ReceiverUtils.setBackgroundColor(getContext(), windBox, R.color.wind_speed_normal);

        if (level == 1)
            ReceiverUtils.setBackgroundColor(getContext(), windBox, (isMuted) ? R.color.wind_speed_warning : R.color.wind_speed_normal);

        if (level == 2)
            ReceiverUtils.setBackgroundColor(getContext(), windBox, (isMuted) ? R.color.wind_speed_danger : R.color.wind_speed_normal);
    }

    private void connectSelectedDevice() {
        MeasurementService service = getMeasurementService();
        // Assumes the measurement service is bound; it is reached from connectSensor and from a
        // discovery result.
        service.connectSensor(bluetoothDevice);
        updateStateFromService();
        refreshOptionsMenu();
    }

    private void onStartTrackingClicked() {
        if (!LocationPermissions.hasPermission(getContext())) {
            // The pending flag makes the location-permission result come back to this method, so
            // tracking starts the same way once permission is granted.
            startTrackingPending = true;
            LocationPermissions.requestPermission(this, 14);
        } else if (Application.isBl1000()) {
            TrackingHelper.startTracking(getContext(), this, getMeasurementService());
        } else {
            // Request code 9 has no branch of its own in onActivityResult, so when no tracker
            // exists its result ends in refreshSensorStatus.
            startActivityForResult(TrackingHelper.createStartTrackingIntent(getActivity()), 9);
        }
    }

    private void toggleAlerts() {
        valueTracker.toggleAlerts();
        // Invalidates the menu so onPrepareOptionsMenu runs again after the toggle.
        refreshOptionsMenu();
    }

    private void updateStateFromService() {
        Log.d(TAG, "Updating state from sensor service");

        String message;
        SensorService service = getSensorService();
        if (service != null) {
            // Active is checked before initializing; a service that is neither counts as
            // disconnected, and a missing service counts as initializing until it binds.
            if (service.isActive()) {
                message = "Active state";
                Log.d(TAG, message);
                setState(STATE_ACTIVE);
                return;
            } else if (!service.isInitializing()) {
                message = "Disconnected state";
                Log.d(TAG, message);
                setState(STATE_DISCONNECTED);
                return;
            } else {
                message = "Initializing state";
            }
        } else {
            message = "Initializing state (waiting for sensor service)";
        }

        Log.d(TAG, message);
        setState(STATE_INITIALIZING);
    }

    private void refreshSensorStatus() {
        updateFromSensorState(null);
    }

    private void updateFromSensorState(Intent intent) {
        // A missing service is treated as an error with code 0, which falls to the disconnected
        // message.
        SensorService service = getSensorService();
        if (service == null || service.hasError()) {
            int errorCode;
            // The code comes from the broadcast extra when there is one, defaulting to 0,
            // otherwise from the service.
            if (intent != null) {
                errorCode =  intent.getIntExtra(SensorService.EXTRA_ERROR_CODE, 0);
            } else if (service != null) {
                errorCode = service.getErrorCode();
            } else {
                errorCode = 0;
            }
            showErrorForCode(errorCode);
        } else if (service.isInitializing()) {
            refreshState();
        } else if (service.isActive()) {
            onSensorActive();
        }
    }

    private void updateUvIndexColor(MeasuredValue value) {
        // The colour is only set while the UV container exists and is visible, so hidden or
        // missing layouts are skipped.
        if (getActivity() == null || getActivity().isFinishing() || uvIndexContainer == null || uvIndexContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        AppSettings settings = Application.getSettings(this);
        if (settings == null) {
            return;
        }

        int currentIndex = value.getIntValue(settings);
        int colorId;
        
        // Bands: below 3 low, 3 to 5 moderate, 6 and 7 high, 8 to 10 very high, 11 and above
        // extreme. For example, an index of 7 fails the first two tests and gets the high colour.
        if (currentIndex < 3) {
            colorId = R.color.uv_index_low;
        } else if (currentIndex < 6) {
            colorId = R.color.uv_index_moderate;
        } else if (currentIndex < 8) {
            colorId = R.color.uv_index_high;
        } else if (currentIndex < 11) {
            colorId = R.color.uv_index_very_high;
        } else {
            colorId = R.color.uv_index_extreme;
        }
        
        // The layout background must be a GradientDrawable for this cast; mutate keeps the colour
        // change off other views that share it, and alpha 127 is about half of 255.
        GradientDrawable background = ((GradientDrawable) uvIndexContainer.getBackground().mutate());
        background.setColor(getResources().getColor(colorId));
        background.setAlpha(127);
        background.invalidateSelf();
    }

    private void refreshCharacteristic(Characteristic characteristic) {
        SensorService service = getSensorService();
        if (service == null) {
            return;
        }

        onCharacteristicChanged(
                characteristic,
                service.getValue(characteristic)
        );
    }

    private void onCharacteristicChanged(Characteristic characteristic, MeasuredValue value) {
        // Battery changes only refresh the menu, where the battery state is presumably shown
        // through the menu helpers.
        if (Characteristic.BATTERY_LEVEL.equals(characteristic)) {
            refreshOptionsMenu();
        }

        TextView textView = getValueView(characteristic);
        AppSettings settings = Application.getSettings(this);

        if (null != textView && null != settings) {
            // A null value writes the not-available text; the settings pick the display unit.
            String text = (value != null) ? value.format(settings) : getString(R.string.common_na);
            textView.setText(text);
        }

        // Only non-null values are cached, so the bundle always holds the last real reading.
        if (value != null) {
            valuesBundle.putParcelable(characteristic.name(), value);
        }

        if (Characteristic.UV_INDEX.equals(characteristic) && value != null) {
            updateUvIndexColor(value);
        } else if (Characteristic.TRUE_WIND_DIRECTION.equals(characteristic) && value != null) {
            updateWindDirection();
        } else if (Characteristic.TRUE_WIND_SPEED.equals(characteristic) && value != null) {
            updateWindSpeedDisplay(value);
        }
    }

    private void refreshEnvironmentalValues() {
        // Pulls the current value of each environmental characteristic from the service, so the
        // screen is filled right after the sensor becomes active, without waiting for broadcasts.
        for (Characteristic characteristic : Characteristic.forGroup(CharacteristicGroup.ENVIRONMENTAL_SENSING)) {
            refreshCharacteristic(characteristic);
        }
    }

    private void updateWindSpeedDisplay(MeasuredValue value) {
        // Wind speed reaches the value tracker only while the wind-direction container exists and
        // is visible.
        if (getActivity() == null || getActivity().isFinishing() || windDirectionContainer == null || windDirectionContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        AppSettings settings = Application.getSettings(this);
        if (settings == null) {
            return;
        }

        // ValueTracker has this fragment as its listener and reports wind levels back through
        // onWindLevelChanged.
        valueTracker.onWindSpeed(value, settings);
    }

    private void updateWindDirection() {
        if (getActivity() == null || getActivity().isFinishing() || windDirectionArrow == null) {
            return;
        }

        Double heading = WindHelper.getWindDirection(getMeasurementService());
        if (heading == null) {
            return;
        }

        // Adds a fixed -45 degree offset and moves the angle up by a full turn. For heading 90 the
        // target is 405.
        float rotation = -45f + heading.floatValue() + 360f;
        float currentRotation = windDirectionArrow.getRotation();
        // Picks whichever of target and target plus 360 is closer to the current rotation. For
        // target 405 and current 700, 765 is 65 away and 405 is 295 away, so 765 is used.
        boolean turnClockwise =  Math.abs((rotation + 360f) - currentRotation) <= Math.abs(rotation - currentRotation);
        if (turnClockwise) {
            // Adjust the angle so that the animation goes into the right direction
            rotation += 360f;
        }

        windDirectionArrow.animate()
                .setDuration(750)
                .rotation(rotation)
                .start();
    }

    private void cancelConnection() {
        MeasurementService service = getMeasurementService();
        if (service != null) {
            // Does nothing when the measurement service is not bound.
            service.disconnectSensor();
        }
    }

    private void setState(int state) {
        // A null error leaves any recorded error and its message untouched.
        setStateWithError(state, null);
    }

    private void setStateWithError(int newState, Integer errorResId) {
        // The new state is stored even when unchanged, so callers can reuse this method to force a
        // redraw with an error.
        boolean changed = newState != state;
        state = newState;

        if (errorResId != null) {
            hasError = true;
            // updateUi passes it straight to showError as the text to display.
            errorMessageResId = errorResId;
        }

        if (changed) {
            Log.d(TAG, "Changed live fragment state to " + newState + " (" + stateName(newState) + ")");
        }

        // Redraws when the state changes, when a new error is recorded, or always for
        // DISCONNECTED, so repeated disconnects still update the error panel.
        if (changed || errorResId != null || STATE_DISCONNECTED == newState) {
            updateUi();
            refreshOptionsMenu();
        }
    }

    private void onSaveClicked() {
        LocationService locationService = getLocationService();
        // Three outcomes: no or unavailable location service shows the notification-permission
        // dialog, a ready location starts tracking, and otherwise the user is asked to confirm
        // first.
        if (locationService == null || !locationService.isAvailable()) {
            showPermissionDialog();
        } else if (locationService.getLocationStatus().isReady()) {
            startTracking();
        } else {
            showTrackingDialog();
        }
    }

    private void startCompassCalibration() {
        Intent intent = new Intent(getActivity(), SensorCompassCalibrationActivity.class);
        // Request code 15 has no branch of its own in onActivityResult; without a tracker, the
        // result leads to refreshSensorStatus.
        startActivityForResult(intent, 15);
    }

    @Override
    public MenuItem getTrackingInfoItem() {
        // Null until onCreateOptionsMenu has run.
        return trackingInfoItem;
    }

    @Override
    public Handler getHandler() {
        // Created in onCreate, so it posts to the thread that created the fragment.
        return handler;
    }

    @Override
    public Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    @Override
    public void setPendingRunnable(Runnable runnable) {
        // Only stored here; the fragment itself never runs or removes it.
        pendingRunnable = runnable;
    }
}
