/*
 * Shows the privacy policy HTML from resources with tappable links and returns the user's choice:
 * accept clears P_SHOW_PRIVACY_POLICY in the P preferences and returns RESULT_OK, while cancel
 * returns RESULT_CANCELED and leaves the flag unchanged.
 */
package red.lilu.outmap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

public class ActivityPrivacyPolicy extends AppCompatActivity {
    private static final String T = "调试";

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // Tapping outside does not close the screen, leaving the buttons as the way to answer.
        setFinishOnTouchOutside(false);
        preferences = getSharedPreferences("P", MODE_PRIVATE);

        TextView text_content = findViewById(R.id.text_content);
        String content = getString(R.string.privacy_policy);
        text_content.setText(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT));
        text_content.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply saves in the background, while the result is set right away.
                preferences.edit().putBoolean("P_SHOW_PRIVACY_POLICY", false).apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
