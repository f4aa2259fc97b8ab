/*
 * Keeps one process-wide MQTT connection and turns incoming messages into local broadcasts.
 * initMqtt must run after username and password are set; it builds the client once, connects, and
 * on success enables an offline publish buffer and subscribes to each pattern in subscriptions
 * with "+" replaced by App.selectBoxDeviceNo. Arriving messages are parsed into MQTTMsgBean and
 * sent as MQTT_MESSAGE_ACTION intents. disconnect unsubscribes the same expanded topics and, when
 * asked, drops the client so initMqtt can build a new one. All state is static and shared.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttBiz {
    /**
     * Broker URI, also passed as the only entry of setServerURIs.
     */
    public static String mqtt_server = "tcp://203.0.113.10:1883";
    public static String username;
    public static String password;
    /**
     * Null until initMqtt builds it; subscribe, unsubscribe and publish call it without a null
     * check, so they must follow initMqtt.
     */
    static MqttAndroidClient mqttAndroidClient;
    public static final String MQTT_MESSAGE_ACTION = "com.app.devlib.util.mqtt.message_action";

    static List callBacks = new ArrayList();
    /**
     * Set by the connect callbacks and reset by disconnect(true).
     */
    static boolean isConnected = false;
    /**
     * Topic patterns; replace swaps every "+", so "a/+/state" with device number "D1" becomes
     * "a/D1/state".
     */
    public static List<String> subscriptions;

    public static void initMqtt(final Context context) {

        // Without credentials no client is made, and an existing client blocks a second one, so
        // repeated calls do nothing until disconnect(true) nulls it.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || mqttAndroidClient != null)
            return;

        // Client id is a fixed prefix plus App.androidId, so it stays the same on one device,
        // which lets the kept session below be resumed.
        mqttAndroidClient = new MqttAndroidClient(context, mqtt_server, "mqttandroid_" + App.androidId);
        mqttAndroidClient.setCallback(new MqttCallback() { //回调
            @Override
            public void connectionLost(Throwable throwable) {
                System.out.println("*********mqtt_connectionLost");
            }

            //此方法在消息到达时调用,执行你对消息的业务处理
            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) {
                try {
                    String result = mqttMessage.toString();
                    System.out.println("messageArrived*****" + topic + ":" + result);
                    MQTTMsgBean bean = SystemBiz.gson.fromJson(result, MQTTMsgBean.class);
                    // The topic is not in the payload, so it is set here for receivers.
                    bean.topic = topic;

                    JSONObject json = SystemBiz.getJSONObject(result);

                    // optJSONObject gives null when "properties" is missing; areaSwitch is added
                    // only when gson produced a properties map.
                    JSONObject propertiesObj = json.optJSONObject("properties");
                    if (bean.properties != null)
                        bean.properties.put("areaSwitch", JsonUtils.validStringIsNull(propertiesObj, "switch"));

                    // A local broadcast stays inside this app; putExtra with an object requires
                    // MQTTMsgBean to be Serializable or Parcelable.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent(MQTT_MESSAGE_ACTION)
                                    .putExtra("data", bean));

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
//发布消息成功
                System.out.println("*********mqtt_deliveryComplete");
            }

        });

        //Connect to Server
        final MqttConnectOptions options = new MqttConnectOptions();
        // We don’t need a clean session
        options.setServerURIs(new String[]{mqtt_server});
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        // With automatic reconnect and cleanSession false, the broker can keep this client's
        // session across drops.
        options.setAutomaticReconnect(true);
            //保留会话，设置为false，断开连接，服务器端会保留客户端的连接记录
            //设置为true，断开连接，服务器端则会清除其持久会话和状态
            options.setCleanSession(false);

        try {
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    System.out.println("*********mqtt_connected");
// We are connected
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    // Publishes made while disconnected are held in memory, up to 100; with
                    // deleteOldest false a full buffer refuses new messages instead of evicting
                    // old ones.
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    isConnected = true;
                    // Subscriptions start only after a successful connect; an empty or null list
                    // subscribes nothing.
                    subscribeTopics();
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable exception) {
// Something went wrong e.g. connection timeout or firewall problems
                    System.out.println("*********mqtt_connect failure");

                    isConnected = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void subscribeTopics() {
        if (subscriptions == null || subscriptions.isEmpty())
            return;
        for (String topic : subscriptions) {
            subscribeTopic(topic.replace("+", App.selectBoxDeviceNo));
        }
    }


    //订阅
    public static void subscribeTopic(final String topic) {

        try {
            // QoS 0; success or failure is only logged.
            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {

                    System.out.println("subscribeTopic_onSuccess:" + topic);
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    System.out.println("subscribeTopic_onFailure:" + topic);
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    public static void unSubscribeTopics() {

        if (subscriptions == null || subscriptions.isEmpty())
            return;

        for (String subscription : subscriptions) {
            // Skips empty patterns, and all of them while no device number is selected.
            if (TextUtils.isEmpty(subscription) || TextUtils.isEmpty(App.selectBoxDeviceNo))
                continue;
            unSubscribeTopic(subscription.replace("+", App.selectBoxDeviceNo));
        }
    }


    public static void unSubscribeTopic(String topic) {
        try {
            mqttAndroidClient.unsubscribe(topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    public static void publishMessage(String topic, String message) {
        try {
            MqttMessage mqttMessage = new MqttMessage();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            mqttMessage.setPayload(message.getBytes());
            mqttAndroidClient.publish(topic, mqttMessage);
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * With isClearData false the client is only disconnected and kept; with true its service
     * resources are released and it is nulled so initMqtt builds a new one.
     */
    public static void disconnect(boolean isClearData) {
        if (mqttAndroidClient != null) {
            try {
                // Topics are expanded with the current App.selectBoxDeviceNo, so it must still
                // match the value used when subscribing.
                unSubscribeTopics();
                mqttAndroidClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (true == isClearData) {
            callBacks.clear();
            isConnected = false;
            if (mqttAndroidClient != null)
                mqttAndroidClient.unregisterResources();
            mqttAndroidClient = null;
        }
    }


}
