/*
 * Shows a contact's detail fields as title and content rows, each with optional call and SMS
 * buttons. Rows whose item type is 0 or 1 show both buttons, and these launch the dialer or a
 * message screen with the row content as the number. Other types hide the buttons. A long press on
 * the content copies it to the clipboard and shows it in a toast. Each listener looks the item up
 * by the position captured at bind time when it fires, so it acts on whatever item the list holds
 * at that index then.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralretor.CustomApp;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.bean.ContactDetailItem;
import toast.ToastUtil;
import app.util.ScreenUtils;

/**
 * 联系人详情适配器
 */
public class ContactDetailAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<ContactDetailItem> items;
    public Context context;

    public ContactDetailAdapter(Context context, ArrayList<ContactDetailItem> items){
        this.context = context;
        inflater = LayoutInflater.from(context);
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactDetailViewHolder viewHolder;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_lv_contact_detail, null);
            viewHolder = new ContactDetailViewHolder();
            viewHolder.titleView =  (TextView)convertView.findViewById(R.id.tv_title);
            viewHolder.contentView = (TextView)convertView.findViewById(R.id.tv_content);
            viewHolder.callButton = (ImageButton)convertView.findViewById(R.id.ib_call);
            viewHolder.smsButton = (ImageButton)convertView.findViewById(R.id.ib_sms);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ContactDetailViewHolder)convertView.getTag();
        }

        String title = items.get(position).getTitle();
        String content = items.get(position).getContent();
        viewHolder.titleView.setText(title);
        viewHolder.contentView.setText(content);

        // Captured when the row is bound; the click listeners below test this copy, not the item's
        // type at click time.
        final int type = items.get(position).getType();
        // 只有类型0和1显示拨号和短信按钮
        if(type == 0 || type == 1){
            viewHolder.callButton.setVisibility(View.VISIBLE);
            viewHolder.smsButton.setVisibility(View.VISIBLE);
        }else{
            viewHolder.callButton.setVisibility(View.GONE);
            viewHolder.smsButton.setVisibility(View.GONE);
        }
        // Returning false leaves the long click unconsumed, so other long-click handling on the
        // view still runs. Null or empty content is neither copied nor toasted.
        viewHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContactDetailItem detailItem = items.get(position);
                String content = detailItem.getContent();
                if (content != null && content.length() > 0) {
                    ScreenUtils.copyText(detailItem.getContent(), context);
                    ToastUtil.show(context, detailItem.getContent() + "");
                }
                return false;
            }
        });
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity. Null
        // or empty content does nothing.
        viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailItem detailItem = items.get(position);
                String label = detailItem.getTitle();
                if (type == 0 || type == 1) {
                    String mobile = items.get(position).getContent();
                    if (mobile != null && mobile.length() > 0) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + mobile));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(callIntent);
                    }
                }
            }
        });

        // ACTION_VIEW on an smsto: URI opens a new message addressed to the content, with the same
        // type and non-empty checks as the call button.
        viewHolder.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailItem detailItem = items.get(position);
                String label = detailItem.getTitle();
                if (type == 0 || type == 1) {
                    String mobile = items.get(position).getContent();
                    if (mobile != null && mobile.length() > 0) {
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("smsto:"+mobile));
                        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(smsIntent);
                    }
                }
            }
        });

        // Ripple backgrounds are set only when the SDK version reported by CustomApp is 21 or
        // higher; below that, the buttons keep the layout's background.
        if(CustomApp.getInstance().getSdkVersion() >= 21){
            viewHolder.callButton.setBackgroundResource(R.drawable.ripple_bg_white);
            viewHolder.smsButton.setBackgroundResource(R.drawable.ripple_bg_white);
        }

        return convertView;
    }

    public class ContactDetailViewHolder{
        public TextView titleView;
        public TextView contentView;
        public ImageButton callButton;
        public ImageButton smsButton;
    }
}
