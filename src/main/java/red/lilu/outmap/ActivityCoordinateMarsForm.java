/*
 * Takes a typed longitude and latitude, converts them with
 * ChinaCoordinateTransformUtil.gcj02ToWgs84, and returns the result to the caller as "lon" and
 * "lat" string extras with RESULT_OK. OK validates both fields before converting. Cancel closes
 * without setting a result.
 */
package red.lilu.outmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

public class ActivityCoordinateMarsForm extends AppCompatActivity {
    private static final String T = "调试";
    private TextInputEditText text_lon, text_lat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate_mars_form);
        text_lon = findViewById(R.id.text_lon);
        text_lat = findViewById(R.id.text_lat);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;
                // Both fields are checked before returning, so each empty or non-numeric field
                // shows its own error at the same time.
                if (Promise.parseDouble(text_lon.getText().toString()) == null) {
                    text_lon.setError("数值错误");
                    error = true;
                }
                if (Promise.parseDouble(text_lat.getText().toString()) == null) {
                    text_lat.setError("数值错误");
                    error = true;
                }
                // Returning here keeps the form open with the field errors visible and no result
                // set.
                if (error) return;
                // The fields are parsed again with Double.valueOf for the conversion. Index 0 of
                // the returned array is written as lon and index 1 as lat, matching the argument
                // order.
                double[] location = ChinaCoordinateTransformUtil.gcj02ToWgs84(
                        Double.valueOf(text_lon.getText().toString()),
                        Double.valueOf(text_lat.getText().toString())
                );
                Intent intent = new Intent();
                intent.putExtra("lon", Promise.LATLON_FORMAT.format(location[0]));
                intent.putExtra("lat", Promise.LATLON_FORMAT.format(location[1]));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
