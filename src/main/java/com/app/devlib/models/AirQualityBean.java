/*
 * Model type with no fields that shares the BaseBean base.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AirQualityBean extends BaseBean {
}
