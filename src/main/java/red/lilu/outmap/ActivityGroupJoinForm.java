/*
 * Collects a group name and a nickname, checks both, and returns them to the caller as group_name
 * and user_name extras with RESULT_OK. A nickname passed in the launching intent prefills its
 * field. Cancel finishes without a result.
 */
package red.lilu.outmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

public class ActivityGroupJoinForm extends AppCompatActivity {
    private static final String T = "调试";
    private TextInputLayout input_layout_group_name, input_layout_user_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_join_form);
        input_layout_group_name = findViewById(R.id.input_layout_group_name);
        input_layout_user_name = findViewById(R.id.input_layout_user_name);
        // When the extra is absent, the nickname field keeps its layout default.
        final String user_name = getIntent().getStringExtra("user_name");
        if (user_name != null) {
            input_layout_user_name.getEditText().setText(user_name);
        }

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String group_name = input_layout_group_name.getEditText().getText().toString();
                String user_name = input_layout_user_name.getEditText().getText().toString();
                // Both fields are checked before returning, so each can show its own error at
                // once. Lengths count Java chars: a two-character Chinese nickname has length 2
                // and passes, while a five-character one fails the limit of 4.
                boolean error = false;
                if (group_name.length() == 0) {
                    input_layout_group_name.getEditText().setError("必须填写");
                    error = true;
                } else if(group_name.length() > 128) {
                    input_layout_group_name.getEditText().setError("不要超过128个字");
                    error = true;
                }
                if (user_name.length() == 0) {
                    input_layout_user_name.getEditText().setError("必须填写");
                    error = true;
                } else if(user_name.length() > 4) {
                    input_layout_user_name.getEditText().setError("不要超过4个字");
                    error = true;
                }
                // On any error the form stays open, the errors show on the edit texts, and no
                // result is set.
                if (error) return;
                Intent intent = new Intent();
                intent.putExtra("group_name", group_name);
                intent.putExtra("user_name", user_name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
