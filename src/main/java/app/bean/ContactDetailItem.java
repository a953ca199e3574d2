package app.bean;

/**
 * One row of a contact's detail list: a title (label), the text (value) and its kind:
 * 0 mobile, 1 landline, 2 e-mail, 3 address, 4 company, 5 title.
 */
public class ContactDetailItem {

    public String title;

    public String content;

    public int type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.title = label;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setValue(String value) {
        this.content = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
