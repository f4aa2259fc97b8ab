/*
 * One MQTT message as the app broadcasts it: the topic and the decoded JSON properties map.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.HashMap;

public class MQTTMsgBean extends BaseBean {
    public String topic;
    public HashMap<String, Object> properties;
}
