/*
 * Lays out one SMS conversation as chat bubbles, choosing a layout for each message from its info
 * type. Sent messages and type 2 messages use the right-hand layout with a fixed "我" avatar.
 * Received messages use the left-hand layout with an avatar built from the sender's name or
 * number. getItemViewType maps the info type, and getView switches on its result. Every call
 * inflates a fresh row without reusing convertView, so the holder objects only group the lookups
 * within one call and are never stored as tags.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import com.ralretor.backup.model.bean.po.SmsInfo;
import com.ralretor.backup.model.bean.vo.SmsDetail;
import com.ralretor.ui.activity.R;

import app.util.DateFormatter;

import java.util.ArrayList;

public class SmsDetailAdapter extends BaseAdapter {
    /**
     * The three type values 0 to 2 below are what getItemViewType returns for known messages. They
     * are constant expressions, which lets getView use them as case labels.
     */
    public final int viewTypeCount = 3;
    public final int typeSent = 0;
    public final int typeReceived = 1;
    public final int typeOther = 2;
    /**
     * Inflater to inflate the layout
     */
    public LayoutInflater inflater;
    /**
     * ArrayList to store the data
     */
    public ArrayList<SmsDetail> items;

    public SmsDetailAdapter(Activity ctx, ArrayList<SmsDetail> items) {
        inflater = LayoutInflater.from(ctx);
        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * The list holds SmsDetail entries, returned here as SmsInfo as the declared return type
     * requires.
     */
    @Override
    public SmsInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Info types 0, 1 and 2 map to sent, received and other. Any other value returns -1, which
        // getView renders through its default branch as a received message.
        int type = items.get(position).getInfoType();
        if (type == 0) {
            return typeSent;
        } else if (type == 1) {
            return typeReceived;
        } else if (type == 2) {
            return typeOther;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is replaced in every branch, so each call builds a new row whatever view the
        // list offers for reuse.
        final int type = getItemViewType(position);
        switch (type) {
            case typeSent:
                convertView = inflater.inflate(R.layout.item_lv_sms_right, null);
                SmsRightViewHolder rightHolder = new SmsRightViewHolder();
                rightHolder.avatar = (AvatarImageView) convertView
                        .findViewById(R.id.iv_right_avatar);
                rightHolder.failIcon = (ImageView) convertView
                        .findViewById(R.id.iv_right_txt_fail);
                rightHolder.content = (TextView) convertView
                        .findViewById(R.id.tv_right_txt_content);
                rightHolder.sendTime = (TextView) convertView
                        .findViewById(R.id.tv_right_txt_send_time);

                final String smsbody1 = items.get(position).getSmsbody();
                final String date1 = items.get(position).getDate();

                // The text and the color seed are the same fixed string, so every sent row shows
                // the same avatar. The fail icon is always hidden on sent rows.
                rightHolder.avatar.setTextAndColorSeed("我", "我");
                rightHolder.content.setText(smsbody1);
                rightHolder.sendTime.setText(DateFormatter.formatSmsTime(date1));
                rightHolder.failIcon.setVisibility(View.GONE);
                break;
            // default sits just above typeReceived, so unknown types fall through into the
            // received layout.
            default:
            case typeReceived:
                convertView = inflater.inflate(R.layout.item_lv_sms_left, null);
                SmsLeftViewHolder leftHolder = new SmsLeftViewHolder();
                leftHolder.avatar = (AvatarImageView) convertView
                        .findViewById(R.id.iv_left_avatar);
                leftHolder.content = (TextView) convertView
                        .findViewById(R.id.tv_left_txt_content);
                leftHolder.receiveTime = (TextView) convertView
                        .findViewById(R.id.tv_left_txt_receive_time);

                final String smsbody2 = items.get(position).getSmsbody();
                final String date2 = items.get(position).getDate();
                // The name falls back to the phone number only when it is null. An empty name is
                // kept and, like a missing number, gives a blank avatar. For example, "Bob" shows
                // "B" seeded with "Bob".
                String name = items.get(position).getName();
                if (name == null) {
                    name = items.get(position).getPhoneNumber();
                }

                if (name != null && name.length() >= 1) {
                    leftHolder.avatar.setTextAndColorSeed(name.substring(0, 1), name);
                } else {
                    leftHolder.avatar.setTextAndColorSeed("", "");
                }
                leftHolder.content.setText(smsbody2);
                leftHolder.receiveTime.setText(DateFormatter
                        .formatSmsTime(date2));
                break;
            // Type 2 uses the same right-hand layout and fixed avatar as sent messages.
            case typeOther:
                convertView = inflater.inflate(R.layout.item_lv_sms_right, null);
                SmsRightViewHolder rightHolder2 = new SmsRightViewHolder();
                rightHolder2.avatar = (AvatarImageView) convertView
                        .findViewById(R.id.iv_right_avatar);
                rightHolder2.failIcon = (ImageView) convertView
                        .findViewById(R.id.iv_right_txt_fail);
                rightHolder2.content = (TextView) convertView
                        .findViewById(R.id.tv_right_txt_content);
                rightHolder2.sendTime = (TextView) convertView
                        .findViewById(R.id.tv_right_txt_send_time);

                final String smsbody3 = items.get(position).getSmsbody();
                final String date3 = items.get(position).getDate();

                rightHolder2.avatar.setTextAndColorSeed("我", "我");
                rightHolder2.content.setText(smsbody3);
                rightHolder2.sendTime.setText(DateFormatter.formatSmsTime(date3));
                break;
        }
        return convertView;
    }

    /**
     * View holder for the incoming message
     */
    public class SmsLeftViewHolder {
        public TextView receiveTime;
        public TextView content;
        public AvatarImageView avatar;
    }

    /**
     * View holder for the outgoing message
     */
    public class SmsRightViewHolder {
        public AvatarImageView avatar;
        public TextView content;
        public ImageView failIcon;
        public TextView sendTime;
    }
}
