/*
 * Integration tests of MqttBiz against a local mosquitto broker that accepts only the username and
 * password the login produced. Each test logs in and reads the config through the API script,
 * starts its own broker, publishes retained device messages from a second client, then starts
 * MqttBiz and watches the local broadcasts it sends. The main looper must be pumped throughout,
 * since those broadcasts are delivered through it.
 */
package com.app.devlib.util.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.Local;
import com.app.devlib.Local.Result;
import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.retrofit.ApiRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device link through MqttBiz against Debian's mosquitto, which accepts only the login's credentials. */
@RunWith(RobolectricTestRunner.class)
public class MqttBizTest {
    private static Process api;
    private static String apiServer;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Messages that MqttBiz broadcast, in arrival order; tests clear it to count only later ones.
     */
    private final List<MQTTMsgBean> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * The broker process and the peer client belong to one test and are torn down in stop.
     */
    private Process broker;
    private MqttClient peer;

    @BeforeClass
    public static void startApi() throws Exception {
        api = Local.startApi(File.createTempFile("api", ".log"));
        apiServer = ApiRequest.api_server;
    }

    @AfterClass
    public static void stopApi() {
        api.destroy();
    }

    @Before
    public void bindServiceAndListen() {
        ApiRequest.api_server = apiServer;
        // Robolectric binds no service by itself: bind Paho's as Android would.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MqttService.class), service.onBind(new Intent()));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The message arrives as the Serializable extra "data".
                received.add((MQTTMsgBean) intent.getSerializableExtra("data"));
            }
        }, new IntentFilter(MqttBiz.MQTT_MESSAGE_ACTION));
    }

    @After
    public void stop() throws Exception {
        // disconnect(true) is expected to drop MqttBiz's client, so each test starts without a
        // link.
        MqttBiz.disconnect(true);
        if (peer != null) {
            peer.disconnect();
        }
        if (broker != null) {
            broker.destroy();
        }
    }

    /** Logs in, reads the config, starts a broker for the login's credentials, and links MqttBiz to it. */
    private void link() throws Exception {
        Result<Object> login = new Result<>();
        AccountBiz.login(context, "demo", "demo123", login);
        login.await();
        Result<AppConfigBean> config = new Result<>();
        SystemBiz.getAppConfig(context, config);
        config.await();
        // The box number decides which device's topics the subscription patterns are filled in
        // for.
        App.selectBoxDeviceNo = "box1";
        File dir = Files.createTempDirectory("mqtt").toFile();
        File passwd = new File(dir, "passwd");
        // mosquitto_passwd -c -b writes a new password file from the login's MQTT credentials, so
        // the broker rejects anything else.
        new ProcessBuilder("mosquitto_passwd", "-c", "-b", passwd.getPath(), MqttBiz.username, MqttBiz.password).start().waitFor();
        int port = Local.freePort();
        File conf = new File(dir, "mosquitto.conf");
        // The broker listens only on loopback at the free port, runs as the current user and
        // refuses anonymous clients.
        Files.write(conf.toPath(), ("user " + System.getProperty("user.name") + "\nlistener " + port + " 127.0.0.1\nallow_anonymous false\npassword_file " + passwd + "\n").getBytes());
        broker = Local.start(port, new File(dir, "log"), "mosquitto", "-c", conf.getPath());
        MqttBiz.mqtt_server = "tcp://127.0.0.1:" + port;
        peer = new MqttClient(MqttBiz.mqtt_server, "peer", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(MqttBiz.username);
        options.setPassword(MqttBiz.password.toCharArray());
        peer.connect(options);
        // Retained, so that they arrive once the subscriptions stand.
        peer.publish("device/box1/status", "{}".getBytes(), 0, true);
        peer.publish("device/box1/event", "{}".getBytes(), 0, true);
        peer.publish("device/box2/status", "{}".getBytes(), 0, true);
        MqttBiz.initMqtt(context);
        // Exactly box1's status and event must arrive; box2's retained message must not match.
        Local.await(() -> received.size() == 2);
    }

    /**
     * Pumps the looper for about half a second, so that any late delivery would show up before the
     * check.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void initMqttConnectsWithTheLoginsCredentialsAndSubscribesTheBoxsTopics() throws Exception {
        link();
        settle();
        assertEquals(new HashSet<>(Arrays.asList("device/box1/status", "device/box1/event")),
                new HashSet<>(Arrays.asList(received.get(0).topic, received.get(1).topic)));
        // A count of exactly two shows that box2's message was not delivered, even after settling.
        assertEquals(2, received.size());
    }

    @Test
    public void messagesArriveAsBroadcastsWithAreaSwitch() throws Exception {
        link();
        received.clear();
        peer.publish("device/box1/status", "{\"properties\":{\"switch\":\"on\"}}".getBytes(), 0, false);
        // The test expects the switch property to appear as areaSwitch, and numbers to come back
        // as Double, hence 2.0.
        peer.publish("device/box1/status", "{\"properties\":{\"switch\":\"off\",\"fan\":2}}".getBytes(), 0, false);
        Local.await(() -> received.size() == 2);
        assertEquals("device/box1/status", received.get(0).topic);
        assertEquals("on", received.get(0).properties.get("areaSwitch"));
        assertEquals("off", received.get(1).properties.get("areaSwitch"));
        assertEquals(2.0, received.get(1).properties.get("fan"));
    }

    @Test
    public void publishedMessageReachesAnotherSubscriber() throws Exception {
        link();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        peer.subscribe("app/out", (topic, message) -> got.add(message.toString()));
        // Messages go out on whatever topic is given; the peer's own subscription sees this one.
        MqttBiz.publishMessage("app/out", "hello");
        Local.await(() -> got.contains("hello"));
    }

    @Test
    public void unsubscribeStopsMessagesAndDisconnectLetsInitMqttConnectAfresh() throws Exception {
        link();
        MqttBiz.unSubscribeTopics();
        settle();
        received.clear();
        // Not retained, so after unsubscribing nothing should arrive at all.
        peer.publish("device/box1/status", "{}".getBytes(), 0, false);
        settle();
        assertTrue(received.isEmpty());
        MqttBiz.disconnect(true);
        assertNull(MqttBiz.mqttAndroidClient);
        // Paho gives the new client the old one's handle: let the old disconnect finish first.
        settle();
        // A new initMqtt must connect and subscribe again, receiving the two retained messages
        // anew.
        MqttBiz.initMqtt(context);
        Local.await(() -> received.size() == 2);
    }

    @Test
    public void initMqttBeforeLoginConnectsNothing() {
        // Without credentials initMqtt must not create any client.
        MqttBiz.username = null;
        MqttBiz.password = null;
        MqttBiz.initMqtt(context);
        assertNull(MqttBiz.mqttAndroidClient);
    }
}
