/* Replacement for the a_vcard library (not served by Maven Central): one contact's fields to be written as a vCard. */
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {

    /** Phone types: 1 home, 2 mobile, 3 work. Contact method kinds: 1 e-mail, 2 postal address. */
    public static class Item {
        public int kind;
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
        public String title;
    }

    public String name;

    public List<Item> phoneList = new ArrayList<>();

    public List<Item> contactmethodList = new ArrayList<>();

    public List<Item> organizationList = new ArrayList<>();

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        phoneList.add(item(0, type, data, label, isPrimary));
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        contactmethodList.add(item(kind, type, data, label, isPrimary));
    }

    public void addOrganization(int type, String company, String title, boolean isPrimary) {
        Item item = item(0, type, company, null, isPrimary);
        item.title = title;
        organizationList.add(item);
    }

    private static Item item(int kind, int type, String data, String label, boolean isPrimary) {
        Item item = new Item();
        item.kind = kind;
        item.type = type;
        item.data = data;
        item.label = label;
        item.isPrimary = isPrimary;
        return item;
    }
}
