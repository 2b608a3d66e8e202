/*
 * Hides the bottom menu: applyMain makes wisa_menu GONE, so it takes no space, and everything else
 * comes from ThemeEmpty.
 */
package kr.co.fenlera.base.core.theme.comp;

import android.view.View;
import android.widget.LinearLayout;

import kr.co.undress.magicapp.R;

import org.json.JSONObject;

public class ThemeT3 extends ThemeEmpty {

    public ThemeT3(Object frame, JSONObject uiData) {
        super(frame, uiData);
    }


    private int positionPos = -1;

    @Override
    public void applyMain() {

        final LinearLayout menuLayout = (LinearLayout) findViewById(R.id.wisa_menu);
        menuLayout.setOrientation(LinearLayout.HORIZONTAL);

        menuLayout.setVisibility(View.GONE);
    }
}
