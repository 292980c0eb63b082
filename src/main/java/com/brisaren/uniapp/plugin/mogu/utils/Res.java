/*
 * Static factories assemble fastjson objects that share one head from reply, a name under "method"
 * or "event" plus a "success" flag, and then add one payload key. Replies to calls carry "result"
 * or "message", while events carry "data" or "message".
 */
package com.brisaren.uniapp.plugin.mogu.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the objects handed to the JS callback. A reply to a call names its method, an event names
 * its event; each says whether it succeeded and carries the result, the data or the error's message.
 */
public class Res {

    public static JSONObject returnSuccess(String method, Object result){
        JSONObject res = reply("method", method, true);
        res.put("result", result);
        return res;
    }

    public static JSONObject returnError(String method, Throwable e){
        String message = e.getMessage();
        // An exception built without a message returns null from getMessage, so toString, which
        // gives at least the class name, is used instead and "message" is never null.
        if(message == null){
            message = e.toString();
        }
        JSONObject res = reply("method", method, false);
        res.put("message", message);
        return res;
    }

    public static JSONObject sendSuccess(String event, Object data){
        JSONObject res = reply("event", event, true);
        res.put("data", data);
        return res;
    }

    public static JSONObject sendError(String event, String message){
        JSONObject res = reply("event", event, false);
        res.put("message", message);
        return res;
    }

    /**
     * The key picks the reply's kind: "method" marks an answer to a call and "event" marks a push
     * from the module.
     */
    private static JSONObject reply(String key, String name, boolean success){
        JSONObject res = new JSONObject();
        res.put(key, name);
        res.put("success", success);
        return res;
    }
}
