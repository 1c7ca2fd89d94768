/*
 * Builds the rows of a quickdial list whose entries are VPExternalUnitDB or VPInternalUnitDB
 * objects. Each row shows the entry's display name, or its VoIP ID in square brackets when the
 * name is null or empty. Clicking a row puts the name and ID into an Intent, sets it as the
 * ACTIVITY_QUICKDIAL_CALL result on the hosting activity's parent if there is one (otherwise on
 * the activity itself), and finishes the activity.
 */
package eu.evmenia.videophoneV4.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.TypefaceProvider;
import eu.evmenia.videophoneV4.VPMainActivity;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;

import java.util.ArrayList;

public class VPTabQuickdialAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Object> quickdialContacts = null;
	private LayoutInflater layoutInflater = null;

	/**
	 * The context must be an Activity, because the row click handler casts it to one; the list
	 * reference is stored as given, so later changes to it show up in the adapter.
	 */
	public VPTabQuickdialAdapter(Context context, ArrayList<Object> quickdialContacts) { // quickdial VPExternalUnitDB and VPInternalUnitDB
		super();

		this.context = context;
		this.quickdialContacts = quickdialContacts;
		this.layoutInflater = LayoutInflater.from(context);
	}

    @Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows.
		int result = 0;

		if (this.quickdialContacts != null)
			result = this.quickdialContacts.size();

		return result;
	}

    @Override
	public Object getItem(int position) {
		Object result = null;

		// A null list or a position at or past the end gives null.
		if (this.quickdialContacts != null && position < this.quickdialContacts.size())
			result = this.quickdialContacts.get(position);

		return result;
	}

    @Override
	public long getItemId(int position) {
		// The position is the ID, so an entry's ID changes if entries before it are added or
		// removed.
		return position;
	}

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View result = convertView;

		if (result == null)
			result = this.layoutInflater.inflate(R.layout.tab_quickdial_item, parent, false);

		TextView item = (TextView) result.findViewById(R.id.tabQuickdialItemTextView);
		item.setTypeface(TypefaceProvider.getInstance(this.context).getSegoeUITypeface());

		// For example, an empty name with VoIP ID "1234" shows "[1234]".
		String displayName = getDisplayName(position);
		if (displayName == null || displayName.length() == 0)
			item.setText("[" + getVoipID(position) + "]");
		else
			item.setText(displayName);

		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Activity activity = (Activity) context;
				Intent intent = new Intent();
				intent.putExtra(VPMainActivity.CALLER_NAME_KEY, getDisplayName(position));
				intent.putExtra(VPMainActivity.CALLER_ID_KEY, getVoipID(position));
				// When the activity runs inside a parent such as a tab host, the result is set on
				// the parent, because that is the activity whose result goes back to its caller.
				if (activity.getParent() == null)
					activity.setResult(VPMainActivity.ACTIVITY_QUICKDIAL_CALL, intent);
				else
					activity.getParent().setResult(VPMainActivity.ACTIVITY_QUICKDIAL_CALL, intent);
				activity.finish();
			}
		});

		return result;
	}

	/**
	 * Any entry that is not a VPExternalUnitDB is cast to VPInternalUnitDB, so any other type in
	 * the list throws ClassCastException.
	 */
	private String getDisplayName(int position) {
		Object unit = this.quickdialContacts.get(position);
		return unit instanceof VPExternalUnitDB ? ((VPExternalUnitDB) unit).getDisplayName() : ((VPInternalUnitDB) unit).getDisplayName();
	}

	private String getVoipID(int position) {
		Object unit = this.quickdialContacts.get(position);
		return unit instanceof VPExternalUnitDB ? ((VPExternalUnitDB) unit).getVoipID() : ((VPInternalUnitDB) unit).getVoipID();
	}
}
