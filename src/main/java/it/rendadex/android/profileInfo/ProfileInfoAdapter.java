/*
 * Backs a list of profile rows, built from a list of ProfileItem, as a BaseAdapter. In read mode
 * each item becomes a title and subtitle row. In editing mode a checkbox row sits at position
 * size-4, and every later row reads the data item one index lower. The sameAddress flag, set by
 * that checkbox or by setSameAddress, collapses the last four items into one row. When the context
 * is a ProfileInfo, toggling the checkbox also passes the home address values to it as domicile
 * values. isEnabled makes a fixed set of keys tappable, and only in editing mode.
 */
package it.rendadex.android.profileInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.rendadex.android.R;

import java.util.ArrayList;

public class ProfileInfoAdapter extends BaseAdapter {



    /**
     * Data for one row: the label and value shown, an optional type, a section number and the JSON
     * key. The fields are package-private and the adapter reads them directly.
     */
    public static class ProfileItem {

        String attribute_name, attribute_value;
        int section;
        ProfileItemType type;
        JsonEditedName jsonName;

        public ProfileItem(String attribute_name, String attribute_value, ProfileItemType type, int section, JsonEditedName jsonName) {
            this.attribute_name = attribute_name;
            this.attribute_value = attribute_value;
            this.type = type;
            this.section = section;
            this.jsonName = jsonName;
        }


        enum ProfileItemType {
            GENDER,
            COUNTRY,
            UNIVERSITY,
            SAMEADDRESS,
            DATE
        }


        /**
         * The check lists all five ProfileItemType constants, so any non-null type returns true
         * and only null returns false.
         */
        public boolean isParticularType() {
            if (type != null) {
                return type.equals(ProfileItemType.GENDER) ||
                        type.equals(ProfileItemType.COUNTRY) ||
                        type.equals(ProfileItemType.UNIVERSITY) ||
                        type.equals(ProfileItemType.SAMEADDRESS) ||
                        type.equals(ProfileItemType.DATE);
            } else
                return false;
        }

        /**
         * Maps each key to a JSON field name string. getItemWithKey matches items by comparing
         * these strings, and OTHERS maps to "other".
         */
        enum JsonEditedName {
            NAME("name"),
            SURNAME("surname"),
            EMAIL("email"),
            MOBILE("mobile"),
            PHONE("phone"),
            ADDRESS("address"),
            ADDRESS_INFO("address_info"),
            ZIP_CODE("zip_code"),
            TOWN("town"),
            PROVINCE("province"),
            PIN("pin"),
            GENDER("gender"),
            TAX_CODE("tax_code"),
            BIRTH_DATE("birth_date"),
            DOCUMENT_TYPE("document_type"),
            DOCUMENT_NUMBER("document_number"),
            DOCUMENT_EXPIRY_DATE("document_expiry_date"),
            UNIVERSITY_ID("university_id"),
            DOMICILE_TOWN("domicile_town"),
            DOMICILE_ADDRESS("domicile_address"),
            DOMICILE_ADDRESS_INFO("domicile_address_info"),
            DOMICILE_ZIP_CODE("domicile_zip_code"),
            COUNTRY_CODE("country_code"),
            BIRTH_COUNTRY_CODE("birth_country_code"),
            OTHERS("other");

            private String value;

            JsonEditedName(String value) {

                this.value = value;

            }

            public String getValue() {
                return value;
            }
        }


    }

    private Context ctx;
    private LayoutInflater inflater;
    private boolean isEditingModeEnabled = false;
    /**
     * Held by reference and read on every call, so changes the caller makes to the list show after
     * notifyDataSetChanged.
     */
    private ArrayList<ProfileItem> profileInfoData;

    /**
     * When true, data items size-4 to size-1 are hidden behind a single row.
     */
    private boolean sameAddress = false;


    /////// METHODS

