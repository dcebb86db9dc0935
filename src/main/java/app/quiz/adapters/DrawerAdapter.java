/*
 * Supplies the rows of a drawer list from two index-matched string-array resources, one of item
 * labels and one of icon drawable names. getView reuses rows through a holder stored as the view's
 * tag. It sets the label and resolves the icon by name. The row at selectedPosition gets the
 * "_yellow" icon variant, bg_yellow text and a visible indicator. setSelectedPosition only stores
 * the index, so the list must be redrawn by the caller before the new highlight shows.
 */
package app.quiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import qualatix.com.quiz360.R;

public class DrawerAdapter extends BaseAdapter {

    private Context context;
    private List<String> itemNames;
    private List<String> itemIcons;
    /**
     * Left at its default of 0 until set, so the first row is highlighted initially.
     */
    private int selectedPosition;

    public DrawerAdapter(Context context) {

        this.context = context;
        // Names and icons are paired by index, so the icon array needs at least as many entries as
        // the name array, or getView's itemIcons.get throws IndexOutOfBoundsException.
        itemNames = Arrays.asList(context.getResources().getStringArray(R.array.drawer_item_names));
        itemIcons = Arrays.asList(context.getResources().getStringArray(R.array.drawer_item_icons));

    }

    public int getCount() {
        if (itemNames != null) {
            return itemNames.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return itemNames.get(position);
    }

    /**
     * The position doubles as the row id, so ids are stable only while the array order stays the
     * same.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerViewHolder viewHolder = null;


        // A new row is inflated and its holder stored with setTag; a recycled row gets its holder
        // back through getTag instead of repeating findViewById.
        if (convertView == null) {

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.drawer_item, parent, false);
            viewHolder = new DrawerViewHolder();
            viewHolder.itemText = (TextView) convertView.findViewById(R.id.itemText);
            viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.itemIcon);
            viewHolder.selectedIndicator = (ImageView) convertView.findViewById(R.id.selected);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (DrawerViewHolder) convertView.getTag();
        }


        String item = itemNames.get(position);
        String icon=itemIcons.get(position);
        int resid = 0;
        if (!item.isEmpty() || viewHolder != null) {
            viewHolder.itemText.setText(item);
            if (selectedPosition != position) {
                // The icon name is lowercased before lookup; for example "Home" becomes "home", or
                // "home_yellow" when selected. If getIdentifier returns 0, the icon is left
                // untouched, so a recycled row keeps its previous image.
                resid = context.getResources().getIdentifier(icon.toLowerCase(), "drawable", context.getPackageName());
                if(resid>0)
                    viewHolder.itemIcon.setImageDrawable(context.getResources().getDrawable(resid));
            } else {
                // selected item uses the yellow variant of its icon
                resid = context.getResources().getIdentifier(icon.toLowerCase() + "_yellow", "drawable", context.getPackageName());
                if(resid>0)
                    viewHolder.itemIcon.setImageDrawable(context.getResources().getDrawable(resid));
            }

        }

        // Both branches set colour and indicator visibility because recycled rows carry the
        // previous row's styling.
        if(selectedPosition==position) {
            viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.bg_yellow));
            viewHolder.selectedIndicator.setVisibility(View.VISIBLE);

        }
        else{
            viewHolder.itemText.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.selectedIndicator.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public static class DrawerViewHolder {
        TextView itemText;
        ImageView itemIcon;
        ImageView selectedIndicator;
    }
}
