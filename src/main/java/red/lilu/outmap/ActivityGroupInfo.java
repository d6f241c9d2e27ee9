/*
 * Shows the current group's name, its teammates and the user's nickname. All three come from the
 * launching intent's extras group_name, teammateNames and user_name. The copy button puts an
 * invitation message on the clipboard. The other two buttons end the page with RESULT_OK: cancel
 * with an exit extra set to true, and OK with the unchanged user_name.
 */
package red.lilu.outmap;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

public class ActivityGroupInfo extends AppCompatActivity {
    private static final String T = "调试";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        TextView text_group_name = findViewById(R.id.text_group_name);
        TextView text_teammate_count = findViewById(R.id.text_teammate_count);
        TextView text_my_name = findViewById(R.id.text_my_name);
        ChipGroup chip_group_teammate_name = findViewById(R.id.chip_group_teammate_name);

        // Declared final so the copy listener below can capture it.
        final String groupName = getIntent().getStringExtra("group_name");
        text_group_name.setText(String.format("名称：%s", groupName));
        // Each name becomes one Chip in the chip group. With an empty list, neither the count text
        // nor any chip is set, so the layout's own contents remain.
        ArrayList<String> teammateNames = getIntent().getStringArrayListExtra("teammateNames");
        if (teammateNames.size() > 0) {
            text_teammate_count.setText(String.format("队友：%s个", teammateNames.size()));
            for (String name : teammateNames) {
                Chip chip = new Chip(chip_group_teammate_name.getContext());
                chip.setText(name);
                chip_group_teammate_name.addView(chip);
            }
        }
        final String myName = getIntent().getStringExtra("user_name");
        text_my_name.setText(String.format("昵称：%s", myName));

        findViewById(R.id.button_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The group name appears twice in the message: once as typed, for reading, and
                // once through Uri.encode for the ?group= query. A name like "a b" becomes "a%20b"
                // in the link.
                ClipData clipData = ClipData.newPlainText(
                        "邀请进队",
                        String.format(
                                "点《%s》下方队按钮，输入队伍名称“%s”加入。打开 %s/?group=%s 下载应用",
                                getString(R.string.app_name),
                                groupName,
                                getString(R.string.app_website),
                                Uri.encode(groupName)
                        )
                );
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getApplicationContext(), "已经复制，去粘贴就行", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller tells the two outcomes apart by this extra; the OK path never sets
                // it.
                intent.putExtra("exit", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns the nickname received in the intent, unchanged, since this page has no
                // field to edit it.
                intent.putExtra("user_name", myName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
