/*
 * Loads and saves a cached contact list through the "cloud_contact_cache_info" key in
 * AppCachePrefs. Saving stores the caller's JSON array text unchanged. Loading parses that text
 * into CacheContact objects, splitting the multi-value fields with DelimitedStrings.splitToList.
 * Missing data, an empty array and any parse error all produce null.
 */
package app.cache;

import app.contact.DelimitedStrings;

import com.ralretor.backup.model.bean.po.CacheContact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactCacheStore {
    /**
     * 加载联系人数组
     */
    public static ArrayList<CacheContact> loadContacts() {
        // Null here means nothing was ever saved.
        String json = AppCachePrefs.getCloudContactCacheInfo();
        if (json == null) {
            return null;
        }

        try {
            JSONArray jsonArr = new JSONArray(json);
            // An empty array returns null rather than an empty list, so callers see the same
            // result as for a missing cache.
            if (jsonArr.length() <= 0) {
                return null;
            }

            int numCount = jsonArr.length();
            ArrayList<CacheContact> contacts = new ArrayList<CacheContact>();

            CacheContact tmpContact = null;
            for (int i = 0; i < numCount; i++) {
                // An element that is not a JSON object throws, and the catch then discards every
                // contact already parsed.
                JSONObject jsonObj = jsonArr.getJSONObject(i);

                tmpContact = new CacheContact();
                if (jsonObj.has("name")) {
                    String contactName = jsonObj.getString("name");
                    // The continue skips the contact entirely, so it never reaches the list.
                    if (contactName == null) {
                        continue;
                    } else {
                        tmpContact.setContactName(contactName);
                    }
                }

                if (jsonObj.has("phones")) {
                    // Each multi-value field is set only when its key is present; absent keys
                    // leave the CacheContact field at whatever its constructor set.
                    tmpContact.setContactPhones(DelimitedStrings
                            .splitToList(jsonObj.getString("phones")));
                }

                if (jsonObj.has("homePhones")) {
                    tmpContact.setContactHomePhones(DelimitedStrings
                            .splitToList(jsonObj.getString("homePhones")));
                }

                if (jsonObj.has("emails")) {
                    tmpContact.setContactEmails(DelimitedStrings
                            .splitToList(jsonObj.getString("emails")));
                }

                if (jsonObj.has("addresses")) {
                    tmpContact.setContactAddresses(DelimitedStrings
                            .splitToList(jsonObj.getString("addresses")));
                }

                if (jsonObj.has("organiz")) {
                    tmpContact.setContactOrganizs(DelimitedStrings
                            .splitToList(jsonObj.getString("organiz")));
                }

                if (jsonObj.has("organizPosts")) {
                    tmpContact.setContactOrganizPosts(DelimitedStrings
                            .splitToList(jsonObj.getString("organizPosts")));
                }

                // Contacts keep the order of the stored array.
                contacts.add(tmpContact);
            }

            return contacts;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 保存联系人数组
     */
    public static void saveContacts(String jsonArr) {
        // The text is stored without validation, so a bad string shows up only on the next
        // loadContacts, as null.
        AppCachePrefs.setCloudContactCacheInfo(jsonArr);
    }

}
