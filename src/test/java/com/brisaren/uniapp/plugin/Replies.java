package com.brisaren.uniapp.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The test's callback: keeps what a module hands it, and waits for a reply or event by name. */
class Replies implements UniJSCallback {

    private final List<JSONObject> all = new ArrayList<>();

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        all.add((JSONObject) data);
        notifyAll();
    }

    /** Removes and returns the first object whose key ("method" or "event") is name; fails after 10 s. */
    synchronized JSONObject take(String key, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Iterator<JSONObject> it = all.iterator(); it.hasNext(); ) {
                JSONObject o = it.next();
                if (name.equals(o.getString(key))) {
                    it.remove();
                    return o;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("no " + key + " " + name + " in " + all);
            }
            wait(left);
        }
    }

    /** The object the host hands to event(...): {method, param: {k1: v1, ...}}. */
    static JSONObject call(String method, Object... kv) {
        JSONObject param = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            param.put((String) kv[i], kv[i + 1]);
        }
        JSONObject obj = new JSONObject();
        obj.put("method", method);
        obj.put("param", param);
        return obj;
    }
}
