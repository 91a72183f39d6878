/*
 * Checks the app's small helpers directly: time parsing and formatting, blank replacement, the
 * plain text lookup of JSON values, and cached lists and beans. The preferences handle is cleared
 * before each test.
 */
package cloud.dravenix.speedcntv;

import static org.junit.Assert.*;

import cloud.dravenix.dravenix.dlna.UTGeneralUtil;
import cloud.dravenix.speedcntv.jsonbean.Qrcode;
import cloud.dravenix.speedcntv.util.CacheUtil;
import cloud.dravenix.speedcntv.util.DateUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void freshPreferences() throws Exception {
        // Setting the static preferences handle to null keeps one test's handle from reaching the
        // next.
        Field field = CacheUtil.class.getDeclaredField("mSharedPreferences");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void timesAreParsedAndFormatted() {
        // Worked example: 01:02:03 is 1*3600 + 2*60 + 3 = 3723 seconds. Two parts are minutes and
        // seconds, so 5*60 + 30 = 330, and text without a colon or with an empty hour gives 0.
        assertEquals(3723, UTGeneralUtil.getRealTime("01:02:03"));
        assertEquals(330, UTGeneralUtil.getRealTime("05:30"));
        assertEquals(0, UTGeneralUtil.getRealTime("75"));
        assertEquals(0, UTGeneralUtil.getRealTime(":00:10"));
        assertEquals("01:02:05", UTGeneralUtil.format(3725));
        // format does not cap hours, while secToTime caps 360000 seconds at 99:59:59 and shows
        // only minutes and seconds for zero.
        assertEquals("100:00:00", UTGeneralUtil.format(360000));
        assertEquals("00:00", UTGeneralUtil.secToTime(0));
        assertEquals("00:00:59", UTGeneralUtil.secToTime(59));
        assertEquals("01:02:05", UTGeneralUtil.secToTime(3725));
        assertEquals("99:59:59", UTGeneralUtil.secToTime(360000));
        // getHour reads an HHMMSS number and keeps the hours and minutes, padding 90500 to 09:05.
        assertEquals("20:45", DateUtil.getHour(204500));
        assertEquals("09:05", DateUtil.getHour(90500));
    }

    @Test
    public void blanksAreReplacedWhereTheyStand() {
        // The two spaces become a single underscore, so a run of blanks is replaced as one.
        assertEquals("a_b_c", UTGeneralUtil.replaceBlank("a  b\tc", "_"));
    }

    @Test
    public void jsonStringIsTheTextBetweenTheQuotesAfterTheKey() {
        String reply = "{\"out\":{\"url\":\"http:\\/\\/a\\/b\",\"startupid\":\"42\"}}";
        // Escapes stay as they are, a missing key gives an empty string, and so does a value that
        // is not quoted.
        assertEquals("http:\\/\\/a\\/b", SpeedUtil.getJsonString(reply, "url"));
        assertEquals("42", SpeedUtil.getJsonString(reply, "startupid"));
        assertEquals("", SpeedUtil.getJsonString(reply, "userid"));
        assertEquals("", SpeedUtil.getJsonString("{\"userid\":5}", "userid"));
    }

    @Test
    public void listsAndBeansRoundTripThroughTheCache() {
        Qrcode.OutBean code = new Qrcode.OutBean();
        code.setUrl("http://login.example/q");
        code.setStartupid("7");
        CacheUtil.setDataList("codes", Arrays.asList(code));
        List<Qrcode.OutBean> codes = CacheUtil.getDataList("codes", Qrcode.OutBean.class);
        assertEquals("7", codes.get(0).getStartupid());
        assertTrue(CacheUtil.getDataList("missing", Qrcode.OutBean.class).isEmpty());
        // Malformed JSON in the cache yields an empty list rather than an exception.
        CacheUtil.cacheStringData("broken", "[{");
        assertTrue(CacheUtil.getDataList("broken", Qrcode.OutBean.class).isEmpty());

        CacheUtil.setBeanData("code", code);
        assertEquals("http://login.example/q", CacheUtil.getBeanData("code", Qrcode.OutBean.class).getUrl());
        assertNull(CacheUtil.getBeanData("missing", Qrcode.OutBean.class));
        assertTrue(CacheUtil.getCacheData("[]", Qrcode.OutBean.class).isEmpty());
    }
}
