/*
 * List adapter that shows the contacts loaded from the database as rows with a number, a SIP ID,
 * an optional display name, and edit and delete buttons. Edit passes the row's SIP ID to the
 * contact settings screen. Delete asks for confirmation, removes the contact, resets the spy
 * camera preference if it named that contact, and switches the settings screen back to the list.
 * updateAndNotify reloads the contacts from the database.
 */
package eu.evmenia.videophoneV4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.evmenia.videophoneV4.db.ContactDB;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {

    private Context context = null;
    private ContactSettings contactSettings;
    private ArrayList<ContactDB> contacts = null;
    /**
     * Index of the row whose button was tapped last, -1 before any tap. The delete dialog reads it
     * when OK is pressed, which ties the confirmation to the tapped row.
     */
    private int position = -1;

    public ContactListAdapter(Context context, ContactSettings contactSettings)
    {
        this.context = context;
        this.contactSettings = contactSettings;

        // dbHandler must already be set. The list is a snapshot until updateAndNotify reloads it.
        contacts = VPMainActivity.dbHandler.getAllContacts();
    }

    @Override
    public int getCount() {
        return (contacts != null) ? contacts.size() : 0;
    }

    @Override
    public ContactDB getItem(int position) {
        // Returns null when no list is loaded or when the position is at or past its end.
        return (contacts != null) ? ((position < contacts.size()) ? contacts.get(position) : null) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the ID, so an ID refers to a different contact after a
        // deletion and reload.
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.contact_item, parent, false);

        TextView unitTextView = (TextView) view.findViewById(R.id.contactUnitTextView);
        EditText sipIDEditText = (EditText) view.findViewById(R.id.contactSipIDEditText);
        TextView displayNameTextView = (TextView) view.findViewById(R.id.contactDisplayNameTextView);
        EditText displayNameEditText = (EditText) view.findViewById(R.id.contactDisplayNameEditText);
        Button editButton = (Button) view.findViewById(R.id.editContactConfigButton);
        Button deleteButton = (Button) view.findViewById(R.id.deleteContactConfigButton);

        // Numbering is one-based: index 0 shows the contact prefix followed by " 1".
        unitTextView.setText(context.getString(R.string.contactPrefix) + " " + (index + 1));
        sipIDEditText.setText(contacts.get(index).getSipID());
        String displayName = contacts.get(index).getDisplayName();
        displayNameEditText.setText(displayName);
        // display name is optional, hide its fields when not set
        if (displayName == null || displayName.length() == 0) {
            // INVISIBLE rather than GONE keeps the fields' space, so rows are the same height with
            // or without a display name.
            displayNameTextView.setVisibility(View.INVISIBLE);
            displayNameEditText.setVisibility(View.INVISIBLE);
        }


        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = index;

                String sipID = contacts.get(position).getSipID();
                contactSettings.showContactConfig(sipID);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the dialog is shown, because its OK handler deletes
                // contacts.get(position).
                position = index;

                DeleteDialogBuilder deleteDialogBuilder = new DeleteDialogBuilder(context);
                AlertDialog deleteDialog = deleteDialogBuilder.create();
                deleteDialog.show();
            }
        });

        return view;
    }

    /**
     * Dialog builder with OK and cancel buttons. OK deletes the contact at the shared position,
     * and cancel only dismisses.
     */
    public class DeleteDialogBuilder extends AlertDialog.Builder {

        private Context context = null;

        public DeleteDialogBuilder(Context context) {
            super(context);
            this.context = context;

            configureDialogUI();
        }

        private void configureDialogUI() {
            setMessage(R.string.deleteContactMessage);
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String sip_id = contacts.get(position).getSipID();
                    VPMainActivity.dbHandler.deleteContact(sip_id);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ContactListAdapter.this.context);
                    // Falls back to the auto entry when no spy camera is stored, and the auto
                    // entry never equals a real SIP ID.
                    String spy_cam = settings.getString("spyCamera", ContactListAdapter.this.context.getString(R.string.spyCameraAutoEntryValue));

                    // reset spy camera if it was the deleted contact
                    if (spy_cam.contentEquals(sip_id)) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("spyCamera", ContactListAdapter.this.context.getString(R.string.spyCameraAutoEntryValue));
                        // commit writes the preference synchronously before the list is shown
                        // again.
                        editor.commit();
                    }

                    contactSettings.showContactList();

                    dialog.dismiss();
                }
            });
            setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Reloads before notifying so that getCount and getView use the current database contents.
     */
    public void updateAndNotify() {
        contacts = VPMainActivity.dbHandler.getAllContacts();
        notifyDataSetChanged();
    }
}
