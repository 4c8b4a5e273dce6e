/*
 * Shows the terms text. It adds an accept button that finishes with RESULT_OK only when acceptance
 * is required and the screen is not view only.
 */
package ch.galmevel.windooble.android.ui.terms;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.bl1000.R;

/**
 * Shows the terms of use; the accept button shows only when acceptance is required and the screen
 * is not view only.
 */
public class TermsActivity extends AppCompatActivity {

    public static final String EXTRA_VIEW_ONLY = "ch.galmevel.windooble.android.ui.terms.EXTRA_VIEW_ONLY";
    public static final String EXTRA_ACCEPT_REQUIRED = "ch.galmevel.windooble.android.ui.terms.EXTRA_ACCEPT_REQUIRED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.terms_text);
        layout.addView(text);
        // Both extras default to false, so with no extras there is no button. View only wins even
        // when acceptance is required.
        if (getIntent().getBooleanExtra(EXTRA_ACCEPT_REQUIRED, false) && !getIntent().getBooleanExtra(EXTRA_VIEW_ONLY, false)) {
            Button accept = new Button(this);
            accept.setText(R.string.terms_accept);
            accept.setOnClickListener(v -> {
                // Leaving through back gives the default RESULT_CANCELED, so only this button
                // signals acceptance.
                setResult(RESULT_OK);
                finish();
            });
            layout.addView(accept);
        }
        setContentView(layout);
    }
}
