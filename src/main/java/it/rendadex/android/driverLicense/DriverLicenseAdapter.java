/*
 * Shows a driver licence's fields as a list of name and value rows and decides which rows can be
 * tapped. Each row is a DriverLicenseItem holding a label, a value and a JsonEditedName key. The
 * adapter reads the caller's list for the count and for each row's text. isEnabled joins the
 * adapter-wide editing flag with a fixed set of keys, so a row is clickable only when editing is
 * on and its key is one of four.
 */
package it.rendadex.android.driverLicense;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.rendadex.android.R;

import java.util.ArrayList;

public class DriverLicenseAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<DriverLicenseItem> items;
    /**
     * Starts false, so every row stays disabled until setEditingModeEnabled(true) is called.
     */
    private boolean isEditingModeEnabled = false;

    public static class DriverLicenseItem {

        /**
         * Pairs each licence field with a string key through getValue; isEnabled matches rows by
         * these constants.
         */
        enum JsonEditedName {
            NAME("driver_license_firstname"),
            SURNAME("driver_license_surname"),
            LICENSE_ID("driver_license"),
            LICENSE_CATEGORIES("driver_license_categories"),
            LICENSE_AUTHORITY("driver_license_authority"),
            LICENSE_REL_DAY("driver_license_release_date"),
            LICENSE_EXP_DATE("driver_license_expire"),
            LICENSE_COUNTRY("driver_license_country"),
            LICENSE_FOREIGN("driver_license_foreign");

            private  String value;
            JsonEditedName(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        /**
         * Read by isEnabled through equals, so it must not be null or that call throws.
         */
        JsonEditedName jsonName;
        String attribute_name;
        String attribute_value;

        public DriverLicenseItem(String attribute_name, String attribute_value, JsonEditedName jsonName) {
            this.attribute_name = attribute_name;
            this.attribute_value = attribute_value;
            this.jsonName = jsonName;
        }
    }

    public DriverLicenseAdapter(Context ctx, ArrayList<DriverLicenseItem> items) {
        this.ctx = ctx;
        // The caller's list is kept as given, and getCount, getItem and getView read it directly.
        this.items = items;
        inflater = LayoutInflater.from(ctx);
    }

    public boolean isEditingModeEnabled() {return isEditingModeEnabled;}
    public void setEditingModeEnabled(boolean editingModeEnabled) {isEditingModeEnabled = editingModeEnabled;}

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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on each call, and convertView is never reused.
        View item = inflater.inflate(R.layout.driver_license_item,null);
        TextView name = item.findViewById(R.id.driver_attribute_name);
        TextView value = item.findViewById(R.id.driver_attribute_value);

        name.setText(items.get(position).attribute_name);
        value.setText(items.get(position).attribute_value);

        return item;
    }

    @Override
    public boolean isEnabled(int position) {
        DriverLicenseItem item = items.get(position);
        // Only four of the nine keys count as editable: licence id, release date, expiry date and
        // authority.
        boolean isItemEditable = item.jsonName.equals(DriverLicenseItem.JsonEditedName.LICENSE_ID)
                || item.jsonName.equals(DriverLicenseItem.JsonEditedName.LICENSE_REL_DAY)
                || item.jsonName.equals(DriverLicenseItem.JsonEditedName.LICENSE_EXP_DATE)
                || item.jsonName.equals(DriverLicenseItem.JsonEditedName.LICENSE_AUTHORITY);
        // For example, with editing on, a LICENSE_ID row returns true and a NAME row returns
        // false; with editing off, every row returns false.
        return (isEditingModeEnabled && isItemEditable);
    }
}
