package kr.co.fenlera.base.core.theme.comp;

import android.view.View;
import android.widget.TextView;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.theme.CommonMkTheme;

import org.json.JSONObject;

/**
 * The theme while none is saved: no main menu; the navigation bar gets the screen's title and a
 * back button.
 */
public class ThemeEmpty extends CommonMkTheme {

    public ThemeEmpty(Object frame, JSONObject uiData) {
        super(frame, uiData);
    }

    @Override
    public void applyMain() {
        View menu = findViewById(R.id.wisa_menu);
        if (menu != null) menu.setVisibility(View.GONE);
    }

    @Override
    public void applyNavi() {
        if (findViewById(R.id.wisa_navibar) == null) return;
        ((TextView) findViewById(R.id.wisa_navibar_title)).setText(getActivity().getTitle());
        findViewById(R.id.wisa_navibar_back).setOnClickListener(v -> getActivity().onBackPressed());
    }
}
