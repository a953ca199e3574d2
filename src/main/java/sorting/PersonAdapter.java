package sorting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.backup.model.bean.vo.Person;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import base.BaseBkData;

/**
 * The letter-grouped contact list (phone/SIM Person rows or CloudContact rows, sorted by letter):
 * each row shows its letter above the first row of that letter, the name, and a check box while
 * the list is in select mode.
 */
public class PersonAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<? extends BaseBkData> items;

    public PersonAdapter(Context context, ArrayList<? extends BaseBkData> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The first position whose sort letter starts with the given character, or -1. */
    public int getPositionForSection(int section) {
        for (int i = 0; i < items.size(); i++) {
            String letters = items.get(i).getSortLetters();
            if (letters != null && letters.length() > 0 && letters.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_contact, parent, false);
        }
        TextView letterView = (TextView) convertView.findViewById(R.id.tv_catalog);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        ImageView checkView = (ImageView) convertView.findViewById(R.id.iv_chk);

        BaseBkData item = items.get(position);
        String letters = item.getSortLetters() == null ? "#" : item.getSortLetters();
        boolean first = position == 0 || !letters.equals(items.get(position - 1).getSortLetters());
        letterView.setText(letters);
        letterView.setVisibility(first ? View.VISIBLE : View.GONE);

        String name;
        boolean select;
        boolean showChk;
        if (item instanceof Person) {
            Person person = (Person) item;
            name = person.getName();
            select = person.isSelect();
            showChk = person.isShowChk();
        } else {
            CloudContact contact = (CloudContact) item;
            name = contact.getContactName();
            select = contact.isSelect();
            showChk = contact.isShowChk();
        }
        nameView.setText(name);
        checkView.setVisibility(showChk ? View.VISIBLE : View.GONE);
        checkView.setImageResource(select ? R.drawable.checkbox_on : R.drawable.checkbox_off);
        return convertView;
    }
}
