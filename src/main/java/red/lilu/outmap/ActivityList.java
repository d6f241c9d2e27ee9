/*
 * Builds a scrolling list with one row per stored track, then one per place, and keeps each row in
 * a uuid-keyed map so later refreshes, deletions and checked-row lookups find it. Form results and
 * imports add uuids to the edit lists and refresh rows through showRow. delete moves checked uuids
 * into the delete lists, and the exports hand the checked uuids to background tasks and share the
 * file they produce. Every way out, a tapped row or the back key, goes through back, which packs
 * the four lists and the chosen target into the result.
 */
package red.lilu.outmap;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.LocalDateTime;

/**
 * Lists every track and place. Picking one shows it on the map, rows can be edited, and the checked
 * ones deleted or exported; files can be imported. It always returns RESULT_OK with lineEditList,
 * placeEditList, lineDeleteList, placeDeleteList (uuids) and lineTo / placeTo ("" for none).
 */
public class ActivityList extends AppCompatActivity {
    /**
     * Distinct request codes let onActivityResult tell a track form, a place form and the document
     * picker apart.
     */
    private static final int REQUEST_CODE_TRACK_FORM = 1;
    private static final int REQUEST_CODE_PLACE_FORM = 2;
    private static final int REQUEST_CODE_IMPORT = 3;

    /**
     * Opened in onCreate before any row is built; showRow reads each record's name and tags
     * through it.
     */
    private Realm realm;
    private LinearLayout list;
    // uuid -> 行
    private LinkedHashMap<String, View> lineRowMap = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so checked returns uuids in the order rows appear on screen.
     */
    private LinkedHashMap<String, View> placeRowMap = new LinkedHashMap<>();
    /**
     * Uuids reported back as edited; the form path never adds the same uuid twice.
     */
    private ArrayList<String> lineEditList = new ArrayList<>();
    private ArrayList<String> placeEditList = new ArrayList<>();
    private ArrayList<String> lineDeleteList = new ArrayList<>();
    private ArrayList<String> placeDeleteList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        list = findViewById(R.id.list);
        realm = Realm.getDefaultInstance();

