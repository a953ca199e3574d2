package com.ralretor.backup.model.bean.to;

import base.BaseBkData;

import java.io.Serializable;

/**
 * Same seven single-string fields as Contact, on top of whatever BaseBkData adds. The two classes
 * are separate copies, so a field added to one is not present in the other. If BaseBkData is not
 * itself Serializable, its fields are not written out and it needs an accessible no-arg
 * constructor for reading back.
 */
public class ContactBkData extends BaseBkData implements Serializable {
    /**
     * 联系人名称
     */
    public String contactName;

    /**
     * 电话
     */
    public String contactPhones;

    /**
     * 地址
     */
    public String contactAddresses;

    /**
     * 电子邮箱
     */
    public String contactEmails;

    /**
     * 单位名称
     */
    public String contactOrganizs;

    /**
     * 职位名称
     */
    public String contactOrganizPosts;

    /**
     * 家庭电话
     */
    public String contactHomePhones;

    /**
     * 获得住宅
     *
     * @return {@link String}
     */
    public String getContactAddresses() {
        return contactAddresses;
    }

    /**
     * 获得联系人电子邮箱
     *
     * @return {@link String}
     */
    public String getContactEmails() {
        return contactEmails;
    }

    /**
     * 获取家庭电话
     *
     * @return {@link String}
     */
    public String getContactHomePhones() {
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
     * 获得联系人的职位
     *
     * @return {@link String}
     */
    public String getContactOrganizPosts() {
        return contactOrganizPosts;
    }

    /**
     * 获得联系人的单位
     *
     * @return {@link String}
     */
    public String getContactOrganizs() {
        return contactOrganizs;
    }

    /**
     * 获得联系人电话
     *
     * @return {@link String}
     */
    public String getContactPhones() {
        // Returns the one stored String, or null if it was never set.
        return contactPhones;
    }

    /**
     * 设置联系人的地址
     *
     * @param contactAddresses 联系地址
     */
    public void setContactAddresses(String contactAddresses) {
        this.contactAddresses = contactAddresses;
    }

    /**
     * 设置联系人的电子邮箱
     *
     * @param contactEmails 联系电邮
     */
    public void setContactEmails(String contactEmails) {
        this.contactEmails = contactEmails;
    }

    public void setContactHomePhones(String contactHomePhones) {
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
    public void setContactOrganizPosts(String contactOrganizPosts) {
        this.contactOrganizPosts = contactOrganizPosts;
    }

    /**
     * 设置联系人的单位
     *
     * @param contactOrganizs 联系组织
     */
    public void setContactOrganizs(String contactOrganizs) {
        this.contactOrganizs = contactOrganizs;
    }

    /**
     * 设置联系人的电话号码
     *
     * @param contactPhones 联系人电话
     */
    public void setContactPhones(String contactPhones) {
        this.contactPhones = contactPhones;
    }
}
