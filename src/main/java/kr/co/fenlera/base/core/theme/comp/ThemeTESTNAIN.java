/*
 * Builds a two-row menu under the main web view from the theme JSON ("menus" for items and
 * "menusBg" for row colors), so applyMain must run after the activity layout holds the web view
 * and menu container. Each item gets a label from setButtonTitle and its page_url stored in
 * TOP_LINK_MAP. It then gets a click behavior from eventHandle, which either delegates to
 * ThemeApply or loads that URL into mainView. A "push" item in the bottom row also gets a badge
 * image whose position is computed once Glide delivers it.
 */
package kr.co.fenlera.base.core.theme.comp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;
import java.util.Map;

import kr.co.undress.magicapp.R;
import kr.co.fenlera.base.component.WWebClient;
import kr.co.fenlera.base.core.WWebView;
import kr.co.fenlera.base.core.theme.ThemeApply;
import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.WInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import rsea.tool.util.DipUtil;
import rsea.tool.util.ViewUtils;

public class ThemeTESTNAIN extends ThemeEmpty {

    public FrameLayout mypageButton;
    public FrameLayout loginButton;
    public FrameLayout openButton;
    public FrameLayout settingButton;
    /**
     * Badge view for the "push" item, or null when the bottom row has none.
     */
    public ImageView newBadge;

    private LinearLayout menuLayout;
    public LinearLayout menu1Layout;
    LinearLayout menu2Layout;


    private WWebView mainView;

    /**
     * Index of the "push" item in the bottom row, read later by the Glide callback to place the
     * badge; if several items are "push", the last index wins.
     */
    private int positionPos = -1;

    private WWebClient mainClient;

    /**
     * Row heights in dp; their sum, 52.3333 + 25.3333 = 77.6666, is the bottom margin given to the
     * web view's container.
     */
    final float BOTTOM_MENU_HEIGHT = 52.3333f;
    final float TOP_MENU_HEIGHT = 25.3333f;

    /**
     * Maps an item's "click" key to its "page_url". eventHandle reads it to set the click URL.
     */
    final Map<String, String> TOP_LINK_MAP = new HashMap<>();

    public ThemeTESTNAIN(Object object, JSONObject ui) {
        super(object, ui);

    }

