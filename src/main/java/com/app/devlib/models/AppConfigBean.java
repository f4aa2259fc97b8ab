/*
 * App configuration from the server; its subscriptions are the MQTT topic patterns for the
 * selected device.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.List;

public class AppConfigBean extends BaseBean {
    //MQTT订阅主题，"+"为设备编号
    public List<String> subscriptions;
}
