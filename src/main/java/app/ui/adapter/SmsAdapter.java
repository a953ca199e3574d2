/*
 * Lists SMS conversation threads, one row per thread with a display name, an avatar, the message
 * count, the last message's body and date, and a checkbox. Each bind looks the thread's address up
 * in contacts to choose the shown name. Body and date appear only when the thread has a non-empty
 * last body.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.ui.activity.cloud.sms.CloudSmsActivity;
import com.ralretor.ui.activity.R;

import app.item.WeightedItem;

import java.util.ArrayList;

import app.contact.ContactManager;
import app.util.DateFormatter;

public class SmsAdapter extends BaseAdapter {
    public CloudSmsActivity activity;
    public LayoutInflater inflater;
    public ArrayList<WeightedItem> smsThreads;

    public SmsAdapter(CloudSmsActivity activity, ArrayList<WeightedItem> smsThreads) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.smsThreads = smsThreads;
    }

    @Override
    public int getCount() {
        return smsThreads.size();
    }

    @Override
    public Object getItem(int position) {
        return smsThreads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmsHolder smsHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_sms_bak, null);
            smsHolder = new SmsHolder();
            smsHolder.nameView = (TextView) convertView.findViewById(R.id.tv_chat_item_lv_sms_bak);
            smsHolder.countView = (TextView) convertView.findViewById(R.id.tv_num_item_lv_sms_bak);
            smsHolder.bodyView = (TextView) convertView.findViewById(R.id.tv_last_sms_body);
            smsHolder.dateView = (TextView) convertView.findViewById(R.id.tv_last_sms_date);
            smsHolder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_chk);
            smsHolder.avatar = (AvatarImageView) convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(smsHolder);
        } else {
            smsHolder = (SmsHolder) convertView.getTag();
        }

        //名字或者手机号码
        String nameOrPhone = smsThreads.get(position).getAddress();
        // A contact lookup runs on every bind, including each time a recycled row scrolls in; a
        // null or empty result falls back to the raw address with a blank avatar.
        String displayName = ContactManager.withContext(activity).findContactNameByNumber(nameOrPhone);
        if (displayName == null || displayName.length() < 1) {
            smsHolder.nameView.setText(nameOrPhone);
            smsHolder.avatar.setTextAndColorSeed("", "");
        } else {
            // The avatar gets the first character and the whole name; for example "Ann" passes "A"
            // and "Ann".
            smsHolder.avatar.setTextAndColorSeed(displayName.substring(0, 1), displayName);
            smsHolder.nameView.setText(displayName);
        }
        //消息条数
        int smsCount = smsThreads.get(position).getSmsCount();
        // For example, a count of 3 gives "(3条短信)".
        String countText = "(" + smsCount + "条短信)";
        smsHolder.countView.setText(countText);
        //选中
        if (smsThreads.get(position).isSelected() == true) {
            smsHolder.checkIcon.setImageResource(R.drawable.checkbox_on);
        } else {
            smsHolder.checkIcon.setImageResource(R.drawable.checkbox_off);
        }
        //        最后一条短信内容
        String body = smsThreads.get(position).getLastBody();
        // A null or empty body hides both the body and the date views.
        if (body != null && body.length() > 0) {
            smsHolder.bodyView.setVisibility(View.VISIBLE);
            smsHolder.dateView.setVisibility(View.VISIBLE);
            String type = smsThreads.get(position).getLastType();
            // A last message of type "2" gets the "您：" prefix; any other type, null included,
            // shows the body unchanged.
            if (type != null && type.equals("2")) { // 发件箱
                body = "您：" + body;
                smsHolder.bodyView.setText(body);
            } else {
                smsHolder.bodyView.setText(body);
            }

            //        最后一条短信日期
            String dateStr = smsThreads.get(position).getLastDate();
            if (dateStr != null && dateStr.length() > 0) {
                dateStr = DateFormatter.formatDate(dateStr);
                smsHolder.dateView.setText(dateStr);
            }
        } else {
            smsHolder.bodyView.setVisibility(View.GONE);
            smsHolder.dateView.setVisibility(View.GONE);
        }
        
        // Visibility follows isShowChk alone; isSelected only picks the on or off image.
        if (smsThreads.get(position).isShowChk()) {
            smsHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            smsHolder.checkIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class SmsHolder {
        public TextView nameView;
        public TextView countView;
        public TextView bodyView;
        public TextView dateView;
        public ImageView checkIcon;
        public AvatarImageView avatar;
    }
}
