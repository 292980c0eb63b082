/*
 * Each test starts a Moquette broker on a fresh loopback port with persistence off and anonymous
 * login allowed, then drives the module only through Page, which builds event calls and collects
 * everything the callback receives. Replies are matched by method name and events by event name,
 * so the order in which they arrive doesn't matter. A second Paho client, kept in other, publishes
 * or listens on the broker's side. The reconnect tests stop the broker and start it again on the
 * same port to watch the module's timer.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives MqttModule through event(...) as the host does, against an embedded broker on loopback. */
class MqttModuleTest {

    private final MqttModule mqtt = new MqttModule();
    /**
     * Page passes itself as the callback to mqtt.event, so every reply and event of this module
     * ends up in Page's list.
     */
    private final Page page = new Page(mqtt::event);
    private Server broker;
    private int port;
    private String url;
    /**
     * Set only by other(...), and stop() disconnects it only when it was set.
     */
    private MqttClient other;

    @BeforeEach
    void startBroker() throws Exception {
        port = freePort();
        url = "tcp://127.0.0.1:" + port;
        broker = startBroker(port);
    }

    /** A loopback port that nothing listens on. */
    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick an unused port, and try-with-resources closes the socket
        // so the broker can bind that port next.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static Server startBroker(int port) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("persistence_enabled", "false");
        props.setProperty("allow_anonymous", "true");
        Server server = new Server();
        server.startServer(props);
        return server;
    }

    @AfterEach
    void stop() throws Exception {
        if (other != null) {
            other.disconnect();
            other.close();
        }
        // close is sent without waiting for its reply, so teardown also works after tests that
        // already closed or never connected.
        page.call("close");
        broker.stopServer();
    }

    private JSONObject connect() throws InterruptedException {
        return connect(url);
    }

    private JSONObject connect(String to) throws InterruptedException {
        return page.reply("connect", "url", to, "username", "demo", "password", "secret", "clientId", "page1");
    }

    /** A connect whose thread fails: the call's own reply and the thread's error, in either order. */
    private void connectFails(String to) throws InterruptedException {
        // connect() takes the first connect reply and take the second, so the != holds only when
        // one succeeded and the other failed, whichever came first.
        assertTrue(connect(to).getBooleanValue("success") != page.take("method", "connect").getBooleanValue("success"));
    }

    /** Another client of the broker, whose messages land in received. */
    private MqttClient other(LinkedBlockingQueue<String> received) throws Exception {
        // Only one extra client per test: stop() disconnects the last one stored here.
        other = new MqttClient(url, "other", new MemoryPersistence());
        other.connect();
        if (received != null) {
            other.subscribe("demo/t", (topic, message) -> received.add(message.toString()));
        }
        return other;
    }

    @Test
    void connectEchoesTheCallAndStartsTheTimer() throws Exception {
        // The echo joins the url, the username with the password masked as ***, and the client id,
        // ending with a period.
        assertEquals(url + ", demo@***, page1.", connect().getString("result"));
        // The timer is announced as an event, with a 3000 initial delay and a 10000 period.
        JSONObject timer = page.take("event", "initReconnect").getJSONObject("data");
        assertEquals(3000, timer.getIntValue("initialDelay"));
        assertEquals(10000, timer.getIntValue("period"));
        assertTrue(page.connectedWithin(5000));
        // A second connect while linked is refused with an error message, not ignored.
        assertEquals("客户端已连接，不能重复连接。", connect().getString("message"));
    }

    @Test
    void connectRefusesEachMissingParameter() throws Exception {
        String[] all = {"url", url, "username", "demo", "password", "secret", "clientId", "page1"};
        // Steps by two over the key-value pairs and blanks one value each round. For example, i =
        // 2 blanks "demo", so the expected message is "缺少参数" + "username".
        for (int i = 0; i < all.length; i += 2) {
            String[] kv = all.clone();
            kv[i + 1] = "";
            // The cast hands the array to varargs as the whole argument list, not as a single
            // element.
            JSONObject r = page.reply("connect", (Object[]) kv);
            assertFalse(r.getBooleanValue("success"));
            assertEquals("缺少参数" + all[i], r.getString("message"));
        }
    }

    @Test
    void isConnectedFollowsTheLink() throws Exception {
        assertFalse(page.reply("isConnected").getBooleanValue("result"));
        connect();
        assertTrue(page.connectedWithin(5000));
        page.reply("close");
        assertFalse(page.reply("isConnected").getBooleanValue("result"));
    }

    @Test
    void subscribedMessagesArriveAsReceiveEvents() throws Exception {
        assertEquals("客户端未连接", page.reply("subscribe", "topic", "demo/t").getString("message"));
        connect();
        assertTrue(page.connectedWithin(5000));
        assertTrue(page.reply("subscribe", "topic", "demo/t").getBooleanValue("success"));
        // A QoS 1 publish from outside reaches the module's subscription as a "receive" event
        // whose data is the payload text.
        other(null).publish("demo/t", "hi".getBytes(), 1, false);
        assertEquals("hi", page.take("event", "receive").getString("data"));
    }

    @Test
    void unsubscribeStopsTheMessages() throws Exception {
        connect();
        assertTrue(page.connectedWithin(5000));
        page.reply("subscribe", "topic", "demo/t");
        page.reply("subscribe", "topic", "demo/marker");
        assertTrue(page.reply("unsubscribe", "topic", "demo/t").getBooleanValue("success"));
        MqttClient publisher = other(null);
        publisher.publish("demo/t", "after".getBytes(), 1, false);
        // marker is published after "after", so if demo/t were still subscribed, "after" would
        // normally be the first receive event found and the assertion would fail.
        publisher.publish("demo/marker", "marker".getBytes(), 1, false);
        assertEquals("marker", page.take("event", "receive").getString("data"));
    }

    @Test
    void sendPublishesAndReportsDelivery() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Subscribes before the module connects, so the listener is in place when send publishes.
        other(received);
        connect();
        assertTrue(page.connectedWithin(5000));
        assertEquals("缺少参数message", page.reply("send", "topic", "demo/t", "message", "").getString("message"));
        // Sent without taking a reply: the delivery outcome is checked through the "send" event,
        // whose data is true.
        page.call("send", "topic", "demo/t", "message", "hello");
        assertTrue(page.take("event", "send").getBooleanValue("data"));
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void closeStopsTheReconnectTimer() throws Exception {
        // failed connects leave a client and a timer each; the next connect replaces both
        connectFails("127.0.0.1:" + port);
        connectFails("tcp://127.0.0.1:" + freePort());
        connect();
        assertTrue(page.connectedWithin(2000));
        assertTrue(page.reply("close").getBooleanValue("success"));
        // the timer's first check falls 3 s after connect
        assertFalse(page.connectedWithin(4000));
        // A second close finds no client and answers not connected.
        assertEquals("客户端未连接", page.reply("close").getString("message"));
    }

    @Test
    void closeWhileDisconnectedStillStopsTheTimer() throws Exception {
        broker.stopServer();
        connectFails(url);
        // close fails here because nothing is connected, yet the restarted broker must stay
        // unreached, proving the timer was stopped anyway.
        assertEquals("客户端未连接", page.reply("close").getString("message"));
        broker = startBroker(port);
        assertFalse(page.connectedWithin(4000));
    }

    @Test
    void timerConnectsOnceTheBrokerIsUpAndLossIsReported() throws Exception {
        broker.stopServer();
        connectFails(url);
        broker = startBroker(port);
        // Eight seconds covers the timer's first check at 3 s plus the time to connect.
        assertTrue(page.connectedWithin(8000));
        broker.stopServer();
        // Losing the broker is pushed as a "connectionLost" event with success false.
        assertFalse(page.take("event", "connectionLost").getBooleanValue("success"));
    }
}
