/*
 * Plays the JavaScript side for module tests. call builds {method, param} from alternating
 * key-value pairs and hands it to the module with this object as the callback. Every object the
 * module returns goes into one list under the instance lock. take scans that list and waits on the
 * same monitor, which invokeAndKeepAlive wakes with notifyAll, so replies from other threads are
 * found in any order. connectedWithin and answersWithin poll isConnected through reply.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

/** The page's side in the tests: calls a module's event(...) and keeps what its callback is handed. */
class Page implements UniJSCallback {

    private final BiConsumer<JSONObject, UniJSCallback> module;
    private final List<JSONObject> all = new ArrayList<>();

    Page(BiConsumer<JSONObject, UniJSCallback> module) {
        this.module = module;
    }

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        // The cast throws ClassCastException if a module ever hands over anything other than a
        // JSONObject.
        all.add((JSONObject) data);
        notifyAll();
    }

    /** Calls method with param {k1: v1, ...}, as the host does. */
    void call(String method, Object... kv) {
        JSONObject param = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            // kv must hold pairs: an odd count throws ArrayIndexOutOfBoundsException when the last
            // key has no value.
            param.put((String) kv[i], kv[i + 1]);
        }
        JSONObject obj = new JSONObject();
        obj.put("method", method);
        obj.put("param", param);
        module.accept(obj, this);
    }

    /** Calls method and takes its reply. */
    JSONObject reply(String method, Object... kv) throws InterruptedException {
        call(method, kv);
        // Takes the earliest unclaimed reply with this method name, which may be an older one
        // still queued, such as a connect thread's later error.
        return take("method", method);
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
            // The deadline is fixed before the loop, so wakeups that find no match only shorten
            // the remaining wait.
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("no " + key + " " + name + " in " + all);
            }
            // wait releases the lock so callback threads can add objects. After any wakeup,
            // including a spurious one, the list is scanned again.
            wait(left);
        }
    }

    /** Asks isConnected until it answers true, for at most millis. */
    boolean connectedWithin(long millis) throws InterruptedException {
        return answersWithin(true, millis);
    }

    /** Asks isConnected until it answers connected, for at most millis. */
    boolean answersWithin(boolean connected, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while asks at least once, even when millis is 0, and sleeps 100 ms between tries.
        do {
            if (reply("isConnected").getBooleanValue("result") == connected) {
                return true;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
