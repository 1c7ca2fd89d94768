/*
 * Shows the SIP devices found by discovery as a tappable list and keeps the set the user has
 * picked. Rows are drawn from the map handed to the constructor, which is kept by reference and
 * not copied. A row's position is turned into a map entry through the map's current key order.
 * Each row shows the display name over the SIP id, and a tap adds or removes that entry from the
 * selection list that getSelectedDevices returns.
 */
package eu.evmenia.videophoneV4.device_discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.evmenia.videophoneV4.R;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jmdns.ServiceInfo;

public class DeviceDiscoveryListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater layoutInflater = null;
    /**
     * Changes the owner makes to this map show up in the next getCount and getItem calls, because
     * the adapter holds the same map object.
     */
    private HashMap<String, ServiceInfo> devices = null;
    private ArrayList<ServiceInfo> selectedDevices = new ArrayList<>();


    public DeviceDiscoveryListAdapter(Context context, HashMap<String, ServiceInfo> devices) {
        this.context = context;
        this.devices = devices;

        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public ServiceInfo getItem(int position) {

        int size = devices.size();
        // Each call rebuilds a key array, so a lookup costs time linear in the map size. Positions
        // follow the HashMap's iteration order, and a position at or past the size throws
        // ArrayIndexOutOfBoundsException.
        String[] keys = devices.keySet().toArray(new String[size]);

        return devices.get(keys[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, so every field and the click listener below are set
        // again on each bind.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.device_discovery_list_item, parent, false);
        }

        ServiceInfo serviceInfo = getItem(position);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.deviceDiscoveryNameTextView);

        nameTextView.setText(serviceInfo.getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_DISPLAY_NAME) + "\n" +
                serviceInfo.getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_ID));

        final ImageView selectionImageView = (ImageView) convertView.findViewById(R.id.deviceDiscoverySelectionImageView);

        // The icon is set in both branches because a recycled row may still show the selection
        // state of another device.
        if (selectedDevices.contains(serviceInfo))
            selectionImageView.setImageResource(R.drawable.selected);
        else
            selectionImageView.setImageResource(R.drawable.unselected);


        // toggles the selection of the clicked device
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ImageView selectionImageView = (ImageView) view.findViewById(R.id.deviceDiscoverySelectionImageView);

                // The entry is looked up again by position at tap time, so the toggle acts on
                // whatever the map holds at that position when the tap happens.
                if (selectedDevices.contains(getItem(position)) == false) {

                    selectedDevices.add(getItem(position));
                    selectionImageView.setImageResource(R.drawable.selected);
                }
                else {

                    selectedDevices.remove(getItem(position));
                    selectionImageView.setImageResource(R.drawable.unselected);
                }
            }
        });

        return convertView;
    }


    /**
     * Hands out the internal list itself, so the caller sees later toggles, and any change the
     * caller makes also changes what the rows show as selected.
     */
    public ArrayList<ServiceInfo> getSelectedDevices() {

        return selectedDevices;
    }
}