        // All tracks are added before any place, so tracks head the list; rows added later are
        // appended at the bottom.
        for (DbTrack dbTrack : realm.where(DbTrack.class).findAll()) {
            showRow(true, dbTrack.getUuid());
        }
        for (DbPlace dbPlace : realm.where(DbPlace.class).findAll()) {
            showRow(false, dbPlace.getUuid());
        }

        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracks and places are handled separately so each deleted uuid lands in the list
                // of its own kind.
                delete(lineRowMap, lineDeleteList, lineEditList);
                delete(placeRowMap, placeDeleteList, placeEditList);
            }
        });
        findViewById(R.id.button_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked uuids of both kinds, in screen order, and a time stamp in the
                // pattern yyyyMMdd-HHmmss go to the task; an empty selection is passed on as empty
                // lists.
                new AsyncTaskFileExport(new AsyncTaskFileExport.Listener() {
                    @Override
                    public void onDone(File file) {
                        share(file, "application/zip");
                    }

                    @Override
                    public void onError(String msg) {
                        toast("导出失败: " + msg);
                    }
                }, getExternalCacheDir(), checked(lineRowMap), checked(placeRowMap), LocalDateTime.now().toString("yyyyMMdd-HHmmss")).execute();
            }
        });
        findViewById(R.id.button_kml).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTaskKmlExport(new AsyncTaskKmlExport.Listener() {
                    @Override
                    public void onDone(File file) {
                        share(file, "application/vnd.google-earth.kml+xml");
                    }

                    @Override
                    public void onError(String msg) {
                        toast("导出失败: " + msg);
                    }
                }, getExternalCacheDir(), checked(lineRowMap), checked(placeRowMap), LocalDateTime.now().toString("yyyyMMdd-HHmmss")).execute();
            }
        });
        findViewById(R.id.button_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any type may be picked; only the file name's extension is handed to the import
                // task later.
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_CODE_IMPORT);
            }
        });
    }

    /**
     * Adds the row of the uuid, or refreshes its name and tags when it is already listed.
     */
    private void showRow(final boolean isLine, final String uuid) {
        // A row already in the map is reused, so calling this again for a uuid refreshes its texts
        // instead of adding a second row.
        View row = (isLine ? lineRowMap : placeRowMap).get(uuid);
        if (row == null) {
            row = getLayoutInflater().inflate(R.layout.item_list, list, false);
            list.addView(row);
            (isLine ? lineRowMap : placeRowMap).put(uuid, row);
            row.findViewById(R.id.item_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only one target is set; the other is the empty string, which the result uses
                    // for none.
                    back(isLine ? uuid : "", isLine ? "" : uuid);
                }
            });
            row.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), isLine ? ActivityTrackForm.class : ActivityPlaceForm.class);
                    intent.putExtra("uuid", uuid);
                    // The form's result comes back to onActivityResult with the uuid, where the
                    // row is refreshed.
                    startActivityForResult(intent, isLine ? REQUEST_CODE_TRACK_FORM : REQUEST_CODE_PLACE_FORM);
                }
            });
        }
        String name;
        String tags;
        if (isLine) {
            // The record is read again on each call, so a name or tag changed in a form shows
            // after the refresh.
            DbTrack dbTrack = realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst();
            name = dbTrack.getName();
            tags = "轨迹 " + MainActivity.tagsToText(dbTrack.getTags());
        } else {
            DbPlace dbPlace = realm.where(DbPlace.class).equalTo("uuid", uuid).findFirst();
            name = dbPlace.getName();
            tags = "地点 " + MainActivity.tagsToText(dbPlace.getTags());
        }
        ((TextView) row.findViewById(R.id.text_name)).setText(name);
        ((TextView) row.findViewById(R.id.text_tags)).setText(tags);
    }

    /**
     * Walks the rows in map order and keeps the uuids whose check box is ticked; with nothing
     * ticked the list is empty.
     */
    private ArrayList<String> checked(LinkedHashMap<String, View> rowMap) {
        ArrayList<String> uuids = new ArrayList<>();
        for (String uuid : rowMap.keySet()) {
            if (((CheckBox) rowMap.get(uuid).findViewById(R.id.check)).isChecked()) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }

    /**
     * Checked rows leave the list; MainActivity deletes them from the database and the map. A
     * deleted uuid leaves the edit list, as MainActivity would find no record for it.
     */
    private void delete(LinkedHashMap<String, View> rowMap, ArrayList<String> deleteList, ArrayList<String> editList) {
        // Loops over the fresh list from checked, not the map itself, so removing entries from the
        // map inside the loop is allowed.
        for (String uuid : checked(rowMap)) {
            // Map.remove hands back the row view, which is taken off the screen at the same time.
            list.removeView(rowMap.remove(uuid));
            deleteList.add(uuid);
            editList.remove(uuid);
        }
    }

    private void share(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // The authority must match the FileProvider declared for the app, and the file must lie in
        // a folder that provider shares.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "red.lilu.outmap.provider", file));
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "分享"));
    }

    private void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    private void back(String lineTo, String placeTo) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("lineEditList", lineEditList);
        intent.putStringArrayListExtra("placeEditList", placeEditList);
        intent.putStringArrayListExtra("lineDeleteList", lineDeleteList);
        intent.putStringArrayListExtra("placeDeleteList", placeDeleteList);
        intent.putExtra("lineTo", lineTo);
        intent.putExtra("placeTo", placeTo);
        // The result is always RESULT_OK, so the lists reach the caller even when the user only
        // pressed back.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit, so nothing done in this screen is left out of the
        // result.
        back("", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled form or picker, or one with no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_TRACK_FORM:
            case REQUEST_CODE_PLACE_FORM:
                boolean isLine = requestCode == REQUEST_CODE_TRACK_FORM;
                String uuid = data.getStringExtra("uuid");
                ArrayList<String> editList = isLine ? lineEditList : placeEditList;
                // Editing the same record twice keeps a single entry.
                if (!editList.contains(uuid)) {
                    editList.add(uuid);
                }
                showRow(isLine, uuid);
                break;
            case REQUEST_CODE_IMPORT:
                Uri uri = data.getData();
                // 文件名取自选择器，取不到时用路径最后一段
                String name = uri.getLastPathSegment();
                // The picker's display name holds the real file name; the query can return null,
                // and then the path segment stays.
                Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                    cursor.close();
                }
                InputStream inputStream;
                try {
                    // Opening can throw, for example when the document is gone; the import is then
                    // dropped with a message.
                    inputStream = getContentResolver().openInputStream(uri);
                } catch (Exception e) {
                    toast("导入失败: " + e.getMessage());
                    return;
                }
                new AsyncTaskFileImport(new AsyncTaskFileImport.Listener() {
                    @Override
                    public void onDone(ArrayList<String> lineList, ArrayList<String> placeList) {
                        // Imported records are reported as edited and get their rows added through
                        // showRow.
                        for (String uuid : lineList) {
                            lineEditList.add(uuid);
                            showRow(true, uuid);
                        }
                        for (String uuid : placeList) {
                            placeEditList.add(uuid);
                            showRow(false, uuid);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        toast("导入失败: " + msg);
                    }
                }, getExternalCacheDir(), inputStream, FilenameUtils.getExtension(name)).execute();
                break;
        }
    }
}
