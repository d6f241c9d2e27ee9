/*
 * Creates or edits a track's name, description and tags in Realm, the same way the place form
 * works but without coordinates: a uuid extra selects edit mode, OK requires a name, saves in one
 * transaction and returns the track's uuid.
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

public class ActivityTrackForm extends AppCompatActivity {
    private static final String T = "调试";

    private static final int REQUEST_CODE_ACTIVITY_CONVERT = 10;

    /**
     * Opened in onCreate and closed in onDestroy; dbTrack belongs to this instance.
     */
    private Realm realm;
    /**
     * Null in create mode until the save creates the record under a random UUID.
     */
    private DbTrack dbTrack;

    private TextInputEditText text_name;
    private TextInputEditText text_text;
    private TextInputEditText text_tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_form);

        TextView text_title = findViewById(R.id.text_title);
        text_name = findViewById(R.id.text_name);
        text_text = findViewById(R.id.text_text);
        text_tags = findViewById(R.id.text_tags);

        Intent intent = getIntent();
        String trackUuid = intent.getStringExtra("uuid");
        realm = Realm.getDefaultInstance();
        if (trackUuid != null) {
            // 编辑模式
            dbTrack = realm.where(DbTrack.class).equalTo("uuid", trackUuid).findFirst();
            text_name.setText(dbTrack.getName());
            text_text.setText(dbTrack.getText());
            List<String> tags = new ArrayList<>();
            for (DbTag dbTag : dbTrack.getTags()) {
                tags.add(dbTag.getName());
            }
            text_tags.setText(TextUtils.join(" ", tags));
            text_title.setText("修改轨迹信息");
        }
        else {
            // 新建模式
            text_title.setText("添加轨迹信息");
        }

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

                // Only the name is required; the description and tags may be empty.
                if (text_name.getText().length() == 0) {
                    text_name.setError("必须填写");
                    isErrored = true;
                }

                if (isErrored) {
                    return;
                }

                // The record is created inside the transaction, so a failed validation never
                // leaves an empty track behind.
                realm.beginTransaction();
                if (dbTrack == null) {
                    dbTrack = realm.createObject(DbTrack.class, UUID.randomUUID().toString());
                }
                dbTrack.setName(text_name.getText().toString());
                dbTrack.setText(text_text.getText().toString());
                String tagText = text_tags.getText().toString();
                // An empty tag field keeps the stored tags. Otherwise the space-split list
                // replaces them; the empty pieces of repeated spaces are skipped.
                if (!tagText.isEmpty()) {
                    // 用输入的标签替换原有标签
                    dbTrack.getTags().clear();
                    for (String tag : tagText.split(" ")) {
                        if (tag.isEmpty()) continue;
                        DbTag dbTag = new DbTag();
                        dbTag.setName(tag);
                        realm.copyToRealmOrUpdate(dbTag);
                        dbTrack.getTags().add(dbTag);
                    }
                }
                realm.insertOrUpdate(dbTrack);
                realm.commitTransaction();

                Log.i(T, "保存轨迹:" + dbTrack.getUuid());

                // The uuid is returned so the caller can find the saved track.
                Intent intent = new Intent();
                intent.putExtra("uuid", dbTrack.getUuid());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Releases the Realm; the managed dbTrack cannot be used afterward.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
