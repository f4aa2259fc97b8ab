/*
 * Model of a device's reported state (switch, air-quality list, status, fan speed, scene, device
 * number, mode) and the string values its mode, fanSpeed and scene fields take.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class SystemStateBean extends BaseBean {
    //系统开关
    public boolean systemSwitch;
    //空气质量
    public List<AirQualityBean> airQualitys = new ArrayList<>();
    //工作状态
    public int status;
    //风扇速度
    public String fanSpeed;
    //当前场景
    public String scene;

    //设备编号
    public String deviceNo;


    //模式	mode	string
    public String mode;

    /**
     * Known values of mode; the field is a plain String, so no other value is rejected.
     */
    public static final String MODE_VENTILATE = "ventilate";
    public static final String MODE_REFRIGERATION = "refrigeration";
    public static final String MODE_DEHUMIDITY = "dehumidity";
    public static final String MODE_HEATING = "heating";

    /**
     * Known values of fanSpeed.
     */
    public static final String FANSPEED_LOWWIND = "lowWind";
    public static final String FANSPEED_MEDIWIND = "mediWind";
    public static final String FANSPEED_HIGHWIND = "highWind";

    /**
     * Known values of scene.
     */
    public static final String SCENES_DEFAULT = "default";
    public static final String SCENES_LEAVEHOME = "leaveHome";



}
