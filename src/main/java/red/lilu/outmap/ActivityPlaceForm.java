/*
 * Creates or edits a saved place in Realm: with a uuid extra it loads that place into the fields,
 * otherwise it starts blank with the coordinates passed in. Two converter screens can send
 * longitude and latitude text back into the fields. On OK the inputs are validated, then written
 * in one Realm transaction under the existing or a new random UUID, and the uuid goes back to the
 * caller. The Realm opened in onCreate is closed in onDestroy.
 */
package red.lilu.outmap;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActivityPlaceForm extends AppCompatActivity {
    private static final String T = "调试";

    /**
     * Shared by both converter screens, since each returns the same lon and lat string extras.
     */
    private static final int REQUEST_CODE_ACTIVITY_CONVERT = 10;

    /**
     * Opened in onCreate and closed in onDestroy; dbPlace is a managed object of this instance and
     * is usable only while it is open.
     */
    private Realm realm;
    /**
     * Null in create mode until the save creates the record.
     */
    private DbPlace dbPlace;

    private TextInputEditText text_lon;
    private TextInputEditText text_lat;
    private TextInputEditText text_name;
    private TextInputEditText text_text;
    private TextInputEditText text_tags;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled converter or a result without data leaves the fields unchanged.
        if (requestCode == REQUEST_CODE_ACTIVITY_CONVERT && resultCode == RESULT_OK && data != null) {
            text_lon.setText(data.getStringExtra("lon"));
            text_lat.setText(data.getStringExtra("lat"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_form);

        TextView text_title = findViewById(R.id.text_title);
        text_lon = findViewById(R.id.text_lon);
        text_lat = findViewById(R.id.text_lat);
        text_name = findViewById(R.id.text_name);
        text_text = findViewById(R.id.text_text);
        text_tags = findViewById(R.id.text_tags);

        Intent intent = getIntent();
        // Missing extras default to 0.0; in edit mode both are replaced by the stored place's
        // values.
        double initLon = intent.getDoubleExtra("lon", 0.0);
        double initLat = intent.getDoubleExtra("lat", 0.0);
        String placeUuid = intent.getStringExtra("uuid");
        realm = Realm.getDefaultInstance();
        if (placeUuid != null) {
            // 编辑模式
            dbPlace = realm.where(DbPlace.class).equalTo("uuid", placeUuid).findFirst();
            initLon = dbPlace.getLon();
            initLat = dbPlace.getLat();
            text_name.setText(dbPlace.getName());
            text_text.setText(dbPlace.getText());
            List<String> tags = new ArrayList<>();
            for (DbTag dbTag : dbPlace.getTags()) {
                tags.add(dbTag.getName());
            }
            text_tags.setText(TextUtils.join(" ", tags));
            text_title.setText("修改地点信息");
        }
        else {
            // 新建模式
            text_title.setText("添加地点信息");
        }

        // A zero coordinate counts as absent, so a place with longitude or latitude exactly 0.0
        // shows both fields empty.
        if (initLon != 0.0 && initLat != 0.0) {
            text_lon.setText(Promise.LATLON_FORMAT.format(initLon));
            text_lat.setText(Promise.LATLON_FORMAT.format(initLat));
        }

        findViewById(R.id.button_mars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), ActivityCoordinateMarsForm.class), REQUEST_CODE_ACTIVITY_CONVERT);
            }
        });

        findViewById(R.id.button_dms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), ActivityCoordinateDmsForm.class), REQUEST_CODE_ACTIVITY_CONVERT);
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isErrored = false;

                // Every field is checked before returning, so all errors show at once; longitude
                // must lie within ±175 and latitude within ±85, bounds included.
                if (text_lon.getText().length() == 0) {
                    text_lon.setError("必须输入");
                    isErrored = true;
                }
                else {
                    // Text that is not a number, such as a lone "-" or ".", is a value error.
                    Double lon = Promise.parseDouble(text_lon.getText().toString());
                    if (lon == null || lon < -175 || lon > 175) {
                        text_lon.setError("数值错误");
                        isErrored = true;
                    }
                }

                if (text_lat.getText().length() == 0) {
                    text_lat.setError("必须输入");
                    isErrored = true;
                }
                else {
                    Double lat = Promise.parseDouble(text_lat.getText().toString());
                    if (lat == null || lat < -85 || lat > 85) {
                        text_lat.setError("数值错误");
                        isErrored = true;
                    }
                }

                if (text_name.getText().length() == 0) {
                    text_name.setError("必须填写");
                    isErrored = true;
                }

                if (isErrored) {
                    return;
                }

                // The new record is created inside the transaction, so a failed validation never
                // leaves an empty place behind; a new place gets a random UUID as its key.
                realm.beginTransaction();
                if (dbPlace == null) {
                    dbPlace = realm.createObject(DbPlace.class, UUID.randomUUID().toString());
                }
                dbPlace.setLon(Double.valueOf(text_lon.getText().toString()));
                dbPlace.setLat(Double.valueOf(text_lat.getText().toString()));
                dbPlace.setName(text_name.getText().toString());
                dbPlace.setText(text_text.getText().toString());
                String tagText = text_tags.getText().toString();
                // An empty tag field keeps the stored tags. Otherwise the tags are split on single
                // spaces and replace the old list; the empty pieces of repeated spaces are skipped.
                if (!tagText.isEmpty()) {
                    // 用输入的标签替换原有标签
                    dbPlace.getTags().clear();
                    for (String tag : tagText.split(" ")) {
                        if (tag.isEmpty()) continue;
                        DbTag dbTag = new DbTag();
                        dbTag.setName(tag);
                        realm.copyToRealmOrUpdate(dbTag);
                        dbPlace.getTags().add(dbTag);
                    }
                }
                realm.insertOrUpdate(dbPlace);
                realm.commitTransaction();

                Log.i(T, "保存地点:" + dbPlace.getUuid());

                // The caller receives the saved place's uuid under the same key used to open a
                // place for editing.
                Intent intent = new Intent();
                intent.putExtra("uuid", dbPlace.getUuid());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
