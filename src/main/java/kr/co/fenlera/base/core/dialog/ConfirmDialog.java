package kr.co.fenlera.base.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import kr.co.undress.magicapp.R;

import rsea.tool.dialog.BaseDialog;

/**
 * Title, message, and an ok and a cancel button; each button calls its listener with this dialog
 * and closes it.
 */
public class ConfirmDialog extends BaseDialog {

    private final TextView title;
    private final TextView msg;
    private final TextView ok;
    private final TextView cancel;

    public ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.d_confirm);
        title = findViewById(R.id.d_title);
        msg = findViewById(R.id.d_msg);
        ok = findViewById(R.id.d_ok);
        cancel = findViewById(R.id.d_cancel);
        ok.setOnClickListener(v -> {
            if (okListener != null) okListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
        cancel.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            dismiss();
        });
    }

    public void titleText(String text) {
        title.setText(text);
    }

    public void msgText(String text) {
        msg.setText(text);
    }

    public void okText(String text) {
        ok.setText(text);
    }

    public void cancelText(String text) {
        cancel.setText(text);
    }
}
