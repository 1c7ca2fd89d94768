/*
 * Lists missed calls from a two-dimensional string array in which each row holds the caller id at
 * index 0, the caller name at 1 and the call time as text at 2. Each row shows the name with the
 * id in brackets, plus the time reformatted as "HH:mm | dd.MM.yyyy". Tapping a row returns that
 * caller's name and id as the result of the hosting activity, or of its parent, under
 * ACTIVITY_MISSEDCALLS, and then finishes the activity. The context must be an Activity for the
 * tap to work.
 */
package eu.evmenia.videophoneV4.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.TypefaceProvider;
import eu.evmenia.videophoneV4.VPMainActivity;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VPTabMissedCallsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater = null;
    private Context context;
    private String[][] missedCalls;


    public VPTabMissedCallsAdapter(Context context, String[][] missedCalls) {
        this.context = context;
        this.missedCalls = missedCalls;
        layoutInflater = LayoutInflater.from(this.context);

    }


    @Override
    public int getCount() {

        // A null array gives an empty list instead of an exception.
        return missedCalls != null ? missedCalls.length : 0;
    }

    @Override
    public Object getItem(int position) {

        // Returns the whole String[] row, and null for a position past the end.
        return missedCalls != null && position < missedCalls.length ? missedCalls[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View mView, ViewGroup parent) {

        if (mView == null) {

            mView = layoutInflater.inflate(R.layout.tab_missedcalls_item, parent, false);
        }

        TextView unitNameTextView = (TextView) mView.findViewById(R.id.tabMissedCallsUnitTextView);
        TextView dateTextView = (TextView) mView.findViewById(R.id.tabMissedCallsDateTextView);

        unitNameTextView.setTypeface(TypefaceProvider.getInstance(this.context).getSegoeUITypeface());
        dateTextView.setTypeface(TypefaceProvider.getInstance(this.context).getSegoeUITypeface());

        // A null or empty name shows only the id, so id "101" with name "Door" gives "Door [101]",
        // and with no name gives "[101]".
        if(missedCalls[position][1] == null || missedCalls[position][1].length() == 0)
            unitNameTextView.setText("[" + missedCalls[position][0] + "]");
        else
            unitNameTextView.setText(missedCalls[position][1] + " [" + missedCalls[position][0] + "]");

        // The stored text is Date's default form, read back with its US names in any time zone.
        dateTextView.setText(DateFormat.format("HH:mm | dd.MM.yyyy", new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(missedCalls[position][2], new ParsePosition(0))).toString());

        // returns the selected caller to the calling activity for a quick dial
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The cast throws ClassCastException if the adapter was built with a context that
                // is not an Activity.
                Activity activity = (Activity) context;
                Intent returnIntent = new Intent();

                returnIntent.putExtra(VPMainActivity.CALLER_NAME_KEY, missedCalls[position][1]);
                returnIntent.putExtra(VPMainActivity.CALLER_ID_KEY, missedCalls[position][0]);

                // When this activity is embedded in a parent, the result is set on the parent, and
                // otherwise on this activity.
                if (activity.getParent() == null)
                    activity.setResult(VPMainActivity.ACTIVITY_MISSEDCALLS, returnIntent);
                else
                    activity.getParent().setResult(VPMainActivity.ACTIVITY_MISSEDCALLS, returnIntent);

                // Finishing the activity is what returns the result to the activity that started
                // it.
                activity.finish();
            }
        });

        return mView;
    }

}
