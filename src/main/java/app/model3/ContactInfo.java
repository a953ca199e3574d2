/*
 * Mutable record of one contact's name, phone, email and address, plus an active flag. Every field
 * is public, so callers can read or write the fields directly as well as through the getters and
 * setters.
 */
package app.model3;

public class ContactInfo {

    public String name;
    public String phone;
    public String email;
    public String address;
    /**
     * Starts false, so a new contact counts as inactive until setActive(true) is called.
     */
    public boolean active=false;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isActive() {
        return active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
