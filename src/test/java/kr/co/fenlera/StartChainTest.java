package kr.co.fenlera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import kr.co.fenlera.base.core.WMainActivity;
import kr.co.fenlera.common.tools.WInfo;

import org.junit.Test;

public class StartChainTest extends PhoneCase {

    @Test
    public void firstStartEndsOnTheSitePage() {
        WMainActivity main = firstStart().get();
        assertEquals("undress", WInfo.getAccountID(main));
        assertEquals(WInfo.getAPI_URL(main) + "?from=app", shadowOf(main.webRootFragment().getWebView()).getLastLoadedUrl());
    }
}
