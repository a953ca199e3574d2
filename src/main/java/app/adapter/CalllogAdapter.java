/*
 * Binds a list of call records to ListView rows, one row per CallRec, and reuses inflated rows
 * through a view holder stored in each row's tag. getView reads the name, number, duration, date
 * and type of the record at the position. It fills in a missing name from a contacts lookup or
 * from the number, and formats the epoch-millisecond date. It then picks a direction icon from the
 * type code and sets the checkbox image and visibility from the record's select and show flags.
 * The list is held by reference, so changes made to it appear once the adapter is notified.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.model.bean.vo.CallRec;
import com.ralretor.backup.ui.activity.local.calllog.LocalCalllogActivity;
import com.ralretor.ui.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.contact.ContactManager;

/**
 * 本地通话记录适配器
 */
public class CalllogAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<CallRec> records;
    public LocalCalllogActivity activity;
    /**
     * One formatter is reused for every row; the pattern gives a four-digit year, month and day,
     * then 24-hour time to the second.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CalllogAdapter(LocalCalllogActivity activity, ArrayList<CallRec> records){
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the slot, not the record, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalllogViewHolder viewHolder;

        // A new row is inflated and its child views are looked up once; a recycled row gets them
        // back from its tag instead of calling findViewById again.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_lv_local_calllog, null);
            viewHolder = new CalllogViewHolder();
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
            viewHolder.phoneView = (TextView)convertView.findViewById(R.id.tv_phone_num);
            viewHolder.dateView = (TextView)convertView.findViewById(R.id.tv_date);
            viewHolder.durationView = (TextView)convertView.findViewById(R.id.tv_duration);
            viewHolder.typeView = (TextView)convertView.findViewById(R.id.tv_type);
            viewHolder.checkView = (ImageView)convertView.findViewById(R.id.iv_chk);
            viewHolder.avatar = (AvatarImageView)convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (CalllogViewHolder)convertView.getTag();
        }

        String name = records.get(position).getName();
        String phoneNum = records.get(position).getPhoneNumber();
        String duration = records.get(position).getDuration();
        String date = records.get(position).getDate();
        String type = records.get(position).getType();
        // A null or empty stored name falls back first to a contacts lookup by number, then to the
        // number itself. The separate number line is hidden whenever the record has no stored
        // name, even if the lookup finds one. Both visibility states are written because rows are
        // reused.
        if(name==null||(name!=null&&name.length()==0)) {
            name = ContactManager.withContext(activity).findContactNameByNumber(phoneNum);
            if(name==null||(name!=null&&name.length()==0)){
                name = phoneNum;
            }
            viewHolder.phoneView.setVisibility(View.GONE);
        } else {
            viewHolder.phoneView.setVisibility(View.VISIBLE);
        }
        // This branch is reached with an empty name only when the number is also empty, and the
        // avatar then gets blank text and seed. Otherwise the avatar shows the first character and
        // gets the full name as its color seed.
        if(name==null||(name!=null&&name.length()<1)){
            viewHolder.nameView.setText("");
            viewHolder.avatar.setTextAndColorSeed("", "");
        }else{
            viewHolder.nameView.setText(name);
            viewHolder.avatar.setTextAndColorSeed(name.substring(0, 1), name);
        }

        viewHolder.phoneView.setText(phoneNum);
        // Concatenating with an empty string turns a null duration into the text "null".
        viewHolder.durationView.setText(duration+"");
        Date dateModel = null;
        // The date is expected as epoch milliseconds in text. A value that is not a number, such
        // as "abc", makes parseLong throw NumberFormatException, which is caught here, and the raw
        // string is shown unchanged.
        try{
            dateModel = new Date(Long.parseLong(date));
            date = dateFormat.format(dateModel);
        }catch(Exception e){
            e.printStackTrace();
        }
        viewHolder.dateView.setText(date+"");

        Drawable icon;
        // Type codes "1", "2" and "3" select the received, made and missed icons, and any other
        // code gets the ended icon. The text is cleared in every branch, so only the icon shows.
        if(type.equals("1")){
            viewHolder.typeView.setText("");
            icon = activity.getResources().getDrawable(R.drawable.ic_call_received_grey);
        }else if(type.equals("2")){
            viewHolder.typeView.setText("");
            icon = activity.getResources().getDrawable(R.drawable.ic_call_made_grey);
        }else if(type.equals("3")){
            viewHolder.typeView.setText("");
            icon = activity.getResources().getDrawable(R.drawable.ic_call_missed_grey);
        }else {
            viewHolder.typeView.setText("");
            icon = activity.getResources().getDrawable(R.drawable.ic_call_end_grey);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; without bounds the icon would have no size.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        viewHolder.typeView.setCompoundDrawables(icon, null, null, null);

        // Both the image and the visibility are written in both states, because a recycled row
        // still carries the previous record's settings.
        if (records.get(position).isSelect()) {
            viewHolder.checkView.setImageResource(R.drawable.checkbox_on);
        } else {
            viewHolder.checkView.setImageResource(R.drawable.checkbox_off);
        }

        if(records.get(position).isShowChk()){
            viewHolder.checkView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.checkView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches one row's child views; an instance is stored as the row view's tag.
     */
    public class CalllogViewHolder{
        public TextView nameView;
        public TextView phoneView;
        public TextView dateView;
        public TextView durationView;
        public TextView typeView;
        public ImageView checkView;
        public AvatarImageView avatar;
    }
}
