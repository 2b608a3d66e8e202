/*
 * Base activity shared by the app's screens. It paints the status bar black, and whenever content
 * is set it reports the screen to a page tracker and applies the navigation theme. It also offers
 * toast, confirm and alert helpers, and plays a custom transition on back and finish. Subclasses
 * get the tracking and theme by calling setContentView with a layout ID or with a view plus
 * params. The main activity is handled specially in both tracking and finish.
 */
package kr.co.fenlera.base.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.fenlera.base.core.theme.CommonMkTheme;
import kr.co.fenlera.base.core.theme.ThemeFactory;
import kr.co.fenlera.base.core.theme.ThemeInfo;
import kr.co.fenlera.common.R;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.WisaTracker;

// BaseActivity
// - 상단바 컨트롤
// - 시스템적인 토스트, 컨펌창 등
public class WBaseActivity extends AppCompatActivity {

    private Toast _common_toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The system-bar background flag is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#000000"));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        // Tracking runs after the content is set, so non-main screens are reported with whatever
        // title is in place at this point.
        this.sendTracker();

        // The theme is rebuilt from the stored theme info on each of these content changes; a null
        // result means no navigation styling is applied.
        CommonMkTheme commonmkTheme = ThemeFactory.createTheme(this, ThemeInfo.getThemeInfo(this));
        if (commonmkTheme != null) {
            commonmkTheme.applyNavi();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        this.sendTracker();

        CommonMkTheme commonmkTheme = ThemeFactory.createTheme(this, ThemeInfo.getThemeInfo(this));
        if (commonmkTheme != null) {
            commonmkTheme.applyNavi();
        }
    }

    private void sendTracker() {
        // The main activity is reported under a fixed page name. Other screens use their title,
        // which must not be null here because toString() is called on it.
        if (this instanceof WMainActivity) {
            WisaTracker.getTracker().page(this, "메인");
        } else {
            WisaTracker.getTracker().page(this, getTitle().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    public void toast(String toast_message) {
        if (_common_toast == null) {
            _common_toast = Toast.makeText(this, toast_message, Toast.LENGTH_LONG);
        } else {
            _common_toast.setText(toast_message);
        }
        _common_toast.show();
    }

    /**
     * Only the OK button runs the handler; Cancel has no listener and just dismisses the dialog.
     */
    public void confirm(String str, DialogInterface.OnClickListener confirmedhandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(str);
        builder.setPositiveButton("확인", confirmedhandler);
        builder.setNegativeButton("취소", null);
        builder.show();
    }

    /**
     * Not cancelable, so the user must press OK to close it.
     */
    public void alert(String message) {
        new AlertDialog.Builder(this)
                .setTitle(AppUtils.getApplicationName(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The transition is applied after the default back handling, which may already have
        // finished the activity.
        this.overridePendingTransition(kr.co.undress.magicapp.R.anim.login_t_enter, kr.co.undress.magicapp.R.anim.login_exit);
    }

    public void finish() {
        super.finish();

        // Every finish except the main activity's plays the same enter and exit animation as back.
        if (!(this instanceof WMainActivity)) {
            this.overridePendingTransition(kr.co.undress.magicapp.R.anim.login_t_enter, kr.co.undress.magicapp.R.anim.login_exit);
        }
    }
}
