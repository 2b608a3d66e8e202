/*
 * Settings screen that shows the installed and the latest known app version, an event-push consent
 * switch and an update button. On creation it fills in the versions from local info and a cached
 * value, then fires two requests whose results come back to cbRSHttpSuccess by tag. The server's
 * consent state sets the switch, and the server version replaces the shown and cached one. Consent
 * changes are sent only after the server state has been applied, which changed_status guards.
 * Tapping the two version rows in a fixed order offers to send a test push, after which the app's
 * task is closed.
 */
package kr.co.fenlera.base.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.common.AppProperties;
import kr.co.fenlera.common.http.ApiFormApp;
import kr.co.fenlera.common.http.ResourceBase;
import kr.co.fenlera.common.http.ResourcePUSH;
import kr.co.fenlera.common.http.ResourceVER;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.WInfo;

import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

public class WSettingActivity extends WBaseActivity implements CompoundButton.OnCheckedChangeListener, RSHttp.RSHttpCallback {

    private SwitchCompat event_switch;
    private TextView cur_version, server_version;
    private Runnable permissionAfter;
    /**
     * Tap sequence for the test push: '1' is a tap on the current-version row and '0' a tap on the
     * latest-version row, so three taps on the first row, then three on the second.
     */
    private String pattern = "111000";
    /**
     * Index of the next expected character in pattern.
     */
    private Integer pattern_pos = 0;
    /**
     * Stays false until the server's consent state is shown, so the setChecked call made from that
     * response is not sent back as a user change.
     */
    private boolean changed_status = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        event_switch = findViewById(R.id.wisa_event_push_onoff);
        cur_version = findViewById(R.id.wisa_cur_app_version);
        server_version = findViewById(R.id.wisa_last_app_version);

        cur_version.setText(WInfo.getVersion(this));
        // Shows the last cached server version until the version request answers.
        server_version.setText(WInfo.getCacheVersion(this));
        event_switch.setOnCheckedChangeListener(this);

        pattern();
        load_page();

    }

    private void load_page() {
        // Both requests run without progress or error UI, and cbRSHttpFail does nothing, so a
        // failure leaves the cached version text and the switch as they are.
        RSHttp.session(this, "get_push_agree_tot")
                .callback(this)
                .progress(false)
                .showError(false)
                .req(
                        ResourceBase.instance(ApiFormApp.class, this)
                                .ap("mode", "get_push_agree_tot")
                                .ap("pack_name", AppProperties.getInstance().get("app.id"))
                );

        RSHttp.session(this, "version")
                .callback(this)
                .progress(false)
                .showError(false)
                .req(
                        new ResourceVER(this)
                );

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles made before the first consent response are dropped; if that response never
        // succeeds, they stay dropped.
        if(changed_status) reqSetAgree(isChecked);
    }

    private void reqSetAgree(boolean isChecked) {
        // Sends the consent as "Y" or "N"; the completion callback does nothing.
        AppUtils.setSendAgree(this, isChecked?"Y":"N", ()->{
        });
    }

    @Override
    public void cbRSHttpSuccess(String tag, HttpBaseResource... response) {
        switch (tag) {
            case "version" :{
                // Accepts the value only when it has at least two dot-separated parts: "1.2.3" is
                // shown and cached, while "12" or an empty string is ignored.
                if(response[0].body().optString("version").split("[\\.]").length >= 2) {
                    server_version.setText(response[0].body().optString("version"));
                    WInfo.setCacheVersion(this, response[0].body().optString("version"));
                }
            } break;

            case "get_push_agree_tot" : {
                // Any result other than exactly "Y" leaves the switch off.
                event_switch.setChecked(response[0].body().optString("result").equals("Y"));
                // Set after setChecked, so the programmatic change above does not reach
                // reqSetAgree.
                changed_status = true;
            } break;

            case "get_agree" : {
                if(response[0].body().optBoolean("success", false)) {
                    alert(response[0].body().optString("message"));
                } else {
                    alert(response[0].body().optString("message"));
                }
            } break;
        }
    }

    public void onUpdateClick(View view) {
        // Compares versions segment by segment as integers; a missing or non-numeric segment
        // counts as 0.
        String[] c = cur_version.getText().toString().split("[.]");
        String[] s = server_version.getText().toString().split("[.]");
        int maxSize = Math.max(c.length , s.length);

        // Example: installed "1.2" against server "1.10" is equal at index 0, then 2 < 10 opens
        // the store page; "1.2.0" against "1.2" is equal at every index, so the final pass shows
        // the up-to-date toast.
        for (int i = 0; i < maxSize; i++) {
            int cur = 0, last = 0;
            try{ cur = Integer.parseInt(c[i]); } catch (ArrayIndexOutOfBoundsException | NumberFormatException e){}
            try{ last = Integer.parseInt(s[i]); } catch (ArrayIndexOutOfBoundsException | NumberFormatException e){}
            if(cur > last) {
                toast("최신버전입니다.");
                break;
            } else if(cur < last) {
                String packageName = AppProperties.getInstance().get("app.id");
                // The market scheme opens this app's listing in the store app, using the package
                // name from app.id.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
                break;
            }
            else if(i == maxSize - 1) {
                // 모든 자리가 같을 때만 안내
                toast("최신버전입니다.");
            }
        }
    }

    // 버전 영역을 정해진 순서로 누르면 테스트 푸시 발송
    private void check_pattern(char ch) {
        // After a completed pattern, pos equals the length, so the next tap only resets and does
        // not count as a new start.
        if((pattern.length() -1) < pattern_pos) {
            pattern_pos = 0;
            return;
        }
        // A wrong tap resets to 0 without counting itself; e.g. after four taps on the current row
        // the fourth fails and the sequence must start over.
        if(pattern.charAt(pattern_pos) == ch) {
            pattern_pos++;
            if(pattern_pos == pattern.length()) {
                confirm("테스트 푸시를 발송하시겠습니까?",(a, b)-> {
                    RSHttp.session(this, "push-one")
                            .showError(false)
                            .progress(false)
                            .callback(new RSHttp.RSHttpCallback() {
                                @Override
                                public void cbRSHttpSuccess(String tag, HttpBaseResource... response) {
                                    // Success and failure both call finishAffinity, which closes
                                    // this activity and those below it in the same task.
                                    ActivityCompat.finishAffinity(WSettingActivity.this);
                                }

                                @Override
                                public void cbRSHttpFail(String tag, int code, HttpBaseResource... response) {
                                    ActivityCompat.finishAffinity(WSettingActivity.this);
                                }
                            })
                            .req(
                                new ResourcePUSH(this)
                            );
                });
            }
        } else {
            pattern_pos = 0;
        }
    }

    private void pattern() {
        // The current-version row supplies '1' and the latest-version row supplies '0'.
        findViewById(R.id.wisa_cur_version_group).setOnClickListener((v)->{
            check_pattern('1');
        });
        findViewById(R.id.wisa_last_version_group).setOnClickListener((v)->{
            check_pattern('0');
        });
    }


    @Override
    public void cbRSHttpFail(String tag, int code, HttpBaseResource... response) {

    }
}
