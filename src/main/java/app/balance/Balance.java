/*
 * Holds a named BigDecimal amount as a display item, reachable both through public fields and
 * through plain getters and setters.
 */
package app.balance;

import app.model5.DisplayItem;

import java.math.BigDecimal;

public class Balance extends DisplayItem {
    public BigDecimal amount;
    public String name;

    public BigDecimal getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setName(String name) {
        this.name = name;
    }
}
