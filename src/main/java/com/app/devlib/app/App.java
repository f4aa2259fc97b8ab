/*
 * Holds process-wide static state: the device's ANDROID_ID, read once in onCreate, and the box
 * device number that callers select.
 */
package com.app.devlib.app;

import android.app.Application;
import android.provider.Settings;

public class App extends Application {
    //设备ANDROID_ID，应用启动时读取
    public static String androidId;
    //当前选中的盒子设备编号，由调用方设置
    public static String selectBoxDeviceNo;

    @Override
    public void onCreate() {
        super.onCreate();
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
