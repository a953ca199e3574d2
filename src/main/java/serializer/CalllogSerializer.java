package serializer;

import com.ralretor.backup.model.bean.po.Calllog;
import com.ralretor.backup.model.bean.po.Contact;
import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.backup.model.bean.vo.cloud.CloudSms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns contacts, call-log entries and SMS into the JSON text of a cloud backup (an array of
 * objects) or of a contact QR code (one object), and back. A missing value is written as "".
 * Contact keys are the ones ContactCacheStore reads.
 */
public class CalllogSerializer {

    private static final String[] CONTACT_KEYS = {"name", "phones", "homePhones", "emails", "addresses", "organiz", "organizPosts"};
    private static final String[] CALLLOG_KEYS = {"name", "phoneNumber", "date", "duration", "type"};
    private static final String[] SMS_KEYS = {"name", "phoneNumber", "smsbody", "date", "type", "read", "serviceCenter"};

    /** A list of Contact, Calllog or SmsInfo as a JSON array; null if it can't be written. */
    public String serialize(ArrayList<?> list) {
        JSONArray array = new JSONArray();
        try {
            for (Object item : list) {
                array.put(toObject(item));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return array.toString();
    }

    /** One contact as a JSON object (the QR code text); null if it can't be written. */
    public String serialize(Contact contact) {
        try {
            return toObject(contact).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJson(ArrayList<SmsInfo> list) {
        return serialize(list);
    }

    /** The contact in a QR code's JSON object; null if the text is not one. */
    public Contact parseContact(String json) {
        try {
            String[] v = values(new JSONObject(json), CONTACT_KEYS);
            Contact contact = new Contact();
            contact.setContactName(v[0]);
            contact.setContactPhones(v[1]);
            contact.setContactHomePhones(v[2]);
            contact.setContactEmails(v[3]);
            contact.setContactAddresses(v[4]);
            contact.setContactOrganizs(v[5]);
            contact.setContactOrganizPosts(v[6]);
            return contact;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The rows of a cloud backup: CloudContact, CloudCalllog or CloudSms, told apart by their
     * keys. Text that is not a JSON array gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> deserialize(String json) {
        ArrayList<Object> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.has("smsbody")) {
                    list.add(toSms(values(obj, SMS_KEYS)));
                } else if (obj.has("duration")) {
                    list.add(toCalllog(values(obj, CALLLOG_KEYS)));
                } else {
                    list.add(toContact(values(obj, CONTACT_KEYS)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (ArrayList<T>) list;
    }

    public ArrayList<CloudSms> fromJson(String json) {
        return deserialize(json);
    }

    private static JSONObject toObject(Object item) throws JSONException {
        if (item instanceof Contact) {
            Contact c = (Contact) item;
            return object(CONTACT_KEYS, c.getContactName(), c.getContactPhones(), c.getContactHomePhones(),
                    c.getContactEmails(), c.getContactAddresses(), c.getContactOrganizs(), c.getContactOrganizPosts());
        }
        if (item instanceof Calllog) {
            Calllog c = (Calllog) item;
            return object(CALLLOG_KEYS, c.getName(), c.getPhoneNumber(), c.getDate(), c.getDuration(), c.getType());
        }
        SmsInfo s = (SmsInfo) item;
        return object(SMS_KEYS, s.getName(), s.getPhoneNumber(), s.getSmsbody(), s.getDate(), s.getType(),
                s.getRead(), s.getServiceCenter());
    }

    private static JSONObject object(String[] keys, String... values) throws JSONException {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            obj.put(keys[i], values[i] == null ? "" : values[i]);
        }
        return obj;
    }

    private static String[] values(JSONObject obj, String[] keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = obj.optString(keys[i], "");
        }
        return values;
    }

    private static CloudContact toContact(String[] v) {
        CloudContact contact = new CloudContact();
        contact.setContactName(v[0]);
        contact.setContactPhones(v[1]);
        contact.setContactHomePhones(v[2]);
        contact.setContactEmails(v[3]);
        contact.setContactAddresses(v[4]);
        contact.setContactOrganizs(v[5]);
        contact.setContactOrganizPosts(v[6]);
        return contact;
    }

    private static CloudCalllog toCalllog(String[] v) {
        CloudCalllog calllog = new CloudCalllog();
        calllog.setName(v[0]);
        calllog.setPhoneNumber(v[1]);
        calllog.setDate(v[2]);
        calllog.setDuration(v[3]);
        calllog.setType(v[4]);
        return calllog;
    }

    private static CloudSms toSms(String[] v) {
        CloudSms sms = new CloudSms();
        sms.setName(v[0]);
        sms.setPhoneNumber(v[1]);
        sms.setSmsbody(v[2]);
        sms.setDate(v[3]);
        sms.setType(v[4]);
        sms.setRead(v[5]);
        sms.setServiceCenter(v[6]);
        return sms;
    }
}
