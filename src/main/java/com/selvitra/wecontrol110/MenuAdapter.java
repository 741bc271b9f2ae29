/*
 * Supplies a navigation list whose position 0 is a header for one device (mode icon, coloured
 * circle and name) and whose later positions are menu rows. Row text and icon come from menuItems
 * and menuIcons at position - 1, so both must keep the same length and order. A gate-opener device
 * whose admin value is not 1 gets only the system and devices rows; every other device also gets
 * settings and users first. The row whose list position equals selected is highlighted.
 */
package com.selvitra.wecontrol110;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.databasehelper.Device_we110;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    protected List<String> menuItems;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Icons for the full four-row menu, matched by index to menuItems; the constructor replaces
     * them with the last two when the menu is reduced.
     */
    private Integer[] menuIcons = {
            R.drawable.ic_settings_grey600_24dp,
            R.drawable.ic_group_grey600_24dp,
            R.drawable.ic_info_grey600_24dp,
            R.drawable.ic_home_grey600_24dp};
    private Device_we110 device;

    /**
     * List position of the highlighted row, counted with the header as 0, so 1 is the first menu
     * row.
     */
    private int selected;

    public MenuAdapter(Context context, Device_we110 device, int selected) {
        this.context    = context;
        this.device     = device;
        this.selected   = selected;

        menuItems = new LinkedList<>();
        // Non-admin gate openers get a two-entry icon array that matches the two rows added below.
        if(device.mode == Define.MODE_GATE_OPENER && device.admin != 1){
            List<Integer> numlist = new ArrayList<Integer>();
            numlist.add(R.drawable.ic_info_grey600_24dp);
            numlist.add(R.drawable.ic_home_grey600_24dp);
            menuIcons = numlist.toArray(new Integer[2]);
        }else{
            menuItems.add(context.getString(R.string.menu_title_settings));
            menuItems.add(context.getString(R.string.menu_title_users));
        }
        menuItems.add(context.getString(R.string.menu_title_system));
        menuItems.add(context.getString(R.string.menu_title_devices));

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One extra position for the header, so 4 menu items give a count of 5.
        return menuItems.size()+1;
    }

    @Override
    public String getItem(int position) {
        // Indexes menuItems directly with no header offset, which is why getView passes position -
        // 1.
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // The header and the menu rows have different layouts, so a recycled view is only handed back
    // to a row of its own type.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // The header
        if (position == 0) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.layout_menu_header, viewGroup,false);

            ImageView deviceCircle = (ImageView) convertView.findViewById(R.id.deviceCircle);

            // Modes without a case keep whatever image the header view already had.
            switch (device.mode){
                case Define.MODE_HEATING: deviceCircle.setImageResource(R.drawable.ic_flame_off);
                    break;
                case Define.MODE_AIRCONDITIONING: deviceCircle.setImageResource(R.drawable.ic_snow);
                    break;
                case Define.MODE_TELECONTROL: deviceCircle.setImageResource(R.drawable.ic_settings_applications_white_24dp);
                    break;
                case Define.MODE_GATE_OPENER: deviceCircle.setImageResource(R.drawable.ic_vpn_key_white_24dp);
                    break;
            }

            // CODE TO CHANGE COLOR TO THE CIRCLE
            int color = Color.parseColor(device.color);
            StateListDrawable stateListDrawable = (StateListDrawable) deviceCircle.getBackground();
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            GradientDrawable normalItem = (GradientDrawable) drawableContainerState.getChildren()[2];
            normalItem.setColor(color);
            // NOTE index [2]: normal state

            TextView name = (TextView) convertView.findViewById(R.id.device_name);
            name.setText(device.name);
        } else {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_item_menu, viewGroup,false);

            TextView menuTextView = (TextView) convertView.findViewById(R.id.text_view_menu);
            menuTextView.setText(getItem(position - 1));
            // Row text is drawn in black with partial alpha.
            menuTextView.setTextColor(Color.parseColor("#A6000000"));

            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.image_view_icon);
            iconImageView.setImageResource(menuIcons[position - 1]);

            View separator = convertView.findViewById(R.id.separator_item_menu);
            // Position 4 is the last row of the full menu, where the separator appears; the
            // reduced menu has only positions 1 and 2, so it never shows one.
            if (position==4){
                separator.setVisibility(View.VISIBLE);
            }else{
                separator.setVisibility(View.GONE);
            }

            // The background is set on every call because row views are recycled and may still
            // carry an earlier highlight.
            if (position == selected){
                convertView.setBackgroundColor(Color.parseColor("#eceff1"));
            }else{
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return convertView;
    }
}
