/*
 * Extends call-log backup data with the same selection flags as CallRec: isSelect starts true and
 * isShowChk starts false. Both are public fields and can also be set through the accessor pairs.
 */
package com.ralretor.backup.model.bean.vo.cloud;

import com.ralretor.backup.model.bean.to.CalllogBkData;

import java.io.Serializable;

public class CloudCalllog extends CalllogBkData implements Serializable {
    public boolean isSelect = true;

    public boolean isShowChk = false;

    public boolean isSelect() {
        return isSelect;
    }

    public boolean isShowChk() {
        return isShowChk;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setShowChk(boolean showChk) {
        isShowChk = showChk;
    }
}
