/*
 * Screen that explains the app's access permissions. It fills the title and required-permission
 * texts with the app name and shows a location section only when a "gps" function instance is
 * registered. It closes with RESULT_OK after recording that the user confirmed.
 */
package kr.co.fenlera.base.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.common.func.FuncInstance;
import kr.co.fenlera.common.func.WSFunc;
import kr.co.fenlera.common.tools.WInfo;

import rsea.tool.util.BaseActivity;

public class PermissionActivity extends BaseActivity {

    private TextView permission_title;
    private TextView permission_txt2;
    private TextView permission_location_txt;
    private View permission_location_group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        permission_title = findViewById(R.id.permission_title);
        permission_txt2 = findViewById(R.id.permission_txt2);
        permission_location_txt = findViewById(R.id.permission_location_txt);

        permission_location_group = findViewById(R.id.permission_location_group);

        // Closing is the only exit set up here. It stores the confirmation as true before
        // returning RESULT_OK to the caller and finishing.
        findViewById(R.id.permission_close).setOnClickListener(v -> {
            WInfo.confirmPermission(PermissionActivity.this, true);

            setResult(Activity.RESULT_OK);
            finish();
        });
        // The location section depends on an optional function registered under "gps"; when the
        // lookup returns null, the whole group is hidden.
        FuncInstance funcInstance = WSFunc.getInstance().instance("gps");
        Log.d("TAG", "onCreate: "+funcInstance);
        if(funcInstance == null) {
            permission_location_group.setVisibility(View.GONE);
        }else{
            permission_location_group.setVisibility(View.VISIBLE);
            // The guide text comes from a public no-argument gpsGuide method found by reflection.
            // If that method is missing, throws or returns null, the exception is only printed and
            // the text keeps its layout value.
            try {
                Log.d("TAG", "onCreate: "+funcInstance.getClass().getMethod("gpsGuide").invoke(funcInstance).toString());
                permission_location_txt.setText(funcInstance.getClass().getMethod("gpsGuide").invoke(funcInstance).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both texts are built in code around the app_name string, so any text set in the layout
        // for these views is replaced.
        permission_title.setText("고객님의 편리한\n "+getString(kr.co.fenlera.common.R.string.app_name)+" 앱 이용을 위해 아래\n접근권한의 허용이 필요합니다.");
        permission_txt2.setText("필수접근 권한’은 "+getString(kr.co.fenlera.common.R.string.app_name)+" 앱 실행을 위해 반드시 필요합니다.");
    }
}
