/*
 * Account profile fields read from the user-info reply; avatar is a URL that serves the image
 * itself.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AccountBean extends BaseBean {
    public String userName;
    public String nickName;
    public String phone;
    public String email;
    //头像地址
    public String avatar;
}
