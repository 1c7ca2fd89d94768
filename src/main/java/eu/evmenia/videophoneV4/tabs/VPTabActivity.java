package eu.evmenia.videophoneV4.tabs;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.VPMainActivity;
import eu.evmenia.videophoneV4.archiving.MissedCallsManager;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Tabs for quickdial, missed calls, archive, dialpad and the settings keypad. The list tabs set
 * the result (2 quickdial, 5 missed calls) through their adapters, the dialpad sets 4.
 */
public class VPTabActivity extends TabActivity {
	public static VPTabActivity self = null;

	private TextView tabDialpadNumberTextView = null;
	private ImageButton dialpadBackspaceImageButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		this.setContentView(R.layout.tab_activity);

		// quickdial: external and internal units marked for quickdial
		ArrayList<Object> quickdialUnits = new ArrayList<Object>();
		VPDatabaseHandler dbHandler = new VPDatabaseHandler(this);
		VPExternalUnitDB[] externalUnits = dbHandler.getAllExternalUnits();
		if (externalUnits != null)
			for (VPExternalUnitDB unit : externalUnits)
				if (unit.isQuickDial())
					quickdialUnits.add(unit);
		VPInternalUnitDB[] internalUnits = dbHandler.getAllInternalUnits();
		if (internalUnits != null)
			for (VPInternalUnitDB unit : internalUnits)
				if (unit.isQuickDial())
					quickdialUnits.add(unit);
		((ListView) this.findViewById(R.id.tabQuickdialListView)).setAdapter(new VPTabQuickdialAdapter(this, quickdialUnits));

		// missed calls, newest first
		String[][] missedCalls = MissedCallsManager.getMissedCalls(this, 0);
		if (missedCalls != null)
			Collections.reverse(Arrays.asList(missedCalls));
		((ListView) this.findViewById(R.id.tabMissedCallsListView)).setAdapter(new VPTabMissedCallsAdapter(this, missedCalls));

		RecyclerView archiveRecyclerView = (RecyclerView) this.findViewById(R.id.tabArchiveRecyclerView);
		archiveRecyclerView.setLayoutManager(new CenterZoomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		archiveRecyclerView.setAdapter(new VPTabArchiveAdapter(this, this.getResources().getDisplayMetrics().widthPixels * 2 / 3, 0));

		this.tabDialpadNumberTextView = (TextView) this.findViewById(R.id.tabDialpadNumberTextView);
		this.dialpadBackspaceImageButton = (ImageButton) this.findViewById(R.id.dialpadBackspaceImageButton);

		// the tags are the VP_TAB_ACTION values, the settings tab comes last so that its keypad
		// activity starts only when it is chosen
		TabHost tabHost = this.getTabHost();
		tabHost.addTab(tabHost.newTabSpec(VPMainActivity.VP_TAB_QUICKDIAL).setIndicator(this.getString(R.string.tabQuickdial)).setContent(R.id.tabQuickdialListView));
		tabHost.addTab(tabHost.newTabSpec(VPMainActivity.VP_TAB_MISSEDCALLS).setIndicator(this.getString(R.string.tabMissedCalls)).setContent(R.id.tabMissedCallsListView));
		tabHost.addTab(tabHost.newTabSpec(VPMainActivity.VP_TAB_ARCHIVE).setIndicator(this.getString(R.string.tabArchive)).setContent(R.id.tabArchiveRecyclerView));
		tabHost.addTab(tabHost.newTabSpec(VPMainActivity.VP_TAB_DIALPAD).setIndicator(this.getString(R.string.tabDialpad)).setContent(R.id.tabDialpadLinearLayout));
		tabHost.addTab(tabHost.newTabSpec("VP_TAB_SETTINGS").setIndicator(this.getString(R.string.tabSettings)).setContent(new Intent(this, VPTabSettings.class)));

		String action = this.getIntent().getStringExtra(VPMainActivity.VP_TAB_ACTION);
		if (action != null)
			tabHost.setCurrentTabByTag(action);
		if (VPMainActivity.VP_TAB_MISSEDCALLS.equals(action))
			VPMainActivity.missedCalls = false;
	}

	// Method to handle dialpad button clicks:
	public void dialpadButtonClick(View view) {
		String number = this.tabDialpadNumberTextView.getText().toString();

		if (view.getId() == R.id.dialpadBackspaceImageButton) {
			if (number.length() != 0) {
				this.tabDialpadNumberTextView.setText(StringUtils.chop(number));
				if (number.length() == 1)
					this.dialpadBackspaceImageButton.setImageResource(R.drawable.icon_close);
			} else
				this.finish();
		} else if (view.getId() == R.id.dialpadConfirmImageButton) {
			if (number.length() != 0) {
				Intent intent = new Intent();
				intent.putExtra(VPMainActivity.CALLER_NAME_KEY, number);
				intent.putExtra(VPMainActivity.CALLER_ID_KEY, number);
				this.setResult(VPMainActivity.ACTIVITY_DIALPAD_CALL, intent);
				this.finish();
			}
		} else {
			this.tabDialpadNumberTextView.append(((Button) view).getText().toString());
			this.dialpadBackspaceImageButton.setImageResource(R.drawable.icon_backspace);
		}
	}

	@Override
	protected void onDestroy() {
		if (self == this)
			self = null;
		super.onDestroy();
	}
}
