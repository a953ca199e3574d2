package com.ralretor.backup.model.bean.vo;

import base.BaseBkData;

/**
 * One row of the phone/SIM contact list: the contact's name and id, the letter it is sorted
 * under (from BaseBkData), and its selection state.
 */
public class Person extends BaseBkData {

    public String name;

    public String id;

    public boolean isSelect;

    public boolean isShowChk;

    public Person(String name, String id, boolean select, boolean showChk) {
        this.name = name;
        this.id = id;
        this.isSelect = select;
        this.isShowChk = showChk;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isShowChk() {
        return isShowChk;
    }

    public void setShowChk(boolean showChk) {
        isShowChk = showChk;
    }
}
