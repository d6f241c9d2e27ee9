/*
 * Shows app information and lets the user set the map scale, which the slider writes to the "P"
 * preferences under P_MAP_SCALE on every change. The scale read at creation is kept in
 * scaleBefore, and on leaving, onBackPressed compares the stored value with it; if they differ it
 * restarts MainActivity in a fresh task so the new scale takes effect. The page also shows the
 * thanks text as HTML with tappable links, and the package version name.
 */
package red.lilu.outmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.material.slider.Slider;

public class ActivityAppInfo extends AppCompatActivity {
    private static final String T = "调试";
    private SharedPreferences preferences;
    /**
     * Scale stored when the page opened, or 0 if none was ever saved; it is compared on back to
     * decide whether a restart is needed.
     */
    private float scaleBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        preferences = getSharedPreferences("P", Context.MODE_PRIVATE);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_info);

        scaleBefore = preferences.getFloat("P_MAP_SCALE", 0);
        Slider slider = findViewById(R.id.slider_scale);
        slider.setValue(scaleBefore);
        slider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // Saved on every change, not only on leaving, so no separate save step exists;
                // onBackPressed finds the change by comparing with scaleBefore.
                preferences.edit().putFloat("P_MAP_SCALE", value).apply();
            }
        });

        TextView textThanks = findViewById(R.id.text_thanks);
        textThanks.setText(HtmlCompat.fromHtml(getString(R.string.thinks), HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Without LinkMovementMethod the links in the HTML text would display but not respond to
        // taps.
        textThanks.setMovementMethod(LinkMovementMethod.getInstance());

        // 在页面显示版本
        String version = "……";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // If the lookup fails, the placeholder stays, so the version line still renders.
            Log.w(T, exception);
        }
        ((TextView) findViewById(R.id.text_version)).setText(String.format("版本：%s", version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same path as the back key, so the scale check runs there
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d(T, "返回");
        // 先确定是否有改变比例，以确定是否需要重启，因为页面可以通过滑动直接改变比例的保留
        if (preferences.getFloat("P_MAP_SCALE", 0) != scaleBefore) {
            // 重启首页，使新比例即时生效
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Together these flags clear the task and start a fresh MainActivity, so the map is
            // built again with the new scale.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }
}
