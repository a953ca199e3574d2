/*
 * Holds one backup record as a plain mutable bean: a date, a read value, a contact name, a type, a
 * phone number and a message body, plus two UI flags. Every field is public, so the getters and
 * setters are just optional routes to the same values.
 */
package app.backup;

public class BackupRecord {
    public String date;
    public int read;
    public String name;
    public int type;
    /**
     * selected and checked both start false and are independent; no method here changes one when
     * the other is set.
     */
    public boolean selected = false; // 被选中
    public boolean checked = false; // 被勾选上

    public String getDate() {
        return date;
    }

    public int getRead() {
        return read;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getBody() {
        return body;
    }

    public String phoneNumber;

    public String body;

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
