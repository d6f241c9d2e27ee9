/*
 * Builds a bottom sheet from its arguments: newInstance stores a button id and three texts in the
 * fragment's Bundle, and onCreateView reads them back into the layout. A tap on the button calls
 * the host activity, which must implement Listener, with that id, then dismisses the sheet.
 */
package red.lilu.outmap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

/**
 * 底部提示框：标题、说明和一个按钮，按下后把按钮id告诉宿主Activity并关闭
 */
public class BsdfInfo extends BottomSheetDialogFragment {

    public interface Listener {
        void onDialogFragmentTipButtonClick(int buttonId);
    }

    public static BsdfInfo newInstance(int buttonId, String title, String text, String buttonText) {
        BsdfInfo fragment = new BsdfInfo();
        Bundle args = new Bundle();
        args.putInt("buttonId", buttonId);
        args.putString("title", title);
        args.putString("text", text);
        args.putString("buttonText", buttonText);
        // Keeping the values in arguments lets the fragment be recreated with them after a
        // configuration change.
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsdf_info, container, false);
        // Throws if the sheet was made without newInstance, since there are no arguments then.
        final Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.text_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.text_text)).setText(args.getString("text"));
        MaterialButton button = view.findViewById(R.id.button_ok);
        button.setText(args.getString("buttonText"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Listener) requireActivity()).onDialogFragmentTipButtonClick(args.getInt("buttonId"));
                dismiss();
            }
        });
        return view;
    }
}
