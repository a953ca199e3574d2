/*
 * Gives SMS backup data its own cloud-side type, adding no fields or methods.
 */
package com.ralretor.backup.model.bean.vo.cloud;

import com.ralretor.backup.model.bean.to.SmsBkData;

import java.io.Serializable;

public class CloudSms extends SmsBkData implements Serializable {
}
