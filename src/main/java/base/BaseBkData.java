package base;

import java.io.Serializable;

/**
 * Base of the cloud backup rows (contacts, SMS, call log): the letter a row is sorted and
 * grouped under in a list.
 */
public class BaseBkData implements Serializable {

    public String sortLetters;

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