    ProfileInfoAdapter(Context context, ArrayList<ProfileItem> profileInfoData) {
        this.ctx = context;
        inflater = LayoutInflater.from(context);
        this.profileInfoData = profileInfoData;
    }



    @Override
    public int getCount() {

        //numero di celle
        if (profileInfoData.size() == 0) {
            return 0;
        } else
        if (sameAddress) {
            // Example with 20 items: 17 rows. Positions 0 to 15 show items 0 to 15, position 16 is
            // the summary or checkbox row, and items 16 to 19 are not shown.
            return profileInfoData.size() - 3;
        } else if (isEditingModeEnabled) {
            // one extra row for the same-address checkbox
            return profileInfoData.size() + 1;
        } else {


            return profileInfoData.size();
        }
    }


    /**
     * Scans the list in order and returns the first item whose key string matches, or null if none
     * does. Every item needs a non-null jsonName, or the scan throws NullPointerException.
     */
    private ProfileItem getItemWithKey(ProfileItem.JsonEditedName name) {

        for (ProfileItem item : profileInfoData) {
            if (item.jsonName.getValue().equals(name.getValue())) {
                return item;
            }
        }
        return null;

    }



    @Override
    public Object getItem(int position) {
        return profileInfoData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View old_view, ViewGroup viewGroup) {

        // Index into profileInfoData, which differs from position only for rows after the
        // checkbox.
        int native_position = position;

        // In read mode with sameAddress on, getCount returns size-3, so position size-4 is the
        // last row. It shows a fixed label in place of the four hidden items.
        if (sameAddress && !isEditingModeEnabled && position == profileInfoData.size() - 4) {

            View row = inflater.inflate(R.layout.profile_info_cell_not_edit, null);
            TextView title = row.findViewById(R.id.profilecell_noedit_title);
            TextView subtitle = row.findViewById(R.id.profilecell_noedit_subtitle);
            title.setText(ctx.getResources().getString(R.string.profile_info_zone_title));
            subtitle.setText(ctx.getResources().getString(R.string.profile_info_address_same_zone));
            return row;

        } else if (isEditingModeEnabled && position == profileInfoData.size() - 4) {
            View row = inflater.inflate(R.layout.profile_info_cell_sameaddress_checker, null);
            CheckBox checker = row.findViewById(R.id.same_address_checkBox);
            checker.setChecked(sameAddress);


            checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // The flag is set before notifyDataSetChanged so that getCount and getView use
                    // the new state when the list redraws.
                    sameAddress = isChecked;
                    notifyDataSetChanged();


                    // The address values are passed on only when the adapter was built with a
                    // ProfileInfo context.
                    if (ctx instanceof ProfileInfo) {
                        ProfileInfo profileInfo = (ProfileInfo) ctx;

                        ProfileItem.JsonEditedName addr_json_key = ProfileItem.JsonEditedName.ADDRESS;
                        ProfileItem.JsonEditedName zip_json_key = ProfileItem.JsonEditedName.ZIP_CODE;
                        ProfileItem.JsonEditedName town_json_key = ProfileItem.JsonEditedName.TOWN;
                        ProfileItem.JsonEditedName info_json_key = ProfileItem.JsonEditedName.ADDRESS_INFO;

                        ProfileItem.JsonEditedName domi_addr_json_key = ProfileItem.JsonEditedName.DOMICILE_ADDRESS;
                        ProfileItem.JsonEditedName domi_zip_json_key = ProfileItem.JsonEditedName.DOMICILE_ZIP_CODE;
                        ProfileItem.JsonEditedName domi_town_json_key = ProfileItem.JsonEditedName.DOMICILE_TOWN;
                        ProfileItem.JsonEditedName domi_info_json_key = ProfileItem.JsonEditedName.DOMICILE_ADDRESS_INFO;

                        // Each call passes a domicile key, the matching home value and the new
                        // checked state. All four home keys must be in the list, because a null
                        // from getItemWithKey would throw at attribute_value.
                        profileInfo.addSameAddressChangeFromAdapter(domi_addr_json_key.getValue(), getItemWithKey(addr_json_key).attribute_value, isChecked);
                        profileInfo.addSameAddressChangeFromAdapter(domi_zip_json_key.getValue(), getItemWithKey(zip_json_key).attribute_value, isChecked);
                        profileInfo.addSameAddressChangeFromAdapter(domi_town_json_key.getValue(), getItemWithKey(town_json_key).attribute_value, isChecked);
                        profileInfo.addSameAddressChangeFromAdapter(domi_info_json_key.getValue(), getItemWithKey(info_json_key).attribute_value, isChecked);
                    }


                }
            });

            return row;
        } else {


            // skip the checkbox row when mapping to data items
            if (!sameAddress && isEditingModeEnabled && position >= profileInfoData.size() - 4) {
                // Example with 20 items in editing mode: position 17 reads item 16, and position
                // 20, the last row, reads item 19.
                native_position = position - 1;
            }


            //corrispettivo oggetto
            final ProfileItem item = profileInfoData.get(native_position);

            View row = inflater.inflate(R.layout.profile_info_cell_not_edit, null);
            TextView title = row.findViewById(R.id.profilecell_noedit_title);
            TextView subtitle = row.findViewById(R.id.profilecell_noedit_subtitle);
            title.setText(item.attribute_name);
            // attribute_value must be non-null. The stored text "none" is replaced by the
            // profileinfo_univ_null string.
            subtitle.setText(item.attribute_value.equals("none") ? ctx.getResources().getString(R.string.profileinfo_univ_null) : item.attribute_value);
            return row;
        }

    }


    public boolean isEditingModeEnabled() {
        return isEditingModeEnabled;
    }

    public void setEditingModeEnabled(boolean editingModeEnabled) {
        isEditingModeEnabled = editingModeEnabled;
        // A refresh is needed because editing mode changes the row count and adds the checkbox
        // row.
        notifyDataSetChanged();
    }

    public void setSameAddress(boolean sameAddress) {
        // Unlike the checkbox listener, this does not call notifyDataSetChanged, so the caller
        // must refresh the list.
        this.sameAddress = sameAddress;
    }

    public boolean isSameAddress() {
        return sameAddress;
    }


    /**
     * To decide if the two information are equal based on comparison.
     * Required since one could be empty while the second is filled in the view
     */
    public static boolean addressSameAsDomicile(String address, String domicileAddress, String zipCode, String domicileZipCode) {

        // A null or empty address counts as the same. Otherwise both the address and the zip code
        // must be equal: ("Via A", "Via A", "10", "10") gives true, and ("Via A", "Via A", "10",
        // "20") gives false. zipCode must be non-null whenever the addresses are equal.
        return address == null || address.equals("") || (address.equals(domicileAddress) && zipCode.equals(domicileZipCode));
    }


    @Override
    public boolean isEnabled(int position) {
        int native_position = position;

        // Applies the same one-row shift after the checkbox that getView uses.
        if (!sameAddress && isEditingModeEnabled && position >= profileInfoData.size() - 4) {
            native_position = position - 1;
        }


        ProfileItem item = profileInfoData.get(native_position);

        boolean isItemEditable =

                item.jsonName.equals(ProfileItem.JsonEditedName.DOCUMENT_NUMBER) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.DOCUMENT_EXPIRY_DATE) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.PHONE) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.MOBILE) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.ADDRESS) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.ADDRESS_INFO) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.ZIP_CODE) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.TOWN) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.DOMICILE_ADDRESS) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.DOMICILE_ADDRESS_INFO) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.DOMICILE_ZIP_CODE) ||
                        item.jsonName.equals(ProfileItem.JsonEditedName.DOMICILE_TOWN);


        // Only the document, phone and address keys listed above are tappable, and only in editing
        // mode. In read mode every row is disabled.
        return isEditingModeEnabled && isItemEditable;
    }
}
