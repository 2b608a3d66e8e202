package kr.co.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fenlera.common.tools.AppUtils;
import kr.co.fenlera.common.tools.CacheFile;
import kr.co.fenlera.common.tools.ScriptTools;
import kr.co.fenlera.common.tools.WInfo;

import org.junit.Test;

/** The small helpers' rules as their comments state them. */
public class HelperRulesTest extends PhoneCase {

    @Test
    public void scriptQuotesJoinsAndEncodes() {
        assertEquals("javascript:f(%27a%27%2C%27b%27)", ScriptTools.script("f", "a", "b"));
        assertEquals("javascript:f()", ScriptTools.script("f"));
        // a javascript: URL is percent-decoded: a space must not arrive as +
        assertEquals("javascript:f(%27Kim%20Minsu%27%2C%27%2B82%2010%27)", ScriptTools.script("f", "Kim Minsu", "+82 10"));
    }

    @Test
    public void versionComparisons() {
        // isNewVersion(now, new): true only when new is greater, part by part as numbers
        assertTrue(AppUtils.isNewVersion("1.9.3", "1.10.0"));
        assertFalse(AppUtils.isNewVersion("1.10.0", "1.9.3"));
        assertFalse(AppUtils.isNewVersion("1.2.0", "1.2.0"));
        assertFalse(AppUtils.isNewVersion("1.2", "1.3.0"));

        // getCacheVersion: the higher of cache and app (1.0.0); the app's on different part counts
        WInfo.setCacheVersion(app, "1.0.10");
        assertEquals("1.0.10", WInfo.getCacheVersion(app));
        WInfo.setCacheVersion(app, "0.10.0");
        assertEquals("1.0.0", WInfo.getCacheVersion(app));
        WInfo.setCacheVersion(app, "2.0");
        assertEquals("1.0.0", WInfo.getCacheVersion(app));
    }

    @Test
    public void cacheFileAppendsAndReadsLinesJoined() throws Exception {
        CacheFile cache = new CacheFile(app);
        cache.Write("a");
        cache.Write("b");
        // the first entry starts the file, later ones follow "\n\r "; lines join without separator
        assertEquals("a b", cache.Read());
        new java.io.File(cache.getFilePath()).delete();
        assertEquals("", cache.Read());
    }
}
