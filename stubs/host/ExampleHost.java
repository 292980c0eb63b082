// Example host: a stand-in for the uni-app app that loads the plugin modules. Not part of the plugin.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brisaren.uniapp.plugin.MqttModule;
import com.brisaren.uniapp.plugin.TcpModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads one call a line from standard input, {"module":"mqtt"|"tcp","method":...,"param":{...}},
 * hands it to that module's event(...) and prints each object the callback gets as one JSON line.
 */
public class ExampleHost {

    public static void main(String[] args) throws IOException {
        MqttModule mqtt = new MqttModule();
        TcpModule tcp = new TcpModule();
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(JSON.toJSONString(data));
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if(line.trim().isEmpty()){
                continue;
            }
            JSONObject call = JSON.parseObject(line);
            if("tcp".equals(call.getString("module"))){
                tcp.event(call, callback);
            }else {
                mqtt.event(call, callback);
            }
        }
        System.exit(0);
    }
}
