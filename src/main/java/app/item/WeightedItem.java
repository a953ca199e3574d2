package app.item;

/**
 * One SMS conversation row: the number, how many messages it holds (its weight), the selection
 * state and the last message's body, date (ms) and type. The lists (local and cloud) read it
 * under several names.
 */
public class WeightedItem {
    //号码
    public String key;
    //短信条数
    public int count;
    //是否选中
    public boolean selected;
    //是否显示复选框
    public boolean checkable;
    //最后一条短信
    public String lastBody;
    public String lastDate;
    public String lastType;

    public WeightedItem(String key, int count, boolean selected, boolean checkable, String lastBody,
                        String lastDate, String lastType) {
        this.key = key;
        this.count = count;
        this.selected = selected;
        this.checkable = checkable;
        this.lastBody = lastBody;
        this.lastDate = lastDate;
        this.lastType = lastType;
    }

    public String getKey() {
        return key;
    }

    public String getAddress() {
        return key;
    }

    public String getPhoneNumber() {
        return key;
    }

    /**
     * The sort key of ListSorter.sortByWeight (descending): the last message's date, so the
     * newest conversation comes first.
     */
    public String getName() {
        return lastDate;
    }

    public int getCount() {
        return count;
    }

    public int getSmsCount() {
        return count;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChecked(boolean checked) {
        this.selected = checked;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setSelectMode(boolean selectMode) {
        this.checkable = selectMode;
    }

    public boolean isShowChk() {
        return checkable;
    }

    public boolean isCheckVisible() {
        return checkable;
    }

    public String getLastBody() {
        return lastBody;
    }

    public String getLastDate() {
        return lastDate;
    }

    public String getLastType() {
        return lastType;
    }
}
