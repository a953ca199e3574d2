package com.ralretor.backup.model.bean.to;

import com.ralretor.backup.model.bean.po.SmsInfo;

/**
 * One SMS as stored in the cloud backup: the fields of po.SmsInfo (name is the provider's
 * "person" column, date in ms, type and read as the provider's numbers).
 */
public class SmsBkData extends SmsInfo {
}
