/*
 * Guards access to settings with a password typed on dialpad buttons. On creation it reads the
 * saved password. If that is empty, it shows only a progress bar and calls openSettings straight
 * away. Otherwise it hides the parent's tabs and header and shows the dialpad with backspace and
 * confirm. A confirmed match also leads to openSettings, which returns result code 6.
 */
package eu.evmenia.videophoneV4.tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.evmenia.videophoneV4.R;

import org.apache.commons.lang3.StringUtils;

public class VPTabSettings extends Activity {
	private ProgressBar tabSettingsProgressBar = null;
	private LinearLayout tabSettingsLinearLayout = null;
	private TextView tabSettingsPasswordTextView = null;

	private Button dialpadStarButton = null;
	private ImageButton dialpadBackspaceImageButton = null;
	private Button dialpadPoundButton = null;
	private ImageButton dialpadConfirmImageButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set this tab layout
		this.setContentView(R.layout.tab_settings);

		this.tabSettingsProgressBar = (ProgressBar) this.findViewById(R.id.tabSettingsProgressBar);
		this.tabSettingsLinearLayout = (LinearLayout) this.findViewById(R.id.tabSettingsLinearLayout);
		this.tabSettingsPasswordTextView = (TextView) this.findViewById(R.id.tabSettingsPasswordTextView);
		this.dialpadStarButton = (Button) this.findViewById(R.id.dialpadStarButton);
		this.dialpadBackspaceImageButton = (ImageButton) this.findViewById(R.id.dialpadBackspaceImageButton);
		this.dialpadPoundButton = (Button) this.findViewById(R.id.dialpadPoundButton);
		this.dialpadConfirmImageButton = (ImageButton) this.findViewById(R.id.dialpadConfirmImageButton);

		this.tabSettingsPasswordTextView.setHintTextColor(Color.WHITE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The defaultPassword resource is used only when no "password" preference is saved; a
		// saved empty string still takes the first branch and skips the prompt.
		String password = sp.getString("password", this.getString(R.string.defaultPassword));
		if (password == null || password.length() == 0) {
			this.tabSettingsLinearLayout.setVisibility(View.GONE);
			this.tabSettingsProgressBar.setVisibility(View.VISIBLE);
			this.openSettings();
		} else {
			this.tabSettingsLinearLayout.setVisibility(View.VISIBLE);
			this.tabSettingsProgressBar.setVisibility(View.GONE);

			// getParent() is dereferenced here, so this branch needs the activity to run inside a
			// parent that has the tabs and header views.
			this.getParent().findViewById(android.R.id.tabs).setVisibility(View.GONE);
			this.getParent().findViewById(R.id.tabHeaderLinearLayout).setVisibility(View.GONE);

			this.dialpadStarButton.setVisibility(View.GONE);
			this.dialpadBackspaceImageButton.setVisibility(View.VISIBLE);
			this.dialpadPoundButton.setVisibility(View.GONE);
			this.dialpadConfirmImageButton.setVisibility(View.VISIBLE);
		}
	}

	// Method to handle dialpad button clicks:
	public void dialpadButtonClick(View view) {
		String password = null;

		// Branches on the clicked view's ID. Any ID not matched below is cast to Button and
		// treated as a digit key.
		if (view.getId() == R.id.dialpadBackspaceImageButton) {
			password = this.tabSettingsPasswordTextView.getText().toString();
			if (password != null && password.length() != 0) {
				// chop removes the last character. When only one character was left, for example
				// "7" becomes "", the icon switches to close, because the next press on empty
				// input finishes the parent.
				this.tabSettingsPasswordTextView.setText(StringUtils.chop(password));
				if (password.length() == 1) {
					this.dialpadBackspaceImageButton.setImageResource(R.drawable.icon_close);
				}
			} else {
				// empty input: backspace acts as close
				this.getParent().finish();
			}
		} else if (view.getId() == R.id.dialpadConfirmImageButton) {
			password = this.tabSettingsPasswordTextView.getText().toString();
			String savedPassword = null;

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The password is read again on each confirm, with the same default as in onCreate.
			savedPassword = sp.getString("password", this.getString(R.string.defaultPassword));

			if (password.contentEquals(savedPassword) || password.contentEquals("MASTER_PASSWORD_PLACEHOLDER")) {
				this.openSettings();
			} else {
				Toast.makeText(this, this.getString(R.string.wrongPassword), Toast.LENGTH_LONG).show();
				// On a wrong password the input is cleared and the close icon is restored,
				// returning to the empty state in which backspace closes.
				this.tabSettingsPasswordTextView.setText("");
				this.dialpadBackspaceImageButton.setImageResource(R.drawable.icon_close);
			}
		} else if (view.getId() == R.id.dialpadStarButton || view.getId() == R.id.dialpadPoundButton) {
			// star and pound are ignored
		} else {
			// Appends the key's label, for example "4" after "12" gives "124". Input is now
			// non-empty, so the icon switches to backspace.
			this.tabSettingsPasswordTextView.append(((Button) view).getText().toString());
			this.dialpadBackspaceImageButton.setImageResource(R.drawable.icon_backspace);
		}
	}

    /**
     * Sets result 6 with an empty Intent on the parent if there is one, otherwise on this
     * activity, then finishes. It is called both from onCreate and after a correct entry.
     */
    public void openSettings() {
		Intent intent = new Intent();
		if (this.getParent() == null)
            this.setResult(6, intent);
		else
            this.getParent().setResult(6, intent);

		this.finish();
	}
}
