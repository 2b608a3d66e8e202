/*
 * A Dialog base that drops the title, clears the window background and goes fullscreen. It holds
 * OK and cancel listeners so that subclasses can invoke them.
 */
package rsea.tool.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialog extends Dialog {
	protected DialogInterface.OnClickListener okListener;
	protected DialogInterface.OnClickListener cancelListener;

	public BaseDialog(Context context) {
		super(context);
		// The window feature must be requested before any content is set, so it runs first in the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
	}
	
	public void setOkListener(DialogInterface.OnClickListener okListener) {
		this.okListener = okListener;
	}
	public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}
}
