/*
 * Plain holder of owner, group and mode strings, kept exactly as set, with public fields and
 * simple getters and setters and no checks or parsing.
 */
package app.model11;

public class OwnedRecord {
    public String owner;
    public String group;
    public String mode;

    public String getGroup() {
        return group;
    }

    public String getOwner() {
        return owner;
    }

    public String getMode() {
        return mode;
    }

    public void setGroup (String group) {
        this.group = group;
    }

    public void setOwner (String owner) {
        this.owner = owner;
    }

    public void setMode (String mode) {
        this.mode = mode;
    }
}
