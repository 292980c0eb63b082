/*
 * Bridges JavaScript calls to a single MQTT client. event turns the request's method name into
 * connect, send, close, subscribe, unsubscribe or isConnected, and reports each outcome through
 * one stored callback. The client, the reconnect timer and the connection settings are fields
 * shared by the bridge thread, background connect threads and the timer thread. connect stores the
 * settings; a background thread then builds the client through Mqtt_init and opens the link, while
 * a fixed-rate timer retries whenever the link is down. Incoming messages, lost links and delivery
 * results come back to JS as events from the client callback set in Mqtt_init.
 */
package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttModule extends UniModule {

    /**
     * Set from the first event call and used for every later reply and event, including those from
     * the timer and client threads, so a callback passed with a later call is not used.
     */
    public UniJSCallback _callback = null;

    @UniJSMethod(uiThread = true)
    public void event(JSONObject obj, UniJSCallback callback){
        String method = obj.getString("method");
        try {
            // The default reply is true, so close, subscribe, unsubscribe and any unknown method
            // report plain success.
            Object result = true;
            JSONObject param = obj.getJSONObject("param");
            if(param == null){
                param = new JSONObject();
            }
            if(_callback == null){
                _callback = callback; //触发该事件时初始化
            }
            // A missing method is null, so the switch throws NullPointerException; the catch below
            // reports it as an error for a null method.
            switch (method) {
                case "connect":
                    connect(param);
                    result = url + ", " + username + "@***, " + clientId + ".";
                    break;
                case "send":
                    send(param);
                    // No reply is sent from here on success; the result arrives later as the
                    // "send" event from deliveryComplete. A thrown failure still reaches the catch
                    // below.
                    return;
                case "close":
                    close();
                    break;
                case "subscribe":
                    subscribe(param);
                    break;
                case "unsubscribe":
                    unsubscribe(param);
                    break;
                case "isConnected":
                    result = isConnected();
                    break;
                default:
                    break;
            }
            _callback.invokeAndKeepAlive(Res.returnSuccess(method, result));
        } catch (Exception e) {
            _callback.invokeAndKeepAlive(Res.returnError(method, e));
        }catch (Throwable e) {
            _callback.invokeAndKeepAlive(Res.returnError(method, e));
        }
    }

    private MqttClient client;
    private ScheduledExecutorService scheduler;
    private ScheduledExecutorService schedulerLocation;
    /**
     * These hold the values from the last connect call. Timer retries reuse them, and password is
     * kept so each new MqttConnectOptions can be filled.
     */
    private String url,username,password,clientId;
    public MemoryPersistence memoryPersistence;

    /**
     * Returns false before the first connect and after a successful close, since both leave client
     * null.
     */
    public boolean isConnected(){
        if(client == null){
            return false;
        }
        return client.isConnected();
    }

    /**
     * All four parameters must be non-empty. A second connect while connected is rejected rather
     * than replacing the client; one while disconnected drops the old client so the new settings
     * take effect.
     */
    public void connect(JSONObject param) throws MqttException {
        url = param.getString("url");
        username = param.getString("username");
        password = param.getString("password");
        clientId = param.getString("clientId");
        if(url == null || "".equals(url)){
            throw new BadRequestException("缺少参数url");
        }
        if(username == null || "".equals(username)){
            throw new BadRequestException("缺少参数username");
        }
        if(password == null || "".equals(password)){
            throw new BadRequestException("缺少参数password");
        }
        if(clientId == null || "".equals(clientId)){
            throw new BadRequestException("缺少参数clientId");
        }
        // This check runs after the fields are assigned, so a rejected call still leaves its
        // values in url, username, password and clientId.
        if(isConnected()){
            throw  new BadRequestException("客户端已连接，不能重复连接。");
        }
        if(client != null){
            client.close();
            client = null;
        }
        // Both calls return at once, so connect succeeding says nothing about whether the broker
        // accepted the link.
        Mqtt_connect();
        startReconnect();
    }

    /**
     * Runs on its own thread so the UI-thread bridge call does not block on the network. The
     * client is built once per connect call and reused by later reconnect attempts.
     */
    private void Mqtt_connect(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // client is null only on the first attempt after connect or close; later timer
                // retries reuse the client that already exists.
                if(client == null){
                    try {
                        Mqtt_init();
                    } catch (Exception e) {
                        _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                        // Returns because client may still be null if the constructor failed, and
                        // the step below would dereference it.
                        return;
                    }
                }
                try {
                    if (!client.isConnected()) {
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        // With clean session off, the broker keeps subscriptions and queued
                        // messages for this clientId across reconnects.
                        mqttConnectOptions.setCleanSession(false);
                        mqttConnectOptions.setUserName(username);
                        mqttConnectOptions.setPassword(password.toCharArray());
                        // Paho takes both values in seconds: a 10 s connect timeout and a 20 s
                        // keep-alive.
                        mqttConnectOptions.setConnectionTimeout(10);
                        mqttConnectOptions.setKeepAliveInterval(20);
                        client.connect(mqttConnectOptions);
                    }
                }catch (Exception e){
                    // The failure is reported as a "connect" error, and the timer tries again on
                    // its next tick.
                    _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                }
            }
        }).start();
    }

    /**
     * Checks the link at 3s, 13s, 23s, and so on after connect, and reconnects whenever the client
     * is missing or down. It also announces those timings to JS as an "initReconnect" event. A
     * timer from an earlier connect is stopped first.
     */
    private void startReconnect() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Tests client for null first, because close or a failed Mqtt_init leaves it null.
                if (!(client != null && client.isConnected())) {
                    Mqtt_connect();
                }
            }
        }, 3 * 1000, 10 * 1000, TimeUnit.MILLISECONDS);
        JSONObject result = new JSONObject();
        // JS receives the same millisecond values as the schedule: initialDelay 3000 and period
        // 10000.
        result.put("initialDelay", 3 * 1000);
        result.put("period", 10 * 1000);
        _callback.invokeAndKeepAlive(Res.sendSuccess("initReconnect", result));
    }

    public void subscribe(JSONObject param) throws MqttException {
        String topic = param.getString("topic");
        if(topic == null || "".equals(topic)){
            throw new BadRequestException("缺少参数topic");
        }
        // Unlike connect, subscribe needs a live link and fails at once when there is none.
        if (client != null && client.isConnected()) {
            // QoS 1 means the broker delivers at least once, so a message may arrive twice.
            client.subscribe(topic, 1);
        }else {
            throw new BadRequestException("客户端未连接");
        }
    }

    public void unsubscribe(JSONObject param) throws MqttException {
        String topic = param.getString("topic");
        if(topic == null || "".equals(topic)){
            throw new BadRequestException("缺少参数topic");
        }
        if (client != null && client.isConnected()) {
            client.unsubscribe(topic);
        }else {
            throw new BadRequestException("客户端未连接");
        }
    }

    public void send(JSONObject param) throws MqttException {
        String topic = param.getString("topic");
        String message = param.getString("message");
        if(topic == null || "".equals(topic)){
            throw new BadRequestException("缺少参数topic");
        }
        if(message == null || "".equals(message)){
            throw new BadRequestException("缺少参数message");
        }
        if (client != null && client.isConnected()) {
            MqttMessage mqttMessage = new MqttMessage();
            // getBytes encodes with the platform default charset.
            mqttMessage.setPayload(message.getBytes());
            // A plain MqttMessage is published with Paho's default QoS of 1 and is not retained.
            client.publish(topic,mqttMessage);
        }else {
            throw new BadRequestException("客户端未连接");
        }
    }

    /**
     * Stops the reconnect timer first, so it cannot reopen the link even when close fails because
     * the link is down. Fails unless connected. Setting client to null makes the next connect build
     * a fresh client.
     */
    public void close() throws MqttException {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (client != null && client.isConnected()) {
            if(memoryPersistence !=null){
                try {
                    memoryPersistence.close();
                } catch (MqttPersistenceException e) {
                    throw new BadRequestException(e);
                }
            }else{
                throw new BadRequestException("memoryPersistence is null");
            }
            if(client.isConnected()){
                client.disconnect();
            }else {
                throw new BadRequestException("客户端未连接");
            }
            client.close();
            client = null;
        }else {
            throw new BadRequestException("客户端未连接");
        }
    }

    /**
     * Builds a client for the current url and clientId with in-memory persistence, and routes its
     * three callbacks to JS as events; it does not connect.
     */
    private void Mqtt_init() throws MqttException {
        memoryPersistence = new MemoryPersistence();
        client = new MqttClient(url,clientId, memoryPersistence);
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                // Only reports the drop to JS; the reconnect timer restores the link.
                _callback.invokeAndKeepAlive(Res.sendError("connectionLost", throwable.toString()));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // The topic argument is not forwarded; only message.toString(), the payload as
                // text, is sent.
                _callback.invokeAndKeepAlive(Res.sendSuccess("receive",message.toString()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // This is the reply that the send call skipped. It reports whether the delivery
                // token is complete.
                _callback.invokeAndKeepAlive(Res.sendSuccess("send",token.isComplete()));
            }
        });
    }

}
