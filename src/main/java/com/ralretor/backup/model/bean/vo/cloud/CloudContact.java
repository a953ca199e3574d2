/*
 * Extends contact backup data with a sortLetters string and two selection flags, with isSelect
 * true and isShowChk false at creation. The sortLetters getter and setter override inherited
 * methods, so calls made through a superclass reference reach this field.
 */
package com.ralretor.backup.model.bean.vo.cloud;

import com.ralretor.backup.model.bean.to.ContactBkData;

import java.io.Serializable;

public class CloudContact extends ContactBkData implements Serializable {

    public String sortLetters;

    public boolean isSelect = true;

    public boolean isShowChk = false;

    @Override
    public String getSortLetters() {
        return sortLetters;
    }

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

    @Override
    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
