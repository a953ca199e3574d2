package com.ralretor.backup.model.bean.po;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable contact in which every field except the name is a list, so one contact can hold
 * several phones, addresses, emails and so on. Contact and ContactBkData keep the same fields as
 * single strings. No serialVersionUID is declared, so renaming, adding or removing a field changes
 * the default one and stops earlier serialized copies from reading back.
 */
public class CacheContact implements Serializable {

    /**
     * 联系人
     */
    public String contactName;

    /**
     * 电话
     */
    public ArrayList<String> contactPhones;

    /**
     * 地址
     */
    public ArrayList<String> contactAddresses;

    /**
     * 电子邮箱
     */
    public ArrayList<String> contactEmails;

    /**
     * 单位名称
     */
    public ArrayList<String> contactOrganizs;

    /**
     * 职位名称
     */
    public ArrayList<String> contactOrganizPosts;

    /**
     * 家庭电话
     */
    public ArrayList<String> contactHomePhones;

    /**
     * 获得住宅
     *
     * @return {@link ArrayList<String>}
     */
    public ArrayList<String> getContactAddresses() {
        // The getters return the stored list itself, not a copy, and may return null if nothing
        // was set. Changes made through the returned list alter this contact.
        return contactAddresses;
    }

    /**
     * 获得联系人电子邮箱
     *
     * @return {@link ArrayList<String>}
     */
    public ArrayList<String> getContactEmails() {
        return contactEmails;
    }

    /**
     * 获得联系人的家庭电话
     *
     * @return {@link ArrayList<String>}
     */
    public ArrayList<String> getContactHomePhones() {
        return contactHomePhones;
    }

    /**
     * 获得联系人姓名
     *
     * @return {@link String}
     */
    public String getContactName() {
        return contactName;
    }

    /**
     * 获得职位
     *
     * @return {@link ArrayList<String>}
     */
    public ArrayList<String> getContactOrganizPosts() {
        return contactOrganizPosts;
    }

    /**
     * 获得单位
     *
     * @return {@link ArrayList<String>}
     */
    public ArrayList<String> getContactOrganizs() {
        return contactOrganizs;
    }

    /**
     * 获得联系人电话
     *
     * @return {@link ArrayList<String>}
     */
    public ArrayList<String> getContactPhones() {
        return contactPhones;
    }

    /**
     * 设置联系人的地址
     *
     * @param contactAddresses 联系地址
     */
    public void setContactAddresses(ArrayList<String> contactAddresses) {
        // The setters keep the caller's list reference, so the caller and this object share one
        // list.
        this.contactAddresses = contactAddresses;
    }

    /**
     * 设置联系人的电子邮箱
     *
     * @param contactEmails 联系电邮
     */
    public void setContactEmails(ArrayList<String> contactEmails) {
        this.contactEmails = contactEmails;
    }

    /**
     * 设置联系人的家庭电话
     *
     * @param contactHomePhones 联系家庭电话
     */
    public void setContactHomePhones(ArrayList<String> contactHomePhones) {
        this.contactHomePhones = contactHomePhones;
    }

    /**
     * 设置联系人名称
     *
     * @param contactName 联系名称
     */
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * 设置联系人的职位
     *
     * @param contactOrganizPosts 联系职位
     */
    public void setContactOrganizPosts(ArrayList<String> contactOrganizPosts) {
        this.contactOrganizPosts = contactOrganizPosts;
    }

    /**
     * 设置联系人的单位
     *
     * @param contactOrganizs 联系组织
     */
    public void setContactOrganizs(ArrayList<String> contactOrganizs) {
        this.contactOrganizs = contactOrganizs;
    }

    /**
     * 设置联系人的电话号码
     *
     * @param contactPhones 联系人电话
     */
    public void setContactPhones(ArrayList<String> contactPhones) {
        this.contactPhones = contactPhones;
    }
}