    @Override
    public void applyMain() {
        final JSONObject menus = this.uiData.optJSONObject("menus");
        final JSONObject menusBg = this.uiData.optJSONObject("menusBg");

        // Without the web view there is nothing for the menu clicks to load into, so the method
        // stops before building any rows.
        this.mainView = getActivity().findViewById(R.id.wisa_webview);

        if (mainView == null) return;

        // Clears the ABOVE rule and reserves the 77.6666dp of both rows as bottom margin, so the
        // web view ends where the stacked menu begins.
        RelativeLayout.LayoutParams wLayout = (RelativeLayout.LayoutParams) ((View)mainView.getParent()).getLayoutParams();
        wLayout.addRule(RelativeLayout.ABOVE, 0);
        wLayout.bottomMargin = AppUtils.dpToPixel(getContext(), 77.6666f);

        menuLayout = (LinearLayout) findViewById(R.id.wisa_menu);
        // The container becomes a vertical stack that wraps the top row and bottom row heights
        // added at the end.
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        menu1Layout = new LinearLayout(getContext());
        menu2Layout = new LinearLayout(getContext());
        menu1Layout.setOrientation(LinearLayout.HORIZONTAL);
        menu2Layout.setOrientation(LinearLayout.HORIZONTAL);

        menu1Layout.setWeightSum(menus.optInt("bottom"));
        menu2Layout.setWeightSum(menus.optInt("top"));


        // Fills the bottom row with the "bottom" color from menusBg and draws a 1-pixel #c7c7c7
        // line along its top edge; a color string that Color.parseColor rejects throws at draw
        // time.
        ShapeDrawable shape = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                canvas.drawColor(Color.parseColor(menusBg.optString("bottom")));

                paint.setColor(Color.parseColor("#c7c7c7"));
                paint.setStrokeWidth(0f);
                canvas.drawRect(0, 0, canvas.getWidth(), 1, paint);
            }
        });
        menu1Layout.setBackground(shape);




        JSONArray menu = menus.optJSONArray("bottom");
        for(int i=0; i<menu.length(); i++){
            final JSONObject menuObject = menu.optJSONObject(i);
            final FrameLayout bottomItem = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.w_imagebutton_bottom, menu1Layout, false);
            // Zero width with weight 1 makes every bottom item share the row width equally;
            // clickability is turned back on when eventHandle sets a click listener.
            bottomItem.setClickable(false);
            bottomItem.getLayoutParams().width = 0;
            bottomItem.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)(bottomItem.getLayoutParams())).weight = 1;

            ViewUtils.loadServerImage(getContext(), (ImageView) bottomItem.getChildAt(0), menuObject.optString("icon_url"));
            setButtonTitle(menuObject.optString("click"), bottomItem);
            // The link must be stored before eventHandle runs, because eventHandle reads the map
            // to tag the view; missing keys store an empty string from optString.
            this.TOP_LINK_MAP.put(menuObject.optString("click"), menuObject.optString("page_url"));
            eventHandle(menuObject.optString("click"), bottomItem);

            menu1Layout.addView(bottomItem);

            if(menuObject.optString("click").equals("push")){
                positionPos = i;
                final ImageView isNew = new ImageView(getContext());
                int badgeSize = DipUtil.toPixel(23.33333f, getContext().getResources());
                isNew.setLayoutParams(new RelativeLayout.LayoutParams(badgeSize, badgeSize));
                Glide.with(getContext()).load(menuObject.optString("badge_url")).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Divides the screen width by "bottomNm" to get one item's width, e.g.
                        // 1080px / 5 = 216px.
                        int bottomItemWidth = (int) ((float)ViewUtils.calculateWidth(getContext()) / (float) menus.optInt("bottomNm"));
                        int heightDp = AppUtils.dpToPixel(getContext(), 51);
                        // Vertically centers the badge in a 51dp band, then shifts it down by the
                        // top row height so it lines up with the bottom row.
                        isNew.setY((heightDp/2) - (resource.getIntrinsicHeight()/2) + DipUtil.toPixel(ThemeTESTNAIN.this.TOP_MENU_HEIGHT, ThemeTESTNAIN.this.getContext().getResources()));
                        // Centers the badge over its item and offsets it 20dp right; with a 216px
                        // item at index 2 and a 40px image, x = 432 + 108 - 20 + 20dp.
                        isNew.setX((positionPos * bottomItemWidth)+(bottomItemWidth/2) - resource.getIntrinsicWidth()/2 + AppUtils.dpToPixel(getContext(), 20f));

                        return false;
                    }
                }).into(isNew);
                // The fixed id lets other code look up the badge in the view tree.
                isNew.setId(R.id.wisa_push_isnew);
                this.newBadge = isNew;
            }
        }


        // Fills the top row with the "top" color and draws a 1-pixel strip along its top edge
        // using the drawable's own paint.
        ShapeDrawable shape2 = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                canvas.drawColor(Color.parseColor(menusBg.optString("top")));
                canvas.drawRect(0, 0, canvas.getWidth(), 1, paint);
            }
        });
        menu2Layout.setBackground(shape2);

        JSONArray topMenu = menus.optJSONArray("top");
        for(int i=0; i<topMenu.length(); i++){
            final JSONObject menuObject = topMenu.optJSONObject(i);
            final FrameLayout topItem = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.w_imagebutton_top, menu2Layout, false);
            topItem.setClickable(false);
            topItem.getLayoutParams().width = 0;
            ((LinearLayout.LayoutParams)(topItem.getLayoutParams())).weight = 1;

            setButtonTitle(menuObject.optString("click"), topItem);
            this.TOP_LINK_MAP.put(menuObject.optString("click"), menuObject.optString("page_url"));
            eventHandle(menuObject.optString("click"), topItem);

            menu2Layout.addView(topItem);
        }

        // The top row is added first, so in the vertical container it sits above the bottom row.
        menuLayout.addView(menu2Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixel(getContext(), this.TOP_MENU_HEIGHT)));
        menuLayout.addView(menu1Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixel(getContext(), this.BOTTOM_MENU_HEIGHT)));

        // The badge only exists when the bottom menu has a "push" item
        if (newBadge != null) {
            ((ViewGroup)menuLayout.getParent()).addView(newBadge);
        }
    }



    /**
     * Keys that ThemeApply recognizes get its built-in action; any other key gets a listener that
     * loads the stored page_url, tagged on the view.
     */
    private void eventHandle(String click, View view){
        if(ThemeApply.ableAction(click)){
            ThemeApply.applyAction(getObject(), view, click);
        }else{
            view.setTag(this.TOP_LINK_MAP.get(click));
            view.setOnClickListener((v) ->{
                // "http" prefixes cover https too, and javascript: URLs run in the page; anything
                // else is treated as a path and appended to WInfo.getAPI_URL, e.g. "/cart" becomes
                // the API URL plus "/cart", and an empty link loads the API URL itself.
                if(v.getTag().toString().startsWith("http") || v.getTag().toString().startsWith("https"))
                    mainView.loadUrl(v.getTag().toString());
                else if(v.getTag().toString().startsWith("javascript:"))
                    mainView.loadUrl(v.getTag().toString());
                else
                    mainView.loadUrl(WInfo.getAPI_URL(getContext()) + v.getTag().toString());

            });
        }
    }

    /**
     * Sets the TextView at child index 1 of the inflated item to a fixed label for each known key;
     * unknown keys keep the layout's own text.
     */
    private void setButtonTitle(String title, FrameLayout layout) {
        if(title.equals("prev")) ((TextView) layout.getChildAt(1)).setText("뒤로");
        else if(title.equals("next")) ((TextView) layout.getChildAt(1)).setText("앞으로");
        else if(title.equals("reload")) ((TextView) layout.getChildAt(1)).setText("새로고침");
        else if(title.equals("home")) ((TextView) layout.getChildAt(1)).setText("홈");
        else if(title.equals("push")) ((TextView) layout.getChildAt(1)).setText("알람");
        else if(title.equals("setting")) ((TextView) layout.getChildAt(1)).setText("설정");
        else if(title.equals("category")) ((TextView) layout.getChildAt(1)).setText("카테고리");
        else if(title.equals("latest_prd")) ((TextView) layout.getChildAt(1)).setText("최근본상품");
        else if(title.equals("cart")) ((TextView) layout.getChildAt(1)).setText("장바구니");
        else if(title.equals("mypage")) ((TextView) layout.getChildAt(1)).setText("마이페이지");
    }

}
