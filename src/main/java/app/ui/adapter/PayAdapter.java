/*
 * Shows payment options in a grid, each cell an image taken from the item plus a check icon that
 * is visible only for items whose isEnabled is true.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.model3.Counter;

public class PayAdapter extends BaseAdapter {
    public Activity activity;
    public LayoutInflater inflater;
    /**
     * Kept by reference; changes appear after the grid is told its data changed.
     */
    public ArrayList<Counter> payItems;

    public PayAdapter(Activity activity, ArrayList<Counter> payItems) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.payItems = payItems;
    }

    @Override
    public int getCount() {
        return payItems.size();
    }

    @Override
    public Object getItem(int position) {
        return payItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayHolder payHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gv_pay, null);
            payHolder = new PayHolder();
            payHolder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_sel);
            payHolder.payIcon = (ImageView) convertView.findViewById(R.id.iv_pay);
            convertView.setTag(payHolder);
        } else {
            payHolder = (PayHolder) convertView.getTag();
        }

        // The int returned by the item's getCount is passed straight through as a drawable
        // resource id, so it must hold an R.drawable value.
        payHolder.payIcon.setImageResource(payItems.get(position).getCount());

        // Both branches set visibility because cells are recycled; without the else, a reused cell
        // would keep the previous item's check icon.
        if (payItems.get(position).isEnabled()) {
            payHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            payHolder.checkIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class PayHolder {
        public ImageView payIcon;
        public ImageView checkIcon;
    }
}
