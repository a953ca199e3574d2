/*
 * Reads, exports and deletes device contacts through the Android contacts provider and the SIM
 * card's adn table, from one shared instance whose context is set by withContext before use.
 * Listing methods return name and ID pairs. The export methods walk every contact in localized
 * display-name order and keep only the IDs found in the caller's list. For each match they run one
 * query per data kind (phones, emails, postal addresses, organizations) and hand the result to a
 * callback with a running count. readContact gathers the same kinds for one ID into a Contact,
 * joining multiple values with semicolons.
 */
package app.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.model.bean.vo.Person;

import java.util.ArrayList;

import app.model5.NamePair;
import app.util.PhoneValidator;
import app.util2.PhoneNumberNormalizer;

/**
 * 联系人管理器
 * 对'所有联系人'相关的处理
 *
 */
public class ContactManager {


    // 上下文
    public Context context;

    /**
     * 单实例
     */
    public static ContactManager instance = new ContactManager();


    /**
     * 指定上下文, 用于获取用户所有联系人, 及其它操作
     * @param context
     * @return 联系人管理器, 单例模式
     */
    public static ContactManager withContext(Context context)
    {
        // Every caller shares this one instance, so each call replaces the context used by all
        // later queries, including those made through references handed out earlier. Methods that
        // query read this context, so this must run before them.
        ContactManager contactManager = instance;
        contactManager.context = context;
        return contactManager;
    }

    /**
     * 删除所有联系人(以同步适配器身份删除原始联系人)
     */
    public void deleteAllRawContacts()
    {
        // A null context here means withContext was not called first, and the call fails at this
        // line.
        ContentResolver contentResolver = context.getContentResolver();
        String CONTACT_URI = ContactsContract.RawContacts.CONTENT_URI.toString();
        // With caller_is_syncadapter=true the contacts provider treats this as a sync adapter
        // delete, which removes raw contact rows outright instead of only flagging them deleted
        // for a later sync.
        Uri url = Uri.parse(CONTACT_URI + "?caller_is_syncadapter=true");
        // The selection _id>0 has no placeholders, so the selection args are null; it acts as a
        // match-all filter over the raw contact rows.
        contentResolver.delete(url, "_id>0", null);
    }

