/*
 * Renders one row per SMS conversation for a local backup screen. Each row shows the contact name
 * or raw address, an avatar, a message count, a checkbox image and, when there is one, a preview
 * of the last message with its time. The display name is looked up from the address on every bind
 * through ContactManager, with the activity as context. Selection is not a real checkbox: the
 * item's checked and check-visible flags choose an image and its visibility. The owning screen
 * changes those flags and then refreshes the list.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.avatarimageview.library.AvatarImageView;

import app.contact.ContactManager;
import app.item.WeightedItem;
import app.util.DateFormatter;

import com.ralretor.backup.ui.activity.local.sms.LocalSmsActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class LocalSmsAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<WeightedItem> items;
    /**
     * Kept as the context for the contact lookups in getView.
     */
    public LocalSmsActivity activity;

    public LocalSmsAdapter(LocalSmsActivity ctx, ArrayList<WeightedItem> items) {
        activity = ctx;
        inflater = LayoutInflater.from(ctx);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalSmsViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_sms_bak, null);
            holder = new LocalSmsViewHolder();

            holder.chatName = (TextView) convertView
                    .findViewById(R.id.tv_chat_item_lv_sms_bak);
            holder.smsCount = (TextView) convertView
                    .findViewById(R.id.tv_num_item_lv_sms_bak);
            holder.lastBody = (TextView) convertView
                    .findViewById(R.id.tv_last_sms_body);
            holder.lastDate = (TextView) convertView
                    .findViewById(R.id.tv_last_sms_date);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_chk);
            holder.avatar = (AvatarImageView) convertView
                    .findViewById(R.id.iv_avatar);

            convertView.setTag(holder);
        } else {
            holder = (LocalSmsViewHolder) convertView.getTag();
        }

        final String address = items.get(position).getAddress();
        // The lookup runs on every bind, including rebinds of the same position while the list
        // scrolls.
        final String chatName = ContactManager.withContext(activity).findContactNameByNumber(address);

        // With no name, the address is shown and the avatar gets empty text and seed. Otherwise
        // the avatar text is the first character and the color seed is the full name, so one
        // contact gets the same avatar on every row; for example "Ann" shows "A".
        if (chatName == null || chatName.length() < 1) {
            holder.chatName.setText(address);
            holder.avatar.setTextAndColorSeed("", "");
        } else {
            holder.avatar.setTextAndColorSeed(chatName.substring(0, 1), chatName);
            holder.chatName.setText(chatName);
        }

        final int count = items.get(position).getSmsCount();
        holder.smsCount.setText("(" + count + "条短信)");

        if (items.get(position).isChecked()) {
            holder.checkBox.setImageResource(R.drawable.checkbox_on);
        } else {
            holder.checkBox.setImageResource(R.drawable.checkbox_off);
        }

        final String body = items.get(position).getLastBody();

        // An empty or null last body hides both the preview and the date, even when a date exists.
        if (body == null || body.length() <= 0) {
            holder.lastBody.setVisibility(View.GONE);
            holder.lastDate.setVisibility(View.GONE);
        } else {
            // a recycled row may have hidden these
            holder.lastBody.setVisibility(View.VISIBLE);
            holder.lastDate.setVisibility(View.VISIBLE);
            final String status = items.get(position).getLastType();
            // Only a last type of exactly "2" gets the "您：" prefix. Null or any other value shows
            // the body alone.
            if (status != null && status.equals("2")) {
                holder.lastBody.setText("您：" + body);
            } else {
                holder.lastBody.setText(body);
            }

            final String dateStr = items.get(position).getLastDate();
            // A null or empty date leaves the date text unchanged.
            if (dateStr != null && dateStr.length() > 0) {
                final String dateStr2 = DateFormatter.formatSmsTime(dateStr);
                holder.lastDate.setText(dateStr2);
            }
        }

        // Visibility is set per item, so the screen can show check images on some rows only.
        if (items.get(position).isCheckVisible()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class LocalSmsViewHolder {
        public TextView chatName;
        public TextView smsCount;
        public AvatarImageView avatar;
        public ImageView checkBox;
        public TextView lastBody;
        public TextView lastDate;
    }
}
