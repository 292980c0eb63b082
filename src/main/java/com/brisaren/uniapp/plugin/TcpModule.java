/*
 * Bridges JavaScript calls to one plain TCP socket. event dispatches connect, send, close and
 * isConnected, and reports results through the first callback it was given. connect checks the
 * address, then opens the socket on a background thread that stays in a read loop and forwards
 * incoming bytes, decoded as GBK, as "receive" events. send writes one line on its own thread, and
 * close shuts the writer, socket and reader. The socket, streams and target address are fields
 * shared by the bridge thread and these background threads.
 */
package com.brisaren.uniapp.plugin;

import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.mogu.utils.BadRequestException;
import com.brisaren.uniapp.plugin.mogu.utils.Res;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class TcpModule extends UniModule {

    String SERVER_HOST = "";
    int SERVER_PORT = 0;
    Socket socket = null;
    BufferedWriter writer = null;
    DataInputStream reader = null;

    public UniJSCallback _callback = null;

    @UniJSMethod(uiThread = true)
    public void event(JSONObject obj, UniJSCallback callback){
        String method = obj.getString("method");
        try {
            Object result = true;
            JSONObject param = obj.getJSONObject("param");
            if(param == null){
                param = new JSONObject();
            }
            if(_callback == null){
                _callback = callback; //触发该事件时初始化
            }
            switch (method) {
                case "connect":
                    connect(param);
                    result = SERVER_HOST + ":" + SERVER_PORT;
                    break;
                case "send":
                    send(param);
                    // No reply is sent from here; the writer thread sends the "send" success or
                    // error itself.
                    return;
                case "close":
                    close();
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

    public boolean isConnected(){
        // isClosed is checked because a socket that was once connected still reports isConnected
        // true after it is closed.
        if(this.socket == null || this.socket.isClosed()){
            return false;
        }
        return this.socket.isConnected();
    }

    public void connect(JSONObject param) throws IOException {
        SERVER_HOST = param.getString("ip");
        // fastjson's getIntValue gives 0 when port is missing, so the check below catches both a
        // missing port and a zero port.
        SERVER_PORT = param.getIntValue("port");
        if(SERVER_HOST == null || "".equals(SERVER_HOST)){
            throw new BadRequestException("缺少参数ip");
        }
        if(SERVER_PORT == 0){
            throw new BadRequestException("参数port必须大于0");
        }
        if(isConnected()){
            throw  new BadRequestException("客户端已连接，不能重复连接。");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The constructor blocks until the socket connects or throws IOException,
                    // which is reported as a "connect" error below.
                    Socket opened = new Socket(SERVER_HOST, SERVER_PORT);
                    reader = new DataInputStream(opened.getInputStream());
                    writer = new BufferedWriter(new OutputStreamWriter(opened.getOutputStream(),"GBK"));
                    // Set last, so isConnected turns true only once send and close can use the writer
                    socket = opened;
                    // Wait for the stream and forward whatever bytes arrive
                    while (true) {
                        // Reads at least what is already buffered, forwarding each chunk as one
                        // "receive" event. -1 means the server closed the connection.
                        int dataSize = reader.available();
                        // For example, 300 buffered bytes give a 1024-byte buffer and 5000 give
                        // 5000; read may still fill less than that.
                        byte[] buffer = new byte[Math.max(dataSize, 1024)];
                        dataSize = reader.read(buffer);
                        if(dataSize == -1){
                            opened.close();
                            break;
                        }
                        // Only the dataSize bytes actually read are decoded, so the unused tail of
                        // the buffer is never sent.
                        String msg = new String(buffer,0,dataSize,"GBK");
                        _callback.invokeAndKeepAlive(Res.sendSuccess("receive", msg));
                    }
                } catch (IOException e) {
                    _callback.invokeAndKeepAlive(Res.returnError("connect", e));
                } catch (Throwable e) {
                    // Anything other than IOException is rethrown and ends the thread without a
                    // reply.
                    throw e;
                }
            }
        }).start();
    }

    public void send(JSONObject param) throws IOException {
        String message = param.getString("message");
        if(message == null || "".equals(message)){
            throw new BadRequestException("缺少参数message");
        }
        if(!isConnected()){
            throw new BadRequestException("客户端未连接");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A newline ends each message, and the writer encodes it in GBK to match how
                    // replies are decoded.
                    writer.write(message+"\n");
                    writer.flush();
                    _callback.invokeAndKeepAlive(Res.returnSuccess("send",message));
                } catch (IOException e) {
                    _callback.invokeAndKeepAlive(Res.returnError("send",e));
                }
            }
        }).start();
    }

    /**
     * Closing the socket also closes its streams. Setting socket to null makes isConnected false
     * and lets connect run again.
     */
    public void close() throws IOException {
        writer.close();
        socket.close();
        reader.close();
        socket = null;
    }
}
