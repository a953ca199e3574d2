/*
 * Adds a plain int infoType to SmsInfo, stored unchecked by setInfoType; the nested SmsType holds
 * the constants 0 for inbox, 1 for sent and 2 for draft.
 */
package com.ralretor.backup.model.bean.vo;

import com.ralretor.backup.model.bean.po.SmsInfo;

public class SmsDetail extends SmsInfo {

    public int infoType;

    public int getInfoType() {
        return infoType;
    }

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public class SmsType {
        // 接收类型
        public static final int TYPE_INBOX = 0;
        // 发送类型
        public static final int TYPE_SENT = 1;
        // 草稿类型
        public static final int TYPE_DRAFT = 2;
    }

}
