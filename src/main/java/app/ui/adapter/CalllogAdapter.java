/*
 * Renders cloud call log entries as list rows, each with an avatar, name, number, formatted date,
 * duration, call-type label with icon, and a checkbox. Every bind reads the entry's getters again
 * and writes them into the holder kept in the view tag. The checkbox image follows the entry's
 * isSelect flag and its visibility follows isShowChk.
 */
package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.model.bean.vo.cloud.CloudCalllog;
import com.ralretor.backup.ui.activity.cloud.calllog.CloudCalllogActivity;
import com.ralretor.ui.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalllogAdapter extends BaseAdapter{
    public CloudCalllogActivity activity;
    public LayoutInflater inflater;
    public ArrayList<CloudCalllog> calllogs;
    /**
     * One formatter is shared by every row bind; SimpleDateFormat keeps internal state, so this
     * instance belongs to the thread that calls getView.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CalllogAdapter(CloudCalllogActivity activity, ArrayList<CloudCalllog> calllogs) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.calllogs = calllogs;
    }

    @Override
    public int getCount() {
        return calllogs.size();
    }

    @Override
    public Object getItem(int position) {
        return calllogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalllogHolder calllogHolder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_lv_cloud_calllog, null);
            calllogHolder = new CalllogHolder();
            calllogHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            calllogHolder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone_num);
            calllogHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            calllogHolder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
            calllogHolder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
            calllogHolder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_chk);
            calllogHolder.avatar = (AvatarImageView) convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(calllogHolder);
        }else{
            calllogHolder = (CalllogHolder) convertView.getTag();
        }

        String name = calllogs.get(position).getName();
        String phone = calllogs.get(position).getPhoneNumber();
        String duration = calllogs.get(position).getDuration();
        String dateStr = calllogs.get(position).getDate();
        String type = calllogs.get(position).getType();


        // With no contact name, the number stands in as the name and the separate number view is
        // hidden, so the number is not shown twice.
        if (name == null || (name != null && name.length() == 0)){  // 没有联系人名称
            name = phone;
            calllogHolder.phoneView.setVisibility(View.GONE);
        } else {
            calllogHolder.phoneView.setVisibility(View.VISIBLE);
        }

        // Still empty here only when the number is empty too; the row then gets blank text and a
        // blank avatar, and substring is never called on an empty string. Example: name null and
        // number "5550100" gives name text "5550100" and avatar text "5".
        if (name == null || name.length() < 1){
            calllogHolder.nameView.setText("");
            calllogHolder.avatar.setTextAndColorSeed("", "");
        } else {
            calllogHolder.nameView.setText(name);
            calllogHolder.avatar.setTextAndColorSeed(name.substring(0, 1), name);
        }
        calllogHolder.phoneView.setText(phone);
        calllogHolder.durationView.setText("时长：" + duration + "秒");
        // The stored date must be a decimal count of epoch milliseconds; Long.parseLong throws
        // NumberFormatException for null or any other text.
        Date date = new Date(Long.parseLong(dateStr));
        String d = "时间：" + dateFormat.format(date);
        calllogHolder.dateView.setText(d);
        Drawable drawable;
        // "1" selects the received label and icon, "2" outgoing, and "3" missed; every other code
        // falls to the hung-up branch. type must be non-null because equals is called on it.
        if (type.equals("1")){
            calllogHolder.typeView.setText("接入");
            drawable = activity.getResources().getDrawable(R.drawable.ic_call_received_grey);
        }else if(type.equals("2")){
            calllogHolder.typeView.setText("拨出");
            drawable = activity.getResources().getDrawable(R.drawable.ic_call_made_grey);
        }else if(type.equals("3")){
            calllogHolder.typeView.setText("未接");
            drawable = activity.getResources().getDrawable(R.drawable.ic_call_missed_grey);
        }else{
            calllogHolder.typeView.setText("挂断");
            drawable = activity.getResources().getDrawable(R.drawable.ic_call_end_grey);
        }
        // setCompoundDrawables draws using the bounds already on the drawable, so they are set
        // here from its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        calllogHolder.typeView.setCompoundDrawables(drawable, null, null, null);

        // Image and visibility are both set on every bind because a recycled row may still show
        // the previous entry's state.
        if (calllogs.get(position).isSelect()){
            calllogHolder.checkIcon.setImageResource(R.drawable.checkbox_on);
        }else{
            calllogHolder.checkIcon.setImageResource(R.drawable.checkbox_off);
        }

        if (calllogs.get(position).isShowChk()){
            calllogHolder.checkIcon.setVisibility(View.VISIBLE);
        }else{
            calllogHolder.checkIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class CalllogHolder{
        public TextView nameView;
        public TextView phoneView;
        public TextView dateView;
        public TextView durationView;
        public TextView typeView;
        public ImageView checkIcon;
        public AvatarImageView avatar;
    }
}
