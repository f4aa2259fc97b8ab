/*
 * Bare status envelope of an API reply: a numeric code and its message.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class HttpResultBean extends BaseBean {
    public int code;
    public String msg;
}