    /**
     * 删除指定ID的联系人及其原始联系人
     * @param contactId 联系人ID
     */
    public void deleteContact(int contactId)
    {
        ContentResolver contentResolver = context.getContentResolver();
        // Removes the aggregate row by _ID, then every raw contact still linked to that
        // CONTACT_ID; the int is turned into a string for the ? placeholder, and an ID with no
        // rows deletes nothing.
        contentResolver.delete(ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.Contacts._ID + " =?", new String[] { "" + contactId });
        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID + " =?", new String[] { "" + contactId });
    }

    /**
     * 联系人的原始联系人ID。插入同名联系人之前读取：系统可能按姓名把新联系人聚合到该联系人下，
     * 这时 deleteContact 会把新联系人一起删掉，只删除这些原始联系人则不会。
     */
    public ArrayList<Long> rawContactIdsOf(int contactId)
    {
        ArrayList<Long> rawIds = new ArrayList<>();
        // Data holds one row per data item (each phone, email, name and so on), so the same
        // RAW_CONTACT_ID usually appears many times; only that column is projected.
        Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                ContactsContract.Data.CONTACT_ID + " =?", new String[] { "" + contactId }, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                // Duplicates are dropped with a linear contains check, keeping first-seen order:
                // rows from raw contacts 7, 7, 9 give [7, 9]. A null cursor leaves the list empty.
                if (!rawIds.contains(cur.getLong(0)))
                    rawIds.add(cur.getLong(0));
            }
            cur.close();
        }
        return rawIds;
    }

    public void deleteRawContacts(ArrayList<Long> rawIds)
    {
        // Issues one delete per raw ID without the sync adapter parameter; an empty list does
        // nothing. Unlike deleteContact, this leaves any other raw contacts joined to the same
        // aggregate in place.
        for (long rawId : rawIds) {
            context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts._ID + " =?", new String[] { "" + rawId });
        }
    }

    /**
     * 用户详细信息的回调接口
     */
    public interface ContactDetailCallback
    {
        /**
         * Called once per exported contact with the parsed numeric ID and display name. Each list
         * is null when its query returned no rows and may be empty when every row was blank. count
         * is the 1-based position among matched contacts in display-name order.
         */
        public void onContactDetails
        (
            /**
             * 用户ID
             */
            int contactId,

            /**
             * 用户名
             */
            String name,

            /**
             * 电话列表
             */
            ArrayList<String> phones,

            /**
             * Email列表
             */
            ArrayList<String> emails,

            /**
             * 地址列表
             */
            ArrayList<String> addresses,

            /**
             * 单位
             */
            ArrayList<String> organizations,

            /**
             * 当前是第几个联系人
             */
            int count
        );
    }

    /**
     * 联系人更多信息回调接口
     */ 
    public interface ContactFieldsCallback 
    {
        /**
         * Receives semicolon-joined strings. In exportContacts, contactPhones holds the normalized
         * numbers PhoneValidator accepts and contactHomePhones the rest, and fields a contact
         * lacks are never set on its Contact. count is the 1-based index of this callback within
         * one export call.
         */
        public void onContactFields(
            /**
             * 用户真实姓名
             */
            String contactName,

            /**
             * 联系人手机号码
             */
            String contactPhones,

            /**
             * 联系人住宅电话
             */
            String contactHomePhones,

            /**
             * 联系人Email
             */
            String contactEmails,

            /**
             * 联系人地址(多个用分号(;)隔开)
             */
            String contactAddresses,

            /**
             * 联系人单位
             */
            String contactOrganizs,

            /**
             * 联系人职务
             */
            String contactOrganizPosts,

            /**
             * 当前是第几个联系人
             */
            int count
        );
    }

    /**
     * 通过指定的联系人ID列表, 导出联系人详情
     * @param contactRefs    要导出的联系人详情列表
     * @param callback       导出每个联系人详情后的回调, 一次调用一个联系人
     */
    public void exportContactDetails(ArrayList<NamePair> contactRefs, ContactDetailCallback callback)
    {
    	// Reads every aggregate contact sorted with the current locale's collation, so callbacks
    	// arrive in display-name order rather than in the order of contactRefs. A null cursor ends
    	// the export with no callbacks.
    	ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(
        		ContactsContract.Contacts.CONTENT_URI,
        		null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if(cur == null) return;
        // Column indexes are resolved once and reused for every row.
        int contactIdIdx = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int n = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String id, displayName;
        
        int nCount = 0;

        while (cur.moveToNext())
        {
            id = cur.getString(contactIdIdx);
            displayName = cur.getString(n);
            // Contacts absent from contactRefs are skipped before any sub-query. The check
            // compares with each pair's second value, so the refs must carry the ID there, as
            // loadContactList builds them.
            if(!containsContactId(contactRefs, id))
                continue;
            // Each list stays null unless its query returns rows, so the callback can tell missing
            // data from blank data.
            ArrayList<String> phones = null, emails = null, addresses = null, organizations = null;
            // 电话
            Cursor phoneCur = null;
            try
            {
                // HAS_PHONE_NUMBER avoids a phone query for contacts with no numbers. An exception
                // in this block is printed, leaves phones as far as it got or null, and the export
                // goes on.
                int hasPhoneNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasPhoneNumber > 0)
                {
                    // The ID comes from the provider's own _ID column and is concatenated into the
                    // selection.
                    phoneCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,	// 电话号码的内容URI
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                            null, null
                    );
                    if (phoneCur != null && phoneCur.moveToFirst())
                    {
                        phones = new ArrayList<String>();
                        do
                        {
                            String number = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  // 电话号码的字段
                            String type = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));    // 电话类型的字段

                            // 若该记录有效, 则保存
                            if (number != null && number.length() > 0)
                                phones.add(number);
                        }
                        while (phoneCur.moveToNext());
                    }
                }    // if (hasPhoneNumber > 0)
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closes the phone cursor whether or not the query or the reading threw.
                if(phoneCur != null) phoneCur.close();
            }



            /*
             * 查询用户邮箱地址
             */
            Cursor emailCur = null;
            try
            {
                // Email and postal queries run for every matched contact; null or empty values are
                // skipped, but repeated values are kept in these lists.
                emailCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " +
                                id, null, null);
                if(emailCur != null && emailCur.moveToFirst())
                {
                    emails = new ArrayList<String>();
                    do
                    {
                        // 遍历所有Email
                        String email = emailCur.getString(
                                emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        if(email != null && email.length() > 0)
                            emails.add(email);
                    }
                    while(emailCur.moveToNext());
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                if(emailCur != null) emailCur.close();
            }
            


            /*
             * 查询用户地址
             */
            Cursor addressCur = null;
            try
            {
                addressCur = cr.query(
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " +
                                id, null, null);
                if(addressCur != null && addressCur.moveToFirst())
                {
                    addresses = new ArrayList<String>();
                    do
                    {
                        // 遍历所有地址
                        String address = addressCur.getString(
                                addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1));
                        if(address != null && address.length() > 0)
                            addresses.add(address);
                    }
                    while(addressCur.moveToNext());
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                if(addressCur != null) addressCur.close();
            }
            
            /*
             * 查找用户所属的公司名称
             */
            Cursor companyCur = null;
            try
            {
                // Filters Data by contact ID, bound as an argument, and by the organization MIME
                // type; Organization.DATA holds the company name, the only value collected here.
                companyCur = cr.query(
                        android.provider.ContactsContract.Data.CONTENT_URI,
                        new String[] { ContactsContract.Data._ID,
                                ContactsContract.CommonDataKinds.Organization.DATA,
                                ContactsContract.CommonDataKinds.Organization.TITLE },
                        ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                        new String[] { id }, null );
                if(companyCur != null && companyCur.moveToFirst())
                {
                    organizations = new ArrayList<String>();
                    do
                    {
                        String companyName = companyCur.getString(companyCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                        if(companyName != null && companyName.length() > 0)
                            organizations.add(companyName);
                    }
                    while(companyCur.moveToNext());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(companyCur != null) companyCur.close();
            }
            // The counter advances only for contacts that passed the filter, so count runs 1, 2, 3
            // over matches even when skipped contacts lie between them.
            ++nCount;
            // Integer.parseInt turns the provider's string ID back into an int; the callback runs
            // on this thread before the next row is read.
            callback.onContactDetails(
                Integer.parseInt(id),
                displayName,
                phones,
                emails,
                addresses,
                organizations,
                nCount
            );
        }    // while (cur.moveToNext())
        // The early return guarantees cur is non-null here, so this always closes it.
        if(cur != null) cur.close();
    }
    
    
    

    /**
     * Same traversal as exportContactDetails, but filtered by Person IDs and reduced to
     * semicolon-joined strings held in a Contact, with phones split by validity. Each section
     * catches its own exceptions, so a failed query leaves only that field unset and the callback
     * still runs.
     */
    @SuppressWarnings("deprecation")
	public void exportContacts(ArrayList<Person> contactPersons, ContactFieldsCallback callback)
	{
    	ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(
        		ContactsContract.Contacts.CONTENT_URI, 
        		null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if(cur == null) return;
        int contactIdIdx = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int n = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String id, contactName; 
        
        int nCount = 0;
        while (cur.moveToNext()) {
        	// A fresh Contact is built for every row, so no field carries over from one contact to
        	// the next.
        	Contact contact = new Contact();
            id = cur.getString(contactIdIdx);
            contactName = cur.getString(n);
            if(!containsPersonId(contactPersons, id))
                continue;
            // 保存真实姓名
            contact.setContactName(contactName);
            // count is advanced before the sections run, so it already holds this contact's
            // 1-based position when the callback fires.
            ++nCount;
            // 电话
        	try {
                int hasPhoneNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasPhoneNumber > 0)
                {
					// Here each cursor is closed inside its try block after reading, not in a
					// finally block.
					Cursor phoneCur = cr
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // 电话号码的内容URI
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + id,
									null, null);
					// Two joined strings collect numbers: contactRealPhones takes those
					// PhoneValidator accepts and goes to the phones field, while
					// contactPossibleMobilePhones takes the rest and goes to the home phones
					// field.
					if (phoneCur != null && phoneCur.moveToFirst()) {
						String contactPossibleMobilePhones = "";
						String contactRealPhones = "";

						do {
							String number = phoneCur
									.getString(phoneCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// 电话号码的字段
							String type = phoneCur
									.getString(phoneCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							// 电话类型的字段
							// 若该记录有效, 则保存
							if (number != null && number.length() > 0) {
								// Normalizing first means the validity test and the duplicate
								// check both see one form, so two inputs that normalize to the
								// same text are stored once.
								number = PhoneNumberNormalizer.normalize(number);
								if (PhoneValidator.isValidPhoneNumber(number)) {
									// The duplicate check compares whole ";"-separated entries of both
									// joined strings. A number never lands in both fields.
									if (!(";" + contactRealPhones).contains(";" + number + ";") && !(";" + contactPossibleMobilePhones).contains(";" + number + ";"))
										contactRealPhones += number + ";";
								} else {
									// 不是合法手机号, 则归入住宅电话
									if (!(";" + contactPossibleMobilePhones).contains(";" + number + ";") && !(";" + contactRealPhones).contains(";" + number + ";"))
										contactPossibleMobilePhones += number
												+ ";";
								}
							}
						} while (phoneCur.moveToNext());

						// 去掉末尾的分号(;)
						if (contactPossibleMobilePhones.length() > 0)
							contactPossibleMobilePhones = contactPossibleMobilePhones
									.substring(0, contactPossibleMobilePhones
											.lastIndexOf(";"));
						// substring up to the last semicolon drops only the trailing one, so
						// "a;b;" becomes "a;b". The length guard matters because lastIndexOf gives
						// -1 on an empty string and substring(0, -1) would throw.
						if (contactRealPhones.length() > 0)
							contactRealPhones = contactRealPhones.substring(0,
									contactRealPhones.lastIndexOf(";"));

						// 保存联系人号码
						if (contactPossibleMobilePhones.length() > 0)
							contact.setContactHomePhones(contactPossibleMobilePhones);
						// Fields are set only when non-empty, so a contact whose numbers were all
						// blank keeps the Contact's unset values.
						if (contactRealPhones.length() > 0)
							contact.setContactPhones(contactRealPhones);
					}    // if(phoneCur != null && phoneCur.moveToFirst())
					// Reached only when no exception was thrown above.
					if (phoneCur != null)
						phoneCur.close();
                }    // if (hasPhoneNumber > 0)
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            
            
            

            /*
             * 查询用户邮箱地址
             */
            try
            {
                // The contact ID is concatenated into the selection as in the phone query.
                Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                                  ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                if(emailCur != null && emailCur.moveToFirst())
                {
                	String contactEmails = "";
                    do
                    {
                        // 遍历所有Email
                        String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        // The duplicate test is a substring search on the joined string rather
                        // than a whole-entry comparison, so an email is skipped whenever its text
                        // already appears anywhere in contactEmails.
                        if(email != null && email.length() > 0 && !contactEmails.contains(email)) {
                        	contactEmails += email + ";";
                        }
                    }
                    while(emailCur.moveToNext());

                    // Strips the trailing semicolon; the check below then keeps the field unset
                    // when every row was blank.
                    if(contactEmails.length() > 0)
                    	contactEmails = contactEmails.substring(0, contactEmails.lastIndexOf(";"));

                    // 如果长度大于0, 说明查到了电邮
                    if(contactEmails.length() > 0)
                    	contact.setContactEmails(contactEmails);
                }
                if(emailCur != null)
                	emailCur.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            
            
            

            /*
             * 查询用户地址
             */
            try
            {
                Cursor addressCur = cr.query(
                		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                		ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id, null, null);
                if(addressCur != null && addressCur.moveToFirst())
                {
                	String contactAddresses = "";

                    do
                    {
                        // 遍历所有地址
                        String address = addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1));
                        // Addresses use the same substring-based duplicate test as emails; DATA1
                        // of StructuredPostal is the formatted address text.
                        if(address != null && address.length() > 0 && !contactAddresses.contains(address))
                        	contactAddresses += address + ";";
                    }
                    while(addressCur.moveToNext());

                    if(contactAddresses.length() > 0)
                    	contactAddresses = contactAddresses.substring(0, contactAddresses.lastIndexOf(";"));

                    // 如果长度大于0,说明查到了地址
                    if(contactAddresses.length() > 0)
                    	contact.setContactAddresses(contactAddresses);
                }
                if(addressCur != null)
                	addressCur.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }


            /*
             * 查找用户所属的公司名称以及在该公司里的职位
             */
            try
            {
                // Projects company (Organization.DATA) and job title (TITLE) for organization rows
                // of this contact, with the ID bound as an argument.
                Cursor companyCur = cr.query(
                		android.provider.ContactsContract.Data.CONTENT_URI,
                		new String[] { ContactsContract.Data._ID,
                                       ContactsContract.CommonDataKinds.Organization.DATA,
                                       ContactsContract.CommonDataKinds.Organization.TITLE, },
                                       ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                                       	+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                                       	new String[] { id }, null);
                if(companyCur != null && companyCur.moveToFirst())
                {
                	String contactOrganizs = "";
                	String contactOrganizPosts = "";

                    do
                    {
                        String companyName = companyCur.getString(companyCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                        String companyTitle = companyCur.getString(companyCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        // Company and title are collected independently with no duplicate check,
                        // so a row with only a title adds to posts but not companies, and the two
                        // strings can hold different numbers of entries.
                        if(companyName != null && companyName.length() > 0)
                        	contactOrganizs += companyName + ";";
                        if(companyTitle != null && companyTitle.length() > 0)
                        	contactOrganizPosts += companyTitle + ";";
                    }
                    while(companyCur.moveToNext());

                    // 将单位与职务去掉末尾分号(;)
                    if(contactOrganizs.length() > 0)
                    	contactOrganizs = contactOrganizs.substring(0, contactOrganizs.lastIndexOf(";"));
                    if(contactOrganizPosts.length() > 0)
                    	contactOrganizPosts = contactOrganizPosts.substring(0, contactOrganizPosts.lastIndexOf(";"));
                    // 保存单位与职务
                    if(contactOrganizs.length() > 0)
                    	contact.setContactOrganizs(contactOrganizs);
                    if(contactOrganizPosts.length() > 0)
                    	contact.setContactOrganizPosts(contactOrganizPosts);
                }
                if(companyCur != null)
                	companyCur.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            
            
            // 获取要显示的数据
            String c_contactName = contact.getContactName();
            // Values are read back through the Contact getters, so fields never set arrive as
            // whatever an unset Contact returns.
            String c_contactPhones = contact.getContactPhones();
            String c_contactHomePhones = contact.getContactHomePhones();
            String c_contactEmails = contact.getContactEmails();
            String c_contactAddresses = contact.getContactAddresses();
            String c_contactOrganizs = contact.getContactOrganizs();
            String c_contactOrganizPosts = contact.getContactOrganizPosts();

            // 去掉单位与职务中的"null"字符串
            if(c_contactOrganizs != null)
            	c_contactOrganizs = c_contactOrganizs.replace("null", "");
            // Only the two organization strings get the null-text replacement; names, phones,
            // emails and addresses pass through unchanged.
            if(c_contactOrganizPosts != null)
            	c_contactOrganizPosts = c_contactOrganizPosts.replace("null", "");

            // 回调
            callback.onContactFields(
    			// 姓名
    			c_contactName,
    			// 手机
    			c_contactPhones,
    			// 住宅电话
    			c_contactHomePhones,
    			// Email
    			c_contactEmails,
    			// 地址
    			c_contactAddresses,
    			// 公司/单位
    			c_contactOrganizs,
    			// 职位
    			c_contactOrganizPosts,
    			// 第nCount条联系人
    			nCount
            );
        }    // while(cur.moveToNext())

        // 循环结束后释放资源
        if(cur != null)
        	cur.close();
	}

    /**
     * 导出SIM卡中指定的联系人, 只包含姓名和电话
     * @param contactPersons 要导出的联系人
     * @param callback       导出每个联系人后的回调
     */
    public void exportSimContacts(ArrayList<Person> contactPersons, ContactFieldsCallback callback)
    {
        Uri uri = Uri.parse("content://icc/adn");
        Cursor cr = context.getContentResolver().query(
            uri, null, null, null, null
        );
        if(cr == null) return;
        int nCount = 0;
        while(cr.moveToNext())
        {
            // The SIM _id is compared as a string with each Person's ID, so the Person list must
            // hold SIM row IDs, not contact-provider IDs.
            String contactId = cr.getString(cr.getColumnIndex("_id"));
            String contactName = cr.getString(cr.getColumnIndex("name"));
            String contactPhones = cr.getString(cr.getColumnIndex("number"));
            if(containsPersonId(contactPersons, contactId)) {
                ++nCount;
                // Only name and number exist on the SIM, so the raw, unnormalized number goes into
                // the phones slot and the other five fields are null.
                callback.onContactFields(contactName, contactPhones, null, null, null, null, null, nCount);
            }
        }
        cr.close();
    }

    /**
     * 按电话号码查找联系人姓名
     * @param number 电话号码
     * @return 联系人姓名, 查不到时返回原号码
     */
    public String findContactNameByNumber(String number)
    {
        Cursor cursor = null;
        try {
            // PhoneLookup's filter URI takes the number as a path segment and uses the provider's
            // phone matching, so the stored number need not match character for character.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
            cursor = context.getContentResolver().query(
                uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null
            );
            // Only the first match is used; when several contacts share the number, the name
            // depends on the provider's row order. No match leaves the input number as the result.
            if (cursor.moveToFirst())
                number = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        catch (Exception e) {
            // Any failure, including a null cursor reaching moveToFirst, falls back to the
            // unchanged number; the finally block still closes an open cursor.
            return number;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return number;
    }

    /**
     * 导出联系人(在SIM卡中)的引用, 只包含姓名和ID
     */
    public ArrayList<NamePair> loadSimContactRefs()
    {
        // Pairs are built as (name, ID), the same order loadContactList uses, so the ID sits in
        // the second slot that containsContactId reads. A null cursor returns an empty list.
        ArrayList<NamePair> contactRefs = new ArrayList<NamePair>();
        Uri uri = Uri.parse("content://icc/adn");
        Cursor cr = context.getContentResolver().query(
            uri, null, null, null, null
        );

        if(cr == null) return contactRefs;
        String contactId, contactName;
        while(cr.moveToNext())
        {
            // 用户在SIM卡中的编号
            contactId = cr.getString(cr.getColumnIndex("_id"));
            // 用户姓名
            contactName = cr.getString(cr.getColumnIndex("name"));
            // 添加用户引用
            contactRefs.add(new NamePair(contactName, contactId));
        }
        cr.close();
        return contactRefs;
    }

    /**
     * 导出SIM卡中的联系人
     * @return SIM卡中的联系人的详细信息
     */
    public ArrayList<Contact> loadSimContacts()
    {
    	// Every SIM row becomes a Contact holding only its name and raw number, in the provider's
    	// row order; a null cursor returns an empty list.
    	ArrayList<Contact> simContacts = new ArrayList<Contact>();
        Uri uri = Uri.parse("content://icc/adn");
        Cursor cr = context.getContentResolver().query(
            uri, null, null, null, null
        );
        if(cr == null) return simContacts;
        Contact contact;
        String contactId, contactName, contactPhones;
        while(cr.moveToNext())
        {
            // 用户在SIM卡中的编号, 当前程序没有使用
            contactId = cr.getString(cr.getColumnIndex("_id"));
            // 用户姓名
            contactName = cr.getString(cr.getColumnIndex("name"));
            // 用户电话号码
            contactPhones = cr.getString(cr.getColumnIndex("number"));
            // 用户实例对象
            contact = new Contact();
            // 保存用户姓名
            contact.setContactName(contactName);
            // 保存用户手机
            contact.setContactPhones(contactPhones);
            // 保存用户实例到列表中
            simContacts.add(contact);
        }
        cr.close();
        return simContacts;
    }
    
    /**
     * 导出指定ID的SIM卡联系人
     * @param contactId
     * @return
     */
    public Contact readSimContact(String contactId)
    {
    	// Scans the whole adn table and returns the first row whose _id equals contactId, or null
    	// when none matches or no cursor comes back. The cursor is closed on both the found and
    	// not-found paths.
    	Uri uri = Uri.parse("content://icc/adn");
        Cursor cr = context.getContentResolver().query(
            uri, null, null, null, null
        );
        if(cr == null) return null;
        while(cr.moveToNext())
        {
        	// 此id是SIM自增的
        	String id = cr.getString(cr.getColumnIndex("_id"));
        	// id is the receiver of equals, so a null contactId never matches and the method
        	// returns null.
        	if(id.equals(contactId)) {
        		String contactName = cr.getString(cr.getColumnIndex("name"));
        		String contactPhones = cr.getString(cr.getColumnIndex("number"));
        		// 用户实例对象
        		Contact simContact = new Contact();
                // 保存用户姓名
        		simContact.setContactName(contactName);
                // 保存用户手机
        		simContact.setContactPhones(contactPhones);
        		cr.close();
        		return simContact;
        	}
        }
        cr.close();
        return null;
    }

    /**
     * 导出用户所有联系人的引用列表, 按名字排序
     * 
     * @return 联系人引用列表(姓名, ID)
     */
    public ArrayList<NamePair> loadContactList()
    {
        // Returns (name, ID) pairs for every aggregate contact in localized display-name order,
        // including contacts without phone numbers; this is the refs form exportContactDetails
        // filters on. There is no catch block, so exceptions reach the caller after the finally
        // block closes the cursor.
        Cursor cursor = null;
        ArrayList<NamePair> contactRefs = new ArrayList<NamePair>();
        try {
            // 获取用户所有联系人
            cursor = context.getContentResolver().query(
                 ContactsContract.Contacts.CONTENT_URI, null, null, null, 
                 ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
            );
            // 如果用户有联系人
            if (cursor.moveToFirst())
            {
                int contactIdIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                do {    // 联系人个数
                    String contactId = cursor.getString(contactIdIdx);
                    String contactName = cursor.getString(nameIdx);
                    // 组装联系人列表引用
                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    contactRefs.add(new NamePair(contactName, contactId));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return contactRefs;
    }

    /**
     * 读取手机里的指定用户信息到用户对象中
     *
     * @param contactId 要读取信息的用户ID
     * @return 一个装有指定用户所有信息的用户实例
     */
    public Contact readContact(String contactId) {
        // Builds one Contact from five independent queries for the given ID. Each has its own try
        // block, so a failed section leaves its field unset while the rest still load. The ID is
        // concatenated into the first four selections and bound as an argument in the last.
        Contact contact = new Contact();
        // 临时遍历列
        Cursor cur = null;

        // 用户真实姓名（字符串）
        try {
            cur = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts._ID + " = "+ contactId,
                null,
                null
            );
            // When several rows come back, the last display name wins; no row leaves the name
            // unset.
            if(cur != null && cur.moveToFirst()) {
                int n = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            	String contactName = null;
                do {
                	contactName = cur.getString(n);
                }
                while(cur.moveToNext());
                contact.setContactName(contactName);
            }
            if(cur != null)
            	cur.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }


        // 电话号码
        try {
            cur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                null,
                null
            );
            if(cur != null && cur.moveToFirst()) {
            	String contactPossibleMobilePhones = "";
            	String contactRealPhones = "";
                do {
                    String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String type = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    if(number != null && number.length() > 0) {
                    	number = PhoneNumberNormalizer.normalize(number);
                    	if (PhoneValidator.isValidPhoneNumber(number)) {
							// Both strings are prefixed with ";" so only whole entries match: with
							// contactRealPhones "12;345;", the number 45 is checked as ";45;"
							// against ";12;345;", finds nothing, and is appended.
							if (!(";" + contactRealPhones).contains(";" + number + ";") && !(";" + contactPossibleMobilePhones).contains(";" + number + ";"))
								contactRealPhones += number + ";";
						} else {
							// 不是合法手机号, 则归入住宅电话
							if (!(";" + contactPossibleMobilePhones).contains(";" + number + ";") && !(";" + contactRealPhones).contains(";" + number + ";"))
								contactPossibleMobilePhones += number + ";";
						}
                    }
                } while (cur.moveToNext());

                // 去掉末尾的分号(;)
				if (contactPossibleMobilePhones.length() > 0)
					contactPossibleMobilePhones = contactPossibleMobilePhones
							.substring(0, contactPossibleMobilePhones
									.lastIndexOf(";"));
				if (contactRealPhones.length() > 0)
					contactRealPhones = contactRealPhones.substring(0,
							contactRealPhones.lastIndexOf(";"));
                
				// 保存联系人号码
                contact.setContactHomePhones(contactPossibleMobilePhones);
                // Unlike exportContacts, both phone fields are set whenever any phone row existed,
                // so a contact whose numbers all fell in one bucket gets an empty string in the
                // other.
                contact.setContactPhones(contactRealPhones);
            }
            if(cur != null)
            	cur.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }



        // 电子邮箱(去重)
        try {
            cur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, 
                null, 
                null
            );
            if(cur != null && cur.moveToFirst()) {
            	String contactEmails = "";
                do {
                	String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                    // Same substring-based duplicate test as in exportContacts.
                    if(email != null && email.length() > 0 && !contactEmails.contains(email)) {
                    	contactEmails += email + ";";
                    }
                }
                while(cur.moveToNext());
                if(contactEmails.length() > 0)
                	contactEmails = contactEmails.substring(0, contactEmails.lastIndexOf(";"));

                // Set even when empty, as long as at least one email row was returned.
                contact.setContactEmails(contactEmails);
            }
            if(cur != null)
            	cur.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }



        // 地址(去重)
        try {
            cur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactId, 
                null,
                null
            );
            if(cur != null && cur.moveToFirst()) {
            	String contactAddresses = "";
                do {
                	String address = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1));
                    if(address != null && address.length() > 0 && !contactAddresses.contains(address)) {
                    	contactAddresses += address + ";";
                    }
                }
                while(cur.moveToNext());
                if(contactAddresses.length() > 0)
                	contactAddresses = contactAddresses.substring(0, contactAddresses.lastIndexOf(";"));

                contact.setContactAddresses(contactAddresses);
            }
            if(cur != null)
            	cur.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // 公司名称和职位
        try {
            cur = context.getContentResolver().query(
                android.provider.ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID,
                               ContactsContract.CommonDataKinds.Organization.DATA,
                               ContactsContract.CommonDataKinds.Organization.TITLE},
                               ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                               	+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                               	new String[] { contactId }, null);

            if(cur != null && cur.moveToFirst()) {
            	String contactOrganizs = "";
            	String contactOrganizPosts = "";
                do {
                	String companyName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                	String companyTitle = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                    // String.valueOf turns a missing value into the text null, and the duplicate
                    // test is a substring search. With companies null then Alpha: "" lacks "null",
                    // giving "null;"; "null;" lacks "Alpha", giving "null;Alpha;". A second null
                    // row adds nothing because "null" is already present.
                    if( ! contactOrganizs.contains(String.valueOf(companyName)))
                    	contactOrganizs += companyName + ";";
                    if( ! contactOrganizPosts.contains(String.valueOf(companyTitle)))
                    	contactOrganizPosts += companyTitle + ";";
                }
                while(cur.moveToNext());

                if(contactOrganizs.length() > 0)
                	contactOrganizs = contactOrganizs.substring(0, contactOrganizs.lastIndexOf(";"));
                if(contactOrganizPosts.length() > 0)
                	contactOrganizPosts = contactOrganizPosts.substring(0, contactOrganizPosts.lastIndexOf(";"));
                
                // Continuing the example, trimming gives "null;Alpha" and this replacement gives
                // ";Alpha", keeping the separator of the missing entry.
                if(contactOrganizs != null)
                	contactOrganizs = contactOrganizs.replace("null", "");
                if(contactOrganizPosts != null)
                	contactOrganizPosts = contactOrganizPosts.replace("null", "");
                
                // 联系人单位
                contact.setContactOrganizs(contactOrganizs);
                // 联系人职务
                contact.setContactOrganizPosts(contactOrganizPosts);
            }
            if(cur != null)
            	cur.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return contact;
    }

    /**
     * 检查联系人ID是否存在于之前已读取的联系人列表中
     * @param refs 已读取的联系人列表
     * @param contactId 要检测的联系人ID
     * @return 若包含则返回true, 否则返回false
     */
    private boolean containsContactId(ArrayList<NamePair> refs, String contactId)
    {
        // Linear scan comparing contactId with each pair's second value; an empty list returns
        // false, so exportContactDetails then skips every contact.
        for(NamePair ref : refs)
            if(contactId.equals(ref.getSecond()))
                return true;
        return false;
    }
    
    private boolean containsPersonId(ArrayList<Person> contactPersons, String id)
    {
    	// Matches on Person.getId with String.equals; an empty list returns false, so
    	// exportContacts and exportSimContacts then make no callbacks.
    	for(Person person : contactPersons)
    		if(id.equals(person.getId()))
    			return true;
    	return false;
    }
}
