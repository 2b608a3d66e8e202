/*
 * Builds a two-row bottom menu over the main web view. The always-visible basic row and an
 * extended row built from the enabled "extends" entries are stacked in wisa_menu. The extended row
 * starts pushed down behind the basic row. open and close slide it in and out, and menu2Layout's
 * tag holds the open state as a Boolean. The "more" item toggles the extended row, extended items
 * load their page URL into the web view and then close it, and any web view scroll closes it too.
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
import android.view.animation.AccelerateInterpolator;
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
import org.json.JSONException;
import org.json.JSONObject;

import rsea.tool.util.DipUtil;
import rsea.tool.util.ViewUtils;

public class ThemeT4 extends ThemeEmpty {

    /**
     * Index of the most recent basic "push" menu, or -1; it is read inside the badge callback.
     */
    private int positionPos = -1;
    /**
     * Height of the basic row in dp, and also the web view container's bottom margin.
     */
    final float MENU_HEIGHT = 52.3333F;
    /**
     * Height of the extended row in dp; the badge's Y offset adds it because the basic row sits
     * below this row inside menuLayout.
     */
    final float EXTEND_MENU_HEIGHT = 70;
    /**
     * Closed-state downward translation of the extended row, 1dp more than its height, so it hides
     * behind the basic row.
     */
    final float HIDE_MENU_HEIGHT = 71.0F;

    private LinearLayout menuLayout;
    /**
     * Web view that extended items load into and whose scrolling closes the extended row.
     */
    private WWebView mainView;
    private WWebClient mainClient;

    /**
     * Child 3 of the "more" item. It is set only when a basic menu has click "more", and open and
     * close expect it to be set.
     */
    public View extend_arrow_view;
    public View extend_arrow_view_bg;
    /**
     * Last push badge created, added to menuLayout's parent after both rows are built.
     */
    public ImageView newBadge;

    public LinearLayout menu1Layout;
    /**
     * Extended row; its tag is null or false while closed and true while open.
     */
    public LinearLayout menu2Layout;
    LinearLayout testLayout;


    final Map<String, String> LIKE_MAP = new HashMap<>();

    public ThemeT4(Object frame, JSONObject uiData) {
        super(frame, uiData);
        // Maps menu action keys to site paths relative to the API base.
        LIKE_MAP.put("login","/member/login.php");
        LIKE_MAP.put("mypage","/mypage/mypage.php");
        LIKE_MAP.put("latest_prd","/shop/click_prd.php");
        LIKE_MAP.put("wish","/mypage/wish_list.php");
        LIKE_MAP.put("cart","/shop/cart.php");
        LIKE_MAP.put("deliver","/mypage/order_list.php");
        LIKE_MAP.put("location","/board/?db=basic_1");
    }


    @Override
    public void applyMain() {

        // Both "basic" and "extends" objects, with their "menus" arrays, are expected;
        // optJSONObject and optJSONArray give null when a key is missing.
        JSONObject basic = uiData.optJSONObject("basic");
        JSONObject extend = uiData.optJSONObject("extends");

        JSONArray basic_menus = basic.optJSONArray("menus");
        JSONArray extendMenus = extend.optJSONArray("menus");


        final String basic_menusBg = basic.optString("menusBg");
        final String extend_menusBg = extend.optString("menusBg");
        final String titleColor = extend.optString("titleColor");
        JSONArray enabledMenus = new JSONArray();

        mainView = getActivity().findViewById(R.id.wisa_webview);
        // Returns before any view is changed when the activity has no web view.
        if(mainView == null) return;

        for(int i=0;i<extendMenus.length();i++){
            try {
                JSONObject jsonObject = extendMenus.getJSONObject(i);
                // getBoolean throws when "enable" is missing or not a boolean; that entry is
                // logged and skipped, and the loop goes on.
                if(jsonObject.getBoolean("enable")){
                    enabledMenus.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RelativeLayout.LayoutParams wv_layoutParams = (RelativeLayout.LayoutParams) ((ViewGroup) mainView.getParent()).getLayoutParams();

        // An anchor of 0 removes the ABOVE rule, and the bottom margin then keeps the web view
        // just above the basic row, so the extended row overlays the page when it opens.
        wv_layoutParams.addRule(RelativeLayout.ABOVE, 0);
        wv_layoutParams.bottomMargin = AppUtils.dpToPixel(getContext(), MENU_HEIGHT);


        menuLayout = (LinearLayout) findViewById(R.id.wisa_menu);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        // The menu sizes to both rows: 70 + 52.33dp.
        menuLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        menu1Layout = new LinearLayout(getContext());
        menu2Layout = new LinearLayout(getContext());
        testLayout = new LinearLayout(getContext());

        menu1Layout.setOrientation(LinearLayout.HORIZONTAL);
        menu2Layout.setOrientation(LinearLayout.HORIZONTAL);
        testLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Each row's weight sum is its own item count, so items in a row share its width equally.
        menu1Layout.setWeightSum(basic_menus.length());
        menu2Layout.setWeightSum(enabledMenus.length());


        ShapeDrawable menuBackground =new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                canvas.drawColor(Color.parseColor(basic_menusBg));
                paint.setColor(0xFFc7c7c7);
                paint.setStrokeWidth(0);
                canvas.drawRect(0, 0, canvas.getWidth(), 1, paint);
            }
        });

        menu1Layout.setBackground(menuBackground);

        for (int i = 0; i < basic_menus.length(); i++) {
            JSONObject menuObject = basic_menus.optJSONObject(i);

            // Basic items use the bottom layout with child 1 hidden in every one.
            FrameLayout item = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.w_imagebutton_bottom, menu1Layout, false);
            item.getChildAt(1).setVisibility(View.GONE);
            item.setClickable(false);
            item.getLayoutParams().width = 0;
            item.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;

            ViewUtils.loadServerImage(getContext(), (ImageView) item.getChildAt(0), menuObject.optString("icon_url"));

            // In the "more" item, child 3 is tinted with the extended background colour and child
            // 2 grey; both start hidden and transparent until open fades them in.
            if(menuObject.optString("click").equals("more")) {
                ((ImageView)item.getChildAt(3)).setColorFilter(Color.parseColor(extend_menusBg));
                ((ImageView)item.getChildAt(2)).setColorFilter(Color.parseColor("#c7c7c7"));

                extend_arrow_view = item.getChildAt(3);
                extend_arrow_view.setVisibility(View.GONE);
                extend_arrow_view.setAlpha(0f);


                extend_arrow_view_bg = item.getChildAt(2);
                extend_arrow_view_bg.setVisibility(View.GONE);
                extend_arrow_view_bg.setAlpha(0f);
            }

            // If ThemeApply can handle the click value it wires the item. Otherwise eventHandle
            // wires it, and it adds a listener only for "more".
            if(ThemeApply.ableAction(menuObject.optString("click")) ) {
                ThemeApply.applyAction(getObject(), item, menuObject.optString("click"));

            } else {
                eventHandle(menuObject.optString("click"), item);
            }


            menu1Layout.addView(item);

            // menuLayout 외부에 푸시 배지 평션 넣기

            if(menuObject.optString("click").equals("push")) {
                positionPos = i;

                final ImageView isNew = new ImageView(getContext());

                int badgeSize = DipUtil.toPixel(23.33333F, getContext().getResources());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
                isNew.setLayoutParams(params);


                Glide.with(getContext()).load(menuObject.optString("badge_url")).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {



                        // For example, width 1080 with 5 basic menus gives menuWidth 216, so push
                        // index 4 yields x = 864 + 108 - w/2 + 20dp and y = 25.5dp - h/2 + 70dp.
                        int menuWidth = (int) ((float) ViewUtils.calculateWidth(getContext()) / (float) basic_menus.length());
                        int menuHeight = AppUtils.dpToPixel(getContext(), 51.0F);
                        isNew.setY((menuHeight / 2) - resource.getIntrinsicHeight() / 2 + DipUtil.toPixel(EXTEND_MENU_HEIGHT, getContext().getResources()));

                        isNew.setX((positionPos * menuWidth) + (menuWidth / 2) - resource.getIntrinsicWidth() / 2 + AppUtils.dpToPixel(getContext(), 20));
                        return false;
                    }
                }).into(isNew);


                newBadge= isNew;

                isNew.setId(R.id.wisa_push_isnew);
            }
        }


        ShapeDrawable extendBackground =new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                canvas.drawColor(Color.parseColor(extend_menusBg));

                paint.setColor(0xFFc7c7c7);
                paint.setStrokeWidth(0);
                canvas.drawRect(0, 0, canvas.getWidth(), 1, paint);
            }
        });


        menu2Layout.setBackground(extendBackground);


        for (int i = 0; i < enabledMenus.length(); i++) {

            JSONObject menuObject = enabledMenus.optJSONObject(i);

            FrameLayout item = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.w_imagebutton_top, menu2Layout, false);
            item.setClickable(false);
            item.getLayoutParams().width = 0;
            item.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;

            ViewUtils.loadServerImage(getContext(), (ImageView) item.getChildAt(0), menuObject.optString("icon_url"));

            // When a title is set, the icon moves up by a 5dp bottom margin and the title text,
            // tinted with titleColor, moves down by a 20dp top margin; an empty title leaves the
            // layout as inflated.
            if(menuObject.optString("title").isEmpty() == false) {


                ((FrameLayout.LayoutParams) item.getChildAt(0).getLayoutParams()).bottomMargin = AppUtils.dpToPixel(getContext(), 5);
                ((FrameLayout.LayoutParams) item.getChildAt(1).getLayoutParams()).topMargin = AppUtils.dpToPixel(getContext(), 20);

                ((TextView) item.getChildAt(1)).setText(menuObject.optString("title"));
                ((TextView) item.getChildAt(1)).setTextColor(Color.parseColor(titleColor));
            }

            // apply click
            if(ThemeApply.ableAction(menuObject.optString("page_url")) ) {
                // Here the page_url value, not click, decides whether ThemeApply handles the item;
                // otherwise the item loads page_url in the web view.
                ThemeApply.applyAction(getObject(), item, menuObject.optString("page_url"));

            } else {
                eventHandle(menuObject.optString("click"), item, menuObject.optString("page_url"));
            }

            menu2Layout.addView(item);

        }



        // The extended row is added first and the basic row second, so the basic row draws over
        // the extended row while it is translated down.
        menuLayout.addView(menu2Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixel(getContext(), EXTEND_MENU_HEIGHT)));
        menuLayout.addView(menu1Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixel(getContext(), MENU_HEIGHT)));


        if (newBadge != null) {
            ((ViewGroup)menuLayout.getParent()).addView(newBadge);
        }

        // Starts closed; a null tag is also read as closed.
        menu2Layout.setTranslationY(AppUtils.dpToPixel(getContext(), HIDE_MENU_HEIGHT));

        // close the extended menu when the page scrolls
        mainView.addWScrollListener(scrollY -> {
            // close animates only when the row is open, so repeated scroll events cost nothing
            // once it is closed.
            close();
        });


    }


    /**
     * Only the "more" type gets a listener; other types stay without a click handler.
     */
    private void eventHandle(String type, View item) {
        if(type.equals("more")) {
            item.setOnClickListener(
                    (view) -> {
                        toggle(view);
                    }
            );
        }


    }

    /**
     * On click, loads the API base URL from WInfo with url appended, for example base plus
     * "/shop/cart.php", and then closes the extended row.
     */
    private void eventHandle(String type, View item, String url) {
        item.setOnClickListener(
                (view) -> {


                    mainView.loadUrl(WInfo.getAPI_URL(getContext()) + url );
                    close();

                }
        );
    }

    /**
     * If the row is closed, fades the arrow in over 100ms and its background over 180ms while
     * sliding the row to translation 0 in 180ms. The tag is set to true either way.
     */
    private void open() {
        Boolean isOpened = (Boolean) menu2Layout.getTag();
        isOpened = (isOpened == null) ? false : isOpened;


        if(!isOpened){
            extend_arrow_view.setVisibility(View.VISIBLE);
            extend_arrow_view.animate().setInterpolator(new AccelerateInterpolator()).alpha(1).setDuration(100).start();
            extend_arrow_view_bg.setVisibility(View.VISIBLE);
            extend_arrow_view_bg.animate().setInterpolator(new AccelerateInterpolator()).alpha(1).setDuration(180).start();

            menu2Layout.animate().setInterpolator(new AccelerateInterpolator()).translationY(0).setDuration(180).start();

        }
        menu2Layout.setTag(true);

    }

    /**
     * If the row is open, reverses open: the arrow fades out over 180ms, its background over
     * 100ms, and the row slides back down by HIDE_MENU_HEIGHT. The tag always ends false.
     */
    private void close() {
        Boolean isOpened = (Boolean) menu2Layout.getTag();

        isOpened = (isOpened == null) ? false : isOpened;


        // 닫기 처리!
        if(isOpened){
            extend_arrow_view.animate().setInterpolator(new AccelerateInterpolator()).alpha(0).setDuration(180).start();
            extend_arrow_view_bg.animate().setInterpolator(new AccelerateInterpolator()).alpha(0).setDuration(100).start();

            menu2Layout.animate().setInterpolator(new AccelerateInterpolator()).translationY(AppUtils.dpToPixel(getContext(), HIDE_MENU_HEIGHT)).setDuration(180).start();

        }
        menu2Layout.setTag(false);

    }

    /**
     * Reads the same tag as open and close, with null meaning closed, and calls whichever one
     * flips the state.
     */
    private void toggle(View view) {
        // view visible flag
        Boolean isOpened = (Boolean) menu2Layout.getTag();

        isOpened = (isOpened == null) ? false : isOpened;

        // 닫기 처리!
        if(isOpened){
            close();

        } else {
            open();

        }
    }

    /**
     * Sets child 1's text for the known action keys; any other key leaves the text unchanged, and
     * child 1 must be a TextView.
     */
    private void setButtonTitle(String s, FrameLayout item) {
        if(s.equals("prev")) {
            ((TextView) item.getChildAt(1)).setText("뒤로");

        } else if (s.equals("next")) {
            ((TextView) item.getChildAt(1)).setText("앞으로");

        } else if(s.equals("reload")) {
            ((TextView) item.getChildAt(1)).setText("새로고침");

        } else if(s.equals("home")) {
            ((TextView) item.getChildAt(1)).setText("홈");

        } else if(s.equals("push")) {
            ((TextView) item.getChildAt(1)).setText("알람");


        } else if(s.equals("login")) {
            ((TextView) item.getChildAt(1)).setText("로그인");

        } else if(s.equals("mypage")) {
            ((TextView) item.getChildAt(1)).setText("마이페이지");

        } else if(s.equals("setting")) {
            ((TextView) item.getChildAt(1)).setText("설정");


        } else if(s.equals("open")) {
            ((TextView) item.getChildAt(1)).setText("추가메뉴");


        }
    }




}
