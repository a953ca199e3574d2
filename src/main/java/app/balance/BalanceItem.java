/*
 * Holds a named BigDecimal amount as a display item, along with three independent flags for
 * enabled, expanded and selected state, each readable and writable on its own.
 */
package app.balance;

import app.model5.DisplayItem;

import java.math.BigDecimal;

public class BalanceItem extends DisplayItem {
    public BigDecimal amount;
    /**
     * A new item starts enabled, not expanded and not selected, and each setter writes only its
     * own flag.
     */
    public boolean enabled = true;
    public boolean expanded = false;
    public String name;
    public boolean selected = false;

    public BigDecimal getAmount() {
        return this.amount;
    }

    public String getName() {
        return this.name;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setExpanded(boolean isChecked) {
        this.expanded = isChecked;
    }

    public void setEnabled(boolean isChecked) {
        this.enabled = isChecked;
    }

    public void setSelected(boolean isChecked) {
        this.selected = isChecked;
    }

    public void setName(String name) {
        this.name = name;
    }
}
