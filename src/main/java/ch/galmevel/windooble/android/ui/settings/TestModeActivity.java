/*
 * Puts a TestModeFragment into the activity's content view.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.TestModeFragment;

/**
 * Hosts {@link TestModeFragment}.
 */
public class TestModeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the fragment itself; replacing it again
        // would create a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TestModeFragment()).commit();
        }
    }
}
