/*
 * Shows one fragment at a time in the content view: a LiveFragment on first creation,
 * SettingsFragment from the menu, and a LiveFragment for a chosen device from the sensor picker.
 * showSensorList joins a discovery receiver, the SensorDiscoveryService start and stop commands,
 * and an AlertDialog. The dialog's dismissal both unregisters the receiver and stops discovery, so
 * both last exactly as long as the dialog.
 */
package ch.galmevel.windooble.android;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import app.settings.SettingsFragment;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.sensor.SensorDiscoveryService;
import ch.galmevel.windooble.android.ui.live.LiveFragment;

import helpers.ReceiverUtils;

/**
 * Shows the live screen; its menu opens the settings, and {@link #showSensorList()} lets the user
 * pick another sensor.
 */
public class MainActivity extends AppCompatActivity {

    private static final int MENU_SETTINGS = Menu.FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the shown fragment itself. Adding
        // another here would replace the restored one with a fresh one.
        if (savedInstanceState == null) {
            showFragment(new LiveFragment(), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order 100 sets where this item sorts among any other items in the menu.
        menu.add(Menu.NONE, MENU_SETTINGS, 100, R.string.action_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            // Put on the back stack, so Back pops the settings and returns to the previous screen.
            showFragment(new SettingsFragment(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Lists the sensors that discovery finds; the one picked is shown in a new live screen.
     */
    public void showSensorList() {
        // devices and the adapter grow in step, so a row's position is also the index of its
        // device.
        final List<BluetoothDevice> devices = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Each discovery broadcast adds one row.
        final BroadcastReceiver receiver = ReceiverUtils.createReceiver(intent -> {
            BluetoothDevice device = intent.getParcelableExtra(SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE);
            devices.add(device);
            adapter.add(device.getName() + " (" + device.getAddress() + ")");
        });
        ReceiverUtils.registerReceiver(this, receiver, SensorDiscoveryService.EVENT_DEVICE_DISCOVERED);
        // Started after the receiver is registered, so an early result is not missed.
        startService(new Intent(this, SensorDiscoveryService.class).setAction(SensorDiscoveryService.EVENT_START_DISCOVERY));
        new AlertDialog.Builder(this)
                .setTitle(R.string.live_sensor_list_title)
                .setAdapter(adapter, (dialog, which) -> {
                    Bundle args = new Bundle();
                    args.putParcelable("BLUETOOTH_DEVICE", devices.get(which));
                    Fragment fragment = new LiveFragment();
                    fragment.setArguments(args);
                    // Not put on the back stack: the chosen sensor's screen replaces the current
                    // one instead of stacking over it.
                    showFragment(fragment, false);
                })
                .setNegativeButton(R.string.common_cancel, null)
                .setOnDismissListener(dialog -> {
                    // Runs however the dialog closes (a pick, Cancel or Back), so discovery is
                    // stopped each time.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                    startService(new Intent(this, SensorDiscoveryService.class).setAction(SensorDiscoveryService.EVENT_STOP_DISCOVERY));
                })
                .show();
    }
}
