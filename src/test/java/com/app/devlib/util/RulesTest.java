/*
 * Plain JVM tests of the JSON helpers, the digest format and the tolerant Gson instance that
 * SystemBiz exposes.
 */
package com.app.devlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.AppVersionBean;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {

    @Test
    public void jsonUtilsGiveDefaultsForMissingNullOrNoObject() throws Exception {
        JSONObject obj = new JSONObject("{\"code\":3,\"msg\":\"x\",\"data\":null}");
        assertEquals(3, JsonUtils.validIntIsNull(obj, "code"));
        assertEquals("x", JsonUtils.validStringIsNull(obj, "msg"));
        assertEquals(0, JsonUtils.validIntIsNull(obj, "missing"));
        // JSON null gives the empty string, the same as an absent key.
        assertEquals("", JsonUtils.validStringIsNull(obj, "data"));
        assertEquals(0, JsonUtils.validIntIsNull(null, "code"));
        assertEquals("", JsonUtils.validStringIsNull(null, "msg"));
    }

    @Test
    public void digestsAreLowercaseHex() {
        // Known digests of "abc", which fix the lowercase form and the two-digit padding of each
        // byte.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.Md5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", MD5.getSHA256StrJava("abc"));
    }

    @Test
    public void gsonSkipsAWrongTypedValueAndKeepsTheRest() {
        // A string where an int is expected cannot be converted, so versionCode keeps 0 and
        // versionName still parses.
        AppVersionBean bean = SystemBiz.gson.fromJson("{\"versionCode\":\"new\",\"versionName\":\"1.2\"}", AppVersionBean.class);
        assertEquals(0, bean.versionCode);
        assertEquals("1.2", bean.versionName);
        // An object where a string is expected gives null for just that field.
        assertNull(SystemBiz.gson.fromJson("{\"versionName\":{\"a\":1}}", AppVersionBean.class).versionName);
    }
}
