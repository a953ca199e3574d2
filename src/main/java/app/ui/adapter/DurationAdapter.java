/*
 * Shows a grid of duration choices built from toggle items, each cell with the label, a check icon
 * and a recommendation tag. isEnabled sets the text color and the check icon, isVisible sets the
 * tag, and the label's length picks the font size.
 */
package app.ui.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.model3.ToggleItem;

public class DurationAdapter extends BaseAdapter{
    public Activity activity;
    public LayoutInflater inflater;
    public ArrayList<ToggleItem> durations;
    public int redColor;
    public int grayColor;

    public DurationAdapter(Activity activity, ArrayList<ToggleItem> durations) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.durations = durations;

        // Both colors are resolved once here, so each bind assigns stored ints and does no
        // resource lookup.
        redColor = activity.getResources().getColor(R.color.txt_red);
        grayColor = activity.getResources().getColor(R.color.txt_gray);
    }

    @Override
    public int getCount() {
        return durations.size();
    }

    @Override
    public Object getItem(int position) {
        return durations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DurationHolder durationHolder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_gv_duration, null);
            durationHolder = new DurationHolder();
            durationHolder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
            durationHolder.recommendView = (TextView) convertView.findViewById(R.id.tv_recommend);
            durationHolder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_sel);
            convertView.setTag(durationHolder);
        }else{
            durationHolder = (DurationHolder) convertView.getTag();
        }

        String duration = durations.get(position).getLabel();
        durationHolder.durationView.setText(duration);
        // Enabled cells get red text and the icon; all others get gray text with the icon hidden.
        if (durations.get(position).isEnabled()){
            durationHolder.durationView.setTextColor(redColor);
            durationHolder.checkIcon.setVisibility(View.VISIBLE);
        }else{
            durationHolder.durationView.setTextColor(grayColor);
            durationHolder.checkIcon.setVisibility(View.GONE);
        }

        // Labels of four or more characters get 12sp and shorter ones 16sp; for example "abc" is
        // drawn at 16sp and "abcd" at 12sp. The label must not be null because length() is called
        // on it.
        if (duration.length() >= 4){
            durationHolder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        }else{
            durationHolder.durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        }

        // The tag follows isVisible alone, whether or not the item is enabled.
        if (durations.get(position).isVisible()){
            durationHolder.recommendView.setVisibility(View.VISIBLE);
        }else{
            durationHolder.recommendView.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class DurationHolder{
        public TextView durationView;
        public TextView recommendView;
        public ImageView checkIcon;
    }
}
