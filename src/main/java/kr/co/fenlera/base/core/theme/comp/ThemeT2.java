/*
 * Builds a bottom menu bar and a navigation bar from the theme's JSON. applyMain lays the "menus"
 * entries out as equal-width icon items inside the wisa_menu layout and gives each one its click
 * action through ThemeApply. For every item whose click is "push", it also adds a badge image to
 * the bar's parent and places it once Glide has loaded the image. applyNavi sizes, colours and
 * titles the wisa_navibar from the "navibar" object and wires its back button to the activity's
 * back handling.
 */
package kr.co.fenlera.base.core.theme.comp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.core.theme.CommonMkTheme;
import kr.co.fenlera.base.core.theme.ThemeApply;
import kr.co.fenlera.common.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import rsea.tool.util.DipUtil;
import rsea.tool.util.ViewUtils;

/**
 * uiData, findViewById, getContext, getActivity and getObject are inherited from CommonMkTheme and
 * are used unqualified below.
 */
public class ThemeT2 extends CommonMkTheme{

    /**
     * Index of the most recent "push" menu, or -1 when there is none; a badge callback that runs
     * after the loop sees the last such index, not the one current when its request was made.
     */
    private int positionPos = -1;

    public ThemeT2(Object frame, JSONObject uiData) {
        super(frame, uiData);
    }

    @Override
    public void applyMain() {

        JSONArray menus = uiData.optJSONArray("menus");
        final LinearLayout menuLayout = (LinearLayout) findViewById(R.id.wisa_menu);
        menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum equals the menu count and every item gets weight 1, so each item takes an
        // equal share; with 4 menus each gets a quarter of the width.
        menuLayout.setWeightSum(menus.length());
        // The background fills with menusBg and then draws a 1px grey line along the top edge as a
        // separator; Color.parseColor throws IllegalArgumentException at draw time if menusBg
        // cannot be parsed.
        ShapeDrawable background =new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                canvas.drawColor(Color.parseColor(uiData.optString("menusBg")));
                paint.setColor(Color.parseColor("#c7c7c7"));
                paint.setStrokeWidth(0);
                canvas.drawRect(0, 0, canvas.getWidth(), 1, paint);
            }
        });
        menuLayout.setBackground(background);

        for (int i = 0; i < menus.length(); i++) {

            JSONObject menuObject = menus.optJSONObject(i);

            // Inflating against menuLayout with attachToRoot false yields
            // LinearLayout.LayoutParams, which the weight cast below needs; the item is attached
            // only at the end of the loop.
            FrameLayout item = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.w_imagebutton_v2, menuLayout, false);
            item.setClickable(false);
            // Zero width with weight 1 makes the item's width come only from the weight share.
            item.getLayoutParams().width = 0;
            item.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;

            // Child 0 of the inflated item is used as the icon view.
            ViewUtils.loadServerImage(getContext(), (ImageView) item.getChildAt(0), menuObject.optString("icon_url"));

            // apply click
            ThemeApply.applyAction(getObject(), item, menuObject.optString("click"));

            // menuLayout 외부에 푸시 배지 평션 넣기
            if(menuObject.optString("click").equals("push")) {
                positionPos = i;

                final ImageView isNew = new ImageView(getContext());

                // The badge is a 23.33dp square; its position is set only after its image has
                // loaded.
                int badgeSize = DipUtil.toPixel(23.33333F, getContext().getResources());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
                isNew.setLayoutParams(params);
                isNew.setScaleType(ImageView.ScaleType.CENTER);

                // Returning false from onException leaves error handling to Glide's default
                // behaviour.
                Glide.with(getContext()).load(menuObject.optString("badge_url")).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Centres the badge on the push item and shifts it 20dp right. For
                            // example, at width 1080 with 4 menus, menuWidth is 270. Index 2 then
                            // gives x = 540 + 135 - w/2 + 20dp, and y centres it in a 55.33dp-high
                            // bar. Returning false still lets Glide set the image.
                            int menuWidth = (int) ((float) ViewUtils.calculateWidth(getContext()) / (float) menus.length());
                            int menuHeight = DipUtil.toPixel(55.3333F, getContext().getResources());
                            isNew.setY((menuHeight / 2) - resource.getIntrinsicHeight() / 2);
                            isNew.setX((positionPos * menuWidth) + (menuWidth / 2) - resource.getIntrinsicWidth() / 2 + AppUtils.dpToPixel(getContext(), 20));
                            return false;
                        }
                    }).into(isNew);

                // The badge goes into the menu bar's parent, not the bar itself, so that it can
                // overlap the item; setX and setY are therefore relative to that parent.
                ViewGroup viewGroup = (ViewGroup) menuLayout.getParent();
                // The fixed id lets other code find the badge by id.
                isNew.setId(R.id.wisa_push_isnew);


                viewGroup.addView(isNew);
            }


            // add
            menuLayout.addView(item);

        }
    }

    /**
     * Does nothing when the current layout has no navigation bar.
     */
    @Override
    public void applyNavi() {
        ViewGroup naviBar = (ViewGroup) findViewById(R.id.wisa_navibar);
        if(naviBar == null) return;

        TextView title = (TextView) findViewById(R.id.wisa_navibar_title);
        ImageButton backButton = ((ImageButton) findViewById(R.id.wisa_navibar_back));
        final JSONObject json = uiData.optJSONObject("navibar");

        // The bar height comes from navibar.height in dp, and the back button width reuses the
        // same value.
        naviBar.getLayoutParams().height = AppUtils.dpToPixel(getContext(), (float) json.optDouble("height"));
        backButton.getLayoutParams().width = AppUtils.dpToPixel(getContext(), (float) json.optDouble("height"));

        // The background fills with the bg colour and draws a 1px grey line along the bottom edge;
        // getWidth and getHeight here are the shape's size, which ShapeDrawable sets to its
        // bounds.
        naviBar.setBackground(new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {

                canvas.drawColor(Color.parseColor(json.optString("bg")));
                paint.setColor(Color.parseColor("#cccccc"));
                canvas.drawRect(0, getHeight()-1, getWidth(), getHeight(), paint);
            }
        }));




        // The single-argument setTextSize reads title_size as sp.
        title.setTextSize((float) json.optDouble("title_size"));
        title.setTextColor(Color.parseColor(json.optString("title_color")));
        title.setText(getActivity().getTitle());
        ViewUtils.loadServerImage(getContext(), backButton, json.optString("icon_url"));
        // The back button hands off to the activity's own back handling.
        backButton.setOnClickListener(view -> {
            getActivity().onBackPressed();
        });

    }


}
