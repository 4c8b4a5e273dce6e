/*
 * Builds an email field, a password field and a log-in button. The click checks both fields, then
 * calls the application's community account logIn. It finishes with RESULT_LOGGED_IN only when
 * logIn returns true.
 */
package ch.galmevel.windooble.android.ui.settings;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.bl1000.R;

/**
 * Logs in to the community: a log-in that the server accepts keeps the user name and closes with
 * result code 1; an empty field or a refused log-in shows a message and stays.
 */
public class CommunityAccountLoginActivity extends AppCompatActivity {

    public static final int RESULT_LOGGED_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(this);
        email.setHint(R.string.login_email);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(this);
        password.setHint(R.string.login_password);
        // The class plus password variation hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button logIn = new Button(this);
        logIn.setText(R.string.login_button);
        logIn.setOnClickListener(v -> {
            // The email is trimmed but the password is taken exactly as typed, so spaces in it
            // count.
            String e = email.getText().toString().trim();
            String p = password.getText().toString();
            // A whitespace-only email counts as empty after trimming.
            if (e.isEmpty() || p.isEmpty()) {
                Toast.makeText(this, R.string.login_fields_required, Toast.LENGTH_SHORT).show();
            } else if (!((Application) getApplication()).getCommunityAccount().logIn(e, p)) {
                Toast.makeText(this, R.string.login_refused, Toast.LENGTH_SHORT).show();
            } else {
                setResult(RESULT_LOGGED_IN);
                finish();
            }
        });
        layout.addView(email);
        layout.addView(password);
        layout.addView(logIn);
        setContentView(layout);
    }
}
