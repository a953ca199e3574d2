/*
 * Lists payment records, each row showing a formatted payment time and the amount. The time goes
 * through DateFormatter.formatPayTime before display, while the amount is set as the item returns
 * it. Row views are cached through a holder stored as the tag, and both fields are rewritten on
 * every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.pay.PaidRecord;
import app.util.DateFormatter;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

public class PayRecordAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<PaidRecord> items;

    public PayRecordAdapter(Context ctx, ArrayList<PaidRecord> items) {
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
        PayRecordViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_pay_rec, null);
            holder = new PayRecordViewHolder();
            // The holder keeps both text views, so findViewById runs only once for each inflated
            // row.
            holder.time = (TextView) convertView.findViewById(R.id.tv_pay_time);
            holder.amount = (TextView) convertView.findViewById(R.id.tv_yuan);
            convertView.setTag(holder);
        } else {
            holder = (PayRecordViewHolder) convertView.getTag();
        }

        // The record keeps the raw pay time, which is converted for display on each bind.
        final String date = DateFormatter.formatPayTime(items.get(position).getPayTime());
        holder.time.setText(date);
        holder.amount.setText(items.get(position).getAmount());

        return convertView;
    }

    public class PayRecordViewHolder {
        public TextView time;
        public TextView amount;
    }
}
