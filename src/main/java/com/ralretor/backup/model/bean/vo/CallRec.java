/*
 * Wraps a Calllog record with two UI flags: isSelect starts true, so each new record begins
 * chosen, and isShowChk starts false, so its checkbox starts hidden.
 */
package com.ralretor.backup.model.bean.vo;

import com.ralretor.backup.model.bean.po.Calllog;

import java.io.Serializable;

public class CallRec extends Calllog implements Serializable {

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
