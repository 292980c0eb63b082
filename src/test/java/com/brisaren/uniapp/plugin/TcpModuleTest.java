/*
 * Each test opens a ServerSocket on an OS-chosen loopback port, with a backlog of one and a 10 s
 * accept timeout, to act as the module's peer. connect() has the module dial that port, accepts
 * the socket and polls isConnected. The tests check GBK text both ways: bytes the peer writes come
 * back as receive events, and send writes a line the peer reads. stop() closes the module first
 * and then the server.
 */
package com.brisaren.uniapp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives TcpModule through event(...) as the host does, against a peer on loopback. */
class TcpModuleTest {

    private final TcpModule tcp = new TcpModule();
    private final Page page = new Page(tcp::event);
    private ServerSocket server;
    private Socket peer;

    @BeforeEach
    void listen() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    @AfterEach
    void stop() throws Exception {
        page.call("close");
        server.close();
    }

    /** Connects the module to the test's peer and waits for the link. */
    private void connect() throws Exception {
        // The connect reply echoes the ip and port joined by a colon.
        assertEquals("127.0.0.1:" + server.getLocalPort(),
                page.reply("connect", "ip", "127.0.0.1", "port", server.getLocalPort()).getString("result"));
        // Blocks for at most 10 s because of setSoTimeout, and throws if the module never dials.
        peer = server.accept();
        peer.setSoTimeout(10000);
        assertTrue(page.connectedWithin(5000));
    }

    @Test
    void connectForwardsWhatThePeerWrites() throws Exception {
        connect();
        peer.getOutputStream().write("你好\n".getBytes("GBK"));
        // The event data keeps the line end that the peer wrote.
        assertEquals("你好\n", page.take("event", "receive").getString("data"));
        // Port 1 never matters here: the call is refused because a link is already up.
        assertEquals("客户端已连接，不能重复连接。", page.reply("connect", "ip", "127.0.0.1", "port", 1).getString("message"));
    }

    @Test
    void thePeerClosingEndsTheLink() throws Exception {
        connect();
        peer.close();
        assertTrue(page.answersWithin(false, 5000));
    }

    @Test
    void connectRefusesAMissingIpOrPort() throws Exception {
        assertEquals("缺少参数ip", page.reply("connect", "ip", "", "port", 1).getString("message"));
        // Leaving out port gives the "must be greater than 0" message, so a missing port counts as
        // not positive.
        assertEquals("参数port必须大于0", page.reply("connect", "ip", "127.0.0.1").getString("message"));
    }

    @Test
    void sendWritesOneGbkLine() throws Exception {
        // send before any connect is refused with "not connected".
        assertEquals("客户端未连接", page.reply("send", "message", "你好").getString("message"));
        connect();
        assertEquals("缺少参数message", page.reply("send", "message", "").getString("message"));
        assertEquals("你好", page.reply("send", "message", "你好").getString("result"));
        // readLine drops the line end, so this passing shows send ended the GBK text with one.
        assertEquals("你好", new BufferedReader(new InputStreamReader(peer.getInputStream(), "GBK")).readLine());
    }

    @Test
    void closeEndsTheLinkAndConnectWorksAgain() throws Exception {
        connect();
        assertTrue(page.reply("close").getBooleanValue("success"));
        assertFalse(page.reply("isConnected").getBooleanValue("result"));
        // the read loop ends with the socket and reports it as a connect error
        assertFalse(page.take("method", "connect").getBooleanValue("success"));
        // The listening socket is still open, so a second dial is accepted as a new peer.
        connect();
    }
}
