/*
 * Converts a coordinate typed as degrees, minutes and seconds into signed decimal longitude and
 * latitude and returns them to the caller. Two radio groups set the isWest and isNorth flags as
 * the user clicks. OK parses the six integer fields, applies the hemisphere signs and returns the
 * formatted values as "lon" and "lat" string extras with RESULT_OK. Cancel finishes with no result
 * set.
 */
package red.lilu.outmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

public class ActivityCoordinateDmsForm extends AppCompatActivity {
    private static final String T = "调试";
    private TextInputEditText text_lon_d,
            text_lon_m,
            text_lon_s,
            text_lat_d,
            text_lat_m,
            text_lat_s;
    /**
     * Defaults to east; only a click that leaves a button checked changes it.
     */
    private boolean isWest = false;

    /**
     * Picks the hemisphere from the clicked view's id; any other id is ignored.
     */
    public void onLonRadioClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.lonEast:
                if (checked) isWest = false;
                break;
            case R.id.lonWest:
                if (checked) isWest = true;
                break;
        }
    }

    /**
     * Defaults to north, so a southern latitude must be chosen before pressing OK.
     */
    private boolean isNorth = true;

    public void onLatRadioClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.latNorth:
                if (checked) isNorth = true;
                break;
            case R.id.latSouth:
                if (checked) isNorth = false;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate_dms_form);

        text_lon_d = findViewById(R.id.text_lon_d);
        text_lon_m = findViewById(R.id.text_lon_m);
        text_lon_s = findViewById(R.id.text_lon_s);
        text_lat_d = findViewById(R.id.text_lat_d);
        text_lat_m = findViewById(R.id.text_lat_m);
        text_lat_s = findViewById(R.id.text_lat_s);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Integer lon_d = Integer.valueOf(text_lon_d.getText().toString());
                    Integer lon_m = Integer.valueOf(text_lon_m.getText().toString());
                    Integer lon_s = Integer.valueOf(text_lon_s.getText().toString());
                    Integer lat_d = Integer.valueOf(text_lat_d.getText().toString());
                    Integer lat_m = Integer.valueOf(text_lat_m.getText().toString());
                    Integer lat_s = Integer.valueOf(text_lat_s.getText().toString());
                    // Minutes are turned into seconds, seconds are added, and the total is divided
                    // by 3600. For example, 116°23'30" gives 116 + (23*60 + 30)/3600 = 116 +
                    // 1410/3600 ≈ 116.3917. Casting lon_m to double first keeps the division from
                    // truncating to an integer.
                    double lon = lon_d + ((double) lon_m * 60 + lon_s) / 3600;
                    // The sign is applied to the whole sum, so 0°30'00" west becomes -0.5, not
                    // just a negated degree part.
                    if (isWest) lon = -lon;
                    double lat = lat_d + ((double) lat_m * 60 + lat_s) / 3600;
                    if (!isNorth) lat = -lat;
                    Log.i("转换结果", lon + "," + lat);
                    Intent intent = new Intent();
                    intent.putExtra("lon", Promise.LATLON_FORMAT.format(lon));
                    intent.putExtra("lat", Promise.LATLON_FORMAT.format(lat));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "转换出错，检查输入是否正确完整！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
