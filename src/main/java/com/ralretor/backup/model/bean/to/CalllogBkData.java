package com.ralretor.backup.model.bean.to;

import com.ralretor.backup.model.bean.po.Calllog;

/**
 * One call as stored in the cloud backup: the fields of po.Calllog (date in ms, duration in
 * seconds, type as CallLog.Calls' number).
 */
public class CalllogBkData extends Calllog {
}
