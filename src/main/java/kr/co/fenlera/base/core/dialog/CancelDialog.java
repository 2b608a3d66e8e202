/*
 * A dialog with a title, a message and one cancel button; subclasses pass their own layout to the
 * protected constructor and reuse its views and cancel handling.
 */
package kr.co.fenlera.base.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import kr.co.undress.magicapp.R;

import rsea.tool.dialog.BaseDialog;

/**
 * Title, message and one button, which calls the cancel listener with this dialog and closes it.
 */
public class CancelDialog extends BaseDialog {

    private final TextView title;
    private final TextView msg;
    private final TextView cancel;

    public CancelDialog(Context context) {
        this(context, R.layout.d_cancel);
    }

    /** The layout holds d_title, d_msg and d_cancel. */
    protected CancelDialog(Context context, int layoutResID) {
        super(context);
        // The layout must be set first, because the lookups below search it.
        setContentView(layoutResID);
        title = findViewById(R.id.d_title);
        msg = findViewById(R.id.d_msg);
        cancel = findViewById(R.id.d_cancel);
        cancel.setOnClickListener(v -> {
            // cancelListener is inherited; the dialog is dismissed after it runs, whether or not
            // one is set.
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

    public void cancelText(String text) {
        cancel.setText(text);
    }
}
