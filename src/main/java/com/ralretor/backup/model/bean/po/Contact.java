package com.ralretor.backup.model.bean.po;

import java.io.Serializable;

/**
 * Same seven fields as CacheContact, but each is a single String instead of a list. With no
 * serialVersionUID declared, changing the field set breaks reading copies that were serialized
 * earlier. Every field is null until it is set.
 */
public class Contact implements Serializable {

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
        // Returns a single String, so several numbers can only be held in whatever form the caller
        // put into that one value.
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

    /**
     * Unlike the other setters here it has no doc comment, but it does the same plain assignment.
     */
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
