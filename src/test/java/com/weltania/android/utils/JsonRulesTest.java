package com.weltania.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.data.BRInitResult;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.data.BRResponse;
import com.weltania.android.data.BRTrumpet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonRulesTest {

    @Test
    public void toBeanFillsNestedBeansListsMapsAndInheritedFields() throws Exception {
        BRLoginResult login = BRJson.toBean(new JSONObject("{\"user\":{\"userId\":7,\"userToken\":\"ut\","
                + "\"trumpet\":{\"trumpetToken\":\"tt\",\"remark\":\"main\"}},\"bindPhone\":\"2\",\"unknown\":1,"
                + "\"notices\":[{\"id\":1,\"url\":\"u1\"},{\"id\":\"n2\",\"url\":null}],"
                + "\"controlGuide\":{\"welfareTips\":{\"key\":\"k\",\"list\":[{\"portPic\":\"p\",\"landPic\":\"l\"}]}}}"),
                new BRLoginResult());
        assertEquals("7", login.getUser().getUserId());
        assertEquals("tt", login.getUser().getTrumpet().getTrumpetToken());
        assertEquals("main", login.getUser().getTrumpet().getRemark());
        assertTrue(login.forceBindPhone());
        assertEquals(2, login.getNotices().size());
        assertEquals("1", login.getNotices().get(0).getId());
        assertNull(login.getNotices().get(1).getUrl());
        assertEquals("l", login.getControlGuide().welfareTips.list.get(0).landPic);

        BRInitResult init = BRJson.toBean(new JSONObject(
                "{\"platforms\":{\"qq\":\"QQ\",\"wx\":1},\"updateType\":\"soon\",\"sdkTitle\":\"T\",\"isMainLogin\":null}"),
                new BRInitResult());
        String wx = init.getPlatforms().get("wx");
        assertEquals("1", wx);
        assertEquals("QQ", init.getPlatforms().get("qq"));
        assertEquals("T", init.getSdkTitle());
        assertFalse(init.hasUpdate());
        BRTrumpet kept = new BRTrumpet();
        kept.setRemark("old");
        assertSame(kept, BRJson.toBean(null, kept));
        assertEquals("old", BRJson.toBean(new JSONObject("{\"trumpetToken\":\"t2\"}"), kept).getRemark());
        assertEquals("t2", kept.getTrumpetToken());
    }

    @Test
    public void toJsonNeverThrowsAndToBRMapRejectsBadJson() throws Exception {
        BRTrumpet trumpet = BRJson.toBean(new JSONObject("{\"trumpetToken\":\"tt\",\"remark\":\"r\"}"), new BRTrumpet());
        JSONObject json = new JSONObject(BRJson.toJson(trumpet));
        assertEquals("tt", json.getString("trumpetToken"));
        assertEquals("r", json.getString("remark"));
        assertEquals("success", new JSONObject(BRJson.toJson(WeltaNiaState.success("m"))).getString("code"));
        List<Object> loop = new ArrayList<>();
        loop.add(loop);
        assertNotNull(BRJson.toJson(loop));
        Map<String, Object> nan = new LinkedHashMap<>();
        nan.put("x", Double.NaN);
        assertEquals(String.valueOf(nan), BRJson.toJson(nan));
        assertEquals("null", BRJson.toJson(null));

        BRHashMap map = new BRHashMap("a", 1);
        assertThrows(JSONException.class, () -> BRJson.toBRMap("{\"b\":2", map));
        assertThrows(JSONException.class, () -> BRJson.toBRMap("", map));
        assertEquals(1, map.size());
        BRJson.toBRMap("{\"b\":2,\"c\":{\"d\":\"e\"},\"a\":\"over\"}", map);
        assertEquals("over", map.get("a"));
        assertEquals("e", ((JSONObject) map.get("c")).getString("d"));
    }

    @Test
    public void hashMapChainsAndConvertsToTheDefaultsType() {
        BRHashMap map = new BRHashMap();
        assertSame(map, map.put("d", 2.0).put("s", "3").put("b", true).put("x", "abc").put("n", JSONObject.NULL)
                .put("f", "1.5").put("one", 1));
        assertEquals(Integer.valueOf(2), map.get("d", 0));
        assertEquals(Integer.valueOf(3), map.get("s", 0));
        assertEquals(Long.valueOf(3), map.get("s", 0L));
        assertEquals("true", map.get("b", ""));
        assertEquals(Boolean.TRUE, map.get("one", false));
        assertEquals(Float.valueOf(1.5f), map.get("f", 0f));
        assertEquals(Integer.valueOf(9), map.get("x", 9));
        assertEquals(Integer.valueOf(9), map.get("n", 9));
        assertEquals("def", map.get("missing", "def"));
    }

    @Test
    public void responsesAndStatesReadTheirCodes() throws Exception {
        BRResponse ok = new BRResponse("{\"code\":1,\"msg\":\"fine\",\"data\":{\"k\":1}}");
        assertTrue(ok.isSuccess());
        assertEquals("fine", ok.getMsg());
        assertEquals(1, ok.getData().getInt("k"));
        assertNull(ok.getArray());
        assertTrue(new BRResponse("{\"code\":\"1\"}").isSuccess());
        BRResponse refused = new BRResponse("{\"code\":0,\"msg\":\"no\",\"data\":[1,2]}");
        assertFalse(refused.isSuccess());
        assertNull(refused.getData());
        assertEquals(2, refused.getArray().length());
        assertFalse(new BRResponse("{\"msg\":\"x\"}").isSuccess());
        assertEquals("", new BRResponse("{}").getMsg());
        assertThrows(JSONException.class, () -> new BRResponse("<html>"));
    }
}
