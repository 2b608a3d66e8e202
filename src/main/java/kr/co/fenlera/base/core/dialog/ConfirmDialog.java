package kr.co.fenlera.base.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import kr.co.undress.magicapp.R;

/**
 * Title, message, and an ok and a cancel button; each button calls its listener with this dialog
 * and closes it.
 */
public class ConfirmDialog extends CancelDialog {

    private final TextView ok;

    public ConfirmDialog(Context context) {
        super(context, R.layout.d_confirm);
        ok = findViewById(R.id.d_ok);
        ok.setOnClickListener(v -> {
            if (okListener != null) okListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
    }

    public void okText(String text) {
        ok.setText(text);
    }
}
