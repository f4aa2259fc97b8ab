/*
 * Latest app version as the server reports it: a numeric code and a display name.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AppVersionBean extends BaseBean {
    public int versionCode;
    public String versionName;
}
