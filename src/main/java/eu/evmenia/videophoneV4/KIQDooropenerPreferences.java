/*
 * Lets the user choose, for one door opener, which KIQ device it talks to and which element and
 * status function on that device it drives, through two dialogs that each offer manual entry or a
 * pick from a fetched list. The device dialog starts a PairingRequest and fills its list when
 * pairingRequestCallback fires, or when a 3 s timer calls it with no data. The element dialog
 * opens an MQTT connection with the current device data, asks for the element list, and fills its
 * list from subscribeCallback or from a 10 s timer. MAIN and AUXILIARY are kept in the default
 * SharedPreferences under fixed keys and saved on OK, after which their dialog object is dropped;
 * ADDITIONAL1 to ADDITIONAL4 go through AdditionalDooropenerPreferences and keep their dialog
 * objects, whose fields then act as the current values until a save method is called. The awaiting
 * flags and handlers tie each request to its dialog, so an answer or timeout that comes after the
 * wait has ended leaves the views alone.
 */
package eu.evmenia.videophoneV4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import eu.evmenia.visionlibrary.mqttlibrary.Element;
import eu.evmenia.visionlibrary.mqttlibrary.Function;
import eu.evmenia.visionlibrary.mqttlibrary.FunctionStatus;
import eu.evmenia.visionlibrary.mqttlibrary.MqttLib;
import eu.evmenia.visionlibrary.mqttlibrary.Pairing;
import eu.evmenia.visionlibrary.mqttlibrary.PairingRequest;
import eu.evmenia.visionlibrary.mqttlibrary.PairingRequestCallback;
import eu.evmenia.visionlibrary.mqttlibrary.SubscribeCallback;

import java.util.ArrayList;

/**
 * Implements both callback interfaces so that the pairing search and the MQTT element subscription
 * report straight back to this object, which owns the dialogs they update.
 */
public class KIQDooropenerPreferences implements PairingRequestCallback, SubscribeCallback {
    /**
     * The slot being configured: MAIN and AUXILIARY map to their own fixed preference keys, and
     * the four ADDITIONAL values map to slots 1 to 4 of AdditionalDooropenerPreferences.
     */
    public enum DOOROPENER { MAIN, AUXILIARY, ADDITIONAL1, ADDITIONAL2, ADDITIONAL3, ADDITIONAL4 }
   
    /**
     * Used for preferences, inflation and toasts; subscribeCallback casts it to Activity, so it
     * has to be one for the element list to be shown.
     */
    private Context context = null;
    private DOOROPENER dooropener = DOOROPENER.MAIN;
    /**
     * This object is passed as its callback, so every search it starts ends in
     * pairingRequestCallback; the same request object serves every opening of the device dialog.
     */
    private PairingRequest pairingRequest = new PairingRequest(this);
    
    /**
     * Only stores the arguments; nothing is read and no dialog is built until a createAndShow or
     * save method runs.
     */
    public KIQDooropenerPreferences(Context context, DOOROPENER dooropener) {
        this.context = context;
        this.dooropener = dooropener;
    }
    
    /**
     * Null until the device dialog is first built, and reset to null on close only for MAIN and
     * AUXILIARY; for the additional slots it lives on, and its manual fields hold the working
     * pairing that getCurrentKIQDeviceData reads.
     */
    private Dialog selectKIQDeviceDialog = null;
    /**
     * True while a device search is open. It is set before requestPairings and cleared by the
     * first answer, the timeout, OK, Cancel or dismiss, so one result at most fills the list and
     * none reaches a dialog that was dropped.
     */
    private boolean awaitingSelectKIQDevice = false;
    
    /**
     * Milliseconds to wait for a pairing answer, i.e. 3 s, before the search is shown as empty.
     */
    private static final int AWAIT_KIQ_SELECT_DEVICE_TIMEOUT = 3000;
    /**
     * Built with no looper argument, so its callbacks run on the thread that built this object;
     * removeCallbacksAndMessages(null) on it cancels a pending timeout.
     */
    private Handler awaitingSelectKIQDeviceHandler = new Handler();
    /**
     * Shows the no-devices state by calling the callback with no data, the same path a real answer
     * takes, so that path also clears the flag.
     */
    private Runnable awaitingSelectKIQDeviceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            pairingRequestCallback(null, null);
        }
    };

    private int selectKIQElementFunctionID = 0;
    /**
     * Same lifetime rule as selectKIQDeviceDialog: dropped on close for MAIN and AUXILIARY, kept
     * for the additional slots, whose ID field and spinner then hold the working element and
     * function.
     */
    private Dialog selectKIQElementFunctionDialog = null;
    /**
     * Volatile so that a change made on the UI thread is seen by a subscribeCallback running on
     * another thread, and the reverse; that method posts its view work to the UI thread for the
     * same reason.
     */
    private volatile boolean awaitingSelectKIQElementFunction = false;
    /** The connection that requests the element list; disconnected when the wait ends or the dialog closes. */
    private MqttLib selectKIQElementFunctionMqttLib = null;
    /** The filter's watcher; a reused dialog's filter field gets the new one in its place. */
    private TextWatcher selectKIQElementFunctionFilterTextWatcher = null;
    
    /**
     * Milliseconds to wait for the element list, i.e. 10 s, before it is shown as empty.
     */
    private static final int AWAIT_KIQ_SELECT_ELEMENTFUNCTION_TIMEOUT = 10000;
    /**
     * Carries both the request runnable and its timeout, so one removeCallbacksAndMessages(null)
     * cancels whichever of them is still pending.
     */
    private Handler awaitingSelectKIQElementFunctionHandler = new Handler();
    /**
     * Opens the MQTT connection for the element list; it is posted rather than run inline, so
     * createAndShowSelectKIQElementFunctionDialog returns without waiting for the connection.
     */
    private Runnable awaitingSelectKIQElementFunctionRunnable = new Runnable() {
        @Override
        public void run() {
            // For an additional slot whose device dialog is still kept, these are the values typed
            // or picked there, not the stored ones.
            Pairing pairing = getCurrentKIQDeviceData();
            
            // A non-empty address resolved from the host name wins; when resolution gives null or
            // an empty string, the pairing's stored IP is used instead.
            String resolveAddress = Utils.resolveKIQHostnameToIP(pairing.getHost());
            String mqttAddress = resolveAddress != null && resolveAddress.length() != 0 ? resolveAddress : pairing.getIP();
            
            // Called on the class rather than on a connection, so it switches on logging for every
            // MqttLib, not just this one.
            MqttLib.setLogging(true);
            //try to connect to MQTT broker
            try {
                // The connection data all come from the pairing; the client ID comes from
                // Utils.getDeviceIdForKIQ.
                MqttLib lib = new MqttLib(
                        Utils.getDeviceIdForKIQ(),
                        mqttAddress,
                        pairing.getPort(),
                        pairing.getUsername(),
                        pairing.getPassword(),
                        pairing.getInstallationID());
    
                // Stored before connect, so the dismiss listener and subscribeCallback can still
                // reach this connection if connect or a later step throws.
                selectKIQElementFunctionMqttLib = lib;
                lib.connect();
                // Subscribing before the request is published means the reply topic is already
                // being listened to when the answer comes back.
                lib.subscribeGetElements(KIQDooropenerPreferences.this);
                lib.publishGetElements(true);
            }
            catch (Exception e) {
                // A failure is only logged; the 10 s timeout still fires and shows the empty
                // result.
                e.printStackTrace();
            }
        }
    };
    /**
     * Ends an unanswered request by calling subscribeCallback with no message, so the same code
     * hides the progress bar, clears the flag and closes the connection.
     */
    private Runnable awaitingSelectKIQElementFunctionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            subscribeCallback(null, null, null);
        }
    };
    
    //<editor-fold desc="Load & Resolve data">
    private void loadSelectKIQDeviceData(View parentDialogView) {
        // Fills the manual fields of a newly inflated device view; it reads the views from that
        // view because the dialog does not exist yet.
        EditText hostEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQHostEditText);
        EditText ipEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQIPEditText);
        EditText portEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQPortEditText);
        EditText usernameEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQUsernameEditText);
        EditText passwordEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQPasswordEditText);
        EditText installationIDEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQInstallationIDEditText);
        
        // Called before selectKIQDeviceDialog is assigned, so even for an additional slot this
        // reads stored values and not dialog fields.
        Pairing currentPairingData = getCurrentKIQDeviceData();
        
        hostEditText.setText(currentPairingData.getHost());
        ipEditText.setText(currentPairingData.getIP());
        // With no stored port this shows "0", which validation refuses until the user changes it.
        portEditText.setText(String.valueOf(currentPairingData.getPort()));
        usernameEditText.setText(currentPairingData.getUsername());
        passwordEditText.setText(currentPairingData.getPassword());
        installationIDEditText.setText(currentPairingData.getInstallationID());
    }
    
    /**
     * Builds the pairing currently in force. MAIN and AUXILIARY always read SharedPreferences,
     * getting empty strings and port 0 for missing keys; the additional slots read the kept device
     * dialog's fields when it exists, and their stored pairing otherwise. The last two Pairing
     * arguments are null in every branch.
     */
    private Pairing getCurrentKIQDeviceData() {
        Pairing currentPairingData = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AdditionalDooropenerPreferences additionalDooropenerPreferences = new AdditionalDooropenerPreferences(context);
        
        // Each slot has its own key set; MAIN and AUXILIARY differ only in the key prefix, and the
        // same keys are written by saveSelectKIQDeviceData.
        if (dooropener == DOOROPENER.MAIN) {
            String host = preferences.getString("mainDoorOpenerKIQHostPreference", "");
            String ip = preferences.getString("mainDoorOpenerKIQIPPreference", "");
            int port = preferences.getInt("mainDoorOpenerKIQPortPreference", 0);
            String username = preferences.getString("mainDoorOpenerKIQUsernamePreference", "");
            String password = preferences.getString("mainDoorOpenerKIQPasswordPreference", "");
            String installationID = preferences.getString("mainDoorOpenerKIQInstallationIDPreference", "");
            
            currentPairingData = new Pairing(host, ip, port, username, password, installationID, null, null);
        }
        else if (dooropener == DOOROPENER.AUXILIARY) {
            String host = preferences.getString("auxiliaryDoorOpenerKIQHostPreference", "");
            String ip = preferences.getString("auxiliaryDoorOpenerKIQIPPreference", "");
            int port = preferences.getInt("auxiliaryDoorOpenerKIQPortPreference", 0);
            String username = preferences.getString("auxiliaryDoorOpenerKIQUsernamePreference", "");
            String password = preferences.getString("auxiliaryDoorOpenerKIQPasswordPreference", "");
            String installationID = preferences.getString("auxiliaryDoorOpenerKIQInstallationIDPreference", "");
            
            currentPairingData = new Pairing(host, ip, port, username, password, installationID, null, null);
        }
        else {
            // A kept dialog wins over storage, so a choice confirmed with OK but not yet saved is
            // what the element request and the device list use.
            if (selectKIQDeviceDialog != null) {
                String host = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQHostEditText)).getText().toString();
                String ip = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQIPEditText)).getText().toString();
                // An empty or non-numeric port field leaves the port at 0; for example "80a" gives
                // 0.
                int port = 0;
                try {
                    String s = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQPortEditText)).getText().toString();
                    port = Integer.parseInt(s);
                }
                catch (Exception e) {}
                String username = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQUsernameEditText)).getText().toString();
                String password = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQPasswordEditText)).getText().toString();
                String installationID = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQInstallationIDEditText)).getText().toString();
                
                currentPairingData = new Pairing(host, ip, port, username, password, installationID, null, null);
            }
            else {
                if (dooropener == DOOROPENER.ADDITIONAL1) {
                    currentPairingData = additionalDooropenerPreferences.getKIQAsPairing(1);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL2) {
                    currentPairingData = additionalDooropenerPreferences.getKIQAsPairing(2);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL3) {
                    currentPairingData = additionalDooropenerPreferences.getKIQAsPairing(3);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL4) {
                    currentPairingData = additionalDooropenerPreferences.getKIQAsPairing(4);
                }
            }
        }
        
        return currentPairingData;
    }
    
    /**
     * Runs before selectKIQElementFunctionDialog is assigned, so the current ID and function come
     * from storage. The spinner gets its fixed list first so that the stored function can be
     * matched against its entries.
     */
    private void loadSelectKIQElementFunctionData(View parentDialogView) {
        EditText elementIDEditText = (EditText) parentDialogView.findViewById(R.id.selectKIQElementFunctionElementIDEditText);
        Spinner functionSpinner = (Spinner) parentDialogView.findViewById(R.id.selectKIQElementFunctionFunctionSpinner);
    
        //this spinner has static data
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.kiqElementFunctions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        functionSpinner.setAdapter(adapter);
        
        // With nothing stored this is 0, which then shows as "0" in the ID field.
        int elementID = getCurrentKIQElementID();
        String function = getCurrentKIQElementFunction();
        
        elementIDEditText.setText(String.valueOf(elementID));
        // A function that is not among the spinner entries leaves the spinner on its first entry.
        selectFunctionSpinnerSelection(functionSpinner, function);
    }
    
    /**
     * Uses the same source rules as getCurrentKIQDeviceData: fixed keys for MAIN and AUXILIARY
     * with 0 when missing, the kept dialog's ID field for an additional slot, and its stored ID
     * otherwise.
     */
    private int getCurrentKIQElementID() {
        int elementID = 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AdditionalDooropenerPreferences additionalDooropenerPreferences = new AdditionalDooropenerPreferences(context);
    
        if (dooropener == DOOROPENER.MAIN) {
            elementID = preferences.getInt("mainDoorOpenerKIQElementIDPreference", 0);
        }
        else if (dooropener == DOOROPENER.AUXILIARY) {
            elementID = preferences.getInt("auxiliaryDoorOpenerKIQElementIDPreference", 0);
        }
        else {
            if (selectKIQElementFunctionDialog != null) {
                // An ID field that does not parse, for example an empty one, gives 0.
                try {
                    String s = ((EditText)selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionElementIDEditText)).getText().toString();
                    elementID = Integer.parseInt(s);
                }
                catch (Exception e) {}
            }
            else {
                if (dooropener == DOOROPENER.ADDITIONAL1) {
                    elementID = additionalDooropenerPreferences.getKIQElementID(1);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL2) {
                    elementID = additionalDooropenerPreferences.getKIQElementID(2);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL3) {
                    elementID = additionalDooropenerPreferences.getKIQElementID(3);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL4) {
                    elementID = additionalDooropenerPreferences.getKIQElementID(4);
                }
            }
        }
        
        return elementID;
    }
    
    /**
     * Returns the stored function name, or for a kept additional dialog the spinner's selected
     * entry as text; MAIN and AUXILIARY give an empty string when nothing is stored.
     */
    private String getCurrentKIQElementFunction() {
        String elementFunction = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AdditionalDooropenerPreferences additionalDooropenerPreferences = new AdditionalDooropenerPreferences(context);
    
        if (dooropener == DOOROPENER.MAIN) {
            elementFunction = preferences.getString("mainDoorOpenerKIQElementFunctionPreference", "");
        }
        else if (dooropener == DOOROPENER.AUXILIARY) {
            elementFunction = preferences.getString("auxiliaryDoorOpenerKIQElementFunctionPreference", "");
        }
        else {
            // Takes the spinner's selection, not any free text, so for a kept dialog the result is
            // always one of the fixed entries.
            if (selectKIQElementFunctionDialog != null) {
                elementFunction = ((Spinner)selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionFunctionSpinner)).getSelectedItem().toString();
            }
            else {
                if (dooropener == DOOROPENER.ADDITIONAL1) {
                    elementFunction = additionalDooropenerPreferences.getKIQElementFunction(1);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL2) {
                    elementFunction = additionalDooropenerPreferences.getKIQElementFunction(2);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL3) {
                    elementFunction = additionalDooropenerPreferences.getKIQElementFunction(3);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL4) {
                    elementFunction = additionalDooropenerPreferences.getKIQElementFunction(4);
                }
            }
        }

        return elementFunction;
    }
    //</editor-fold>
    
    //<editor-fold desc="Validate data">
    private Pairing getValidatedKIQDeviceDataFromDialog() {
        // Returns null for any incomplete choice: no dialog, neither mode checked, a manual entry
        // missing data, or automatic mode with no list or no selection. Callers treat null as a
        // refusal and keep the dialog open.
        Pairing pairing = null;
        
        if (selectKIQDeviceDialog != null) {
            RadioButton manualRadioButton = (RadioButton) selectKIQDeviceDialog.findViewById(R.id.selectKIQManualRadioButton);
            RadioButton automaticRadioButton = (RadioButton) selectKIQDeviceDialog.findViewById(R.id.selectKIQAutomaticRadioButton);
    
            if (manualRadioButton.isChecked()) {
                String host = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQHostEditText)).getText().toString();
                String ip = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQIPEditText)).getText().toString();
                int port = 0;
                try {
                    String s = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQPortEditText)).getText().toString();
                    port = Integer.parseInt(s);
                }
                catch (Exception e) {}
                String username = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQUsernameEditText)).getText().toString();
                String password = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQPasswordEditText)).getText().toString();
                String installationID = ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQInstallationIDEditText)).getText().toString();
                
                // If the constructor throws, pairing stays null, and callers read that as
                // incomplete data.
                try {
                    pairing = new Pairing(host, ip, port, username, password, installationID, null, null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Host or IP may be empty but not both, and username, password, installation ID
                // and a non-zero port are all required. For example, with an IP filled in, an
                // empty host and a port field of "abc", the port is 0 and the entry is refused.
                if ((host.length() == 0 && ip.length() == 0) ||
                    username.length() == 0 ||
                    password.length() == 0 ||
                    installationID.length() == 0 ||
                    port == 0) {
                    pairing = null;
                }
            }
            else if (automaticRadioButton.isChecked()) {
                ListView pairingListView = (ListView) selectKIQDeviceDialog.findViewById(R.id.selectKIQPairingListView);
    
                // The list gets an adapter only after some search has returned devices; before
                // that, automatic mode yields null.
                if (pairingListView.getAdapter() != null)
                    pairing = ((KIQDeviceListAdapter)pairingListView.getAdapter()).getSelectedPairing();
            }
        }
        
        return pairing;
    }
    
    /**
     * Returns {element name, element ID, function} or null. Both modes go through the same number
     * check on the ID at the end.
     */
    private String[] getValidatedKIQElementFunctionDataFromDialog() {
        String[] elementFunction = null;
        
        if (selectKIQElementFunctionDialog != null) {
            RadioButton manualRadioButton = (RadioButton) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionManualRadioButton);
            RadioButton automaticRadioButton = (RadioButton) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionAutomaticRadioButton);
    
            if (manualRadioButton.isChecked()) {
                String elementID = ((EditText)selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionElementIDEditText)).getText().toString();
                String function = ((Spinner)selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionFunctionSpinner)).getSelectedItem().toString();
                
                // Index 1 is later passed to Integer.parseInt by saveSelectKIQElementFunctionData;
                // an ID that does not parse is refused below.
                if (elementID.length() != 0 && function.length() != 0) {
                    // The name slot at index 0 stays null on the manual path; only indexes 1 and 2
                    // are read later.
                    elementFunction = new String[3];
                    elementFunction[1] = elementID;
                    elementFunction[2] = function;
                }
            }
            else if (automaticRadioButton.isChecked()) {
                ListView elementFunctionListView = (ListView) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionListView);
            
                if (elementFunctionListView.getAdapter() != null)
                    elementFunction = ((ElementFunctionListAdapter)elementFunctionListView.getAdapter()).getSelectedElementFunction();
            }
        }
        
        // This check covers both modes, so an automatic row whose ID is not a number is refused as
        // well. For example "12" passes, while "A3", or "99999999999", which is too large for an
        // int, gives null.
        try {
            if (elementFunction != null)
                Integer.parseInt(elementFunction[1]);
        }
        catch (NumberFormatException e) {
            elementFunction = null;
        }
        
        return elementFunction;
    }
    //</editor-fold>
    
    //<editor-fold desc="Update preferences">
    public boolean saveSelectKIQDeviceData() {
        boolean dataSaved = true;
        
        Pairing pairing = getValidatedKIQDeviceDataFromDialog();

        if (pairing != null) {
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            AdditionalDooropenerPreferences additionalDooropenerPreferences = new AdditionalDooropenerPreferences(context);
    
            if (dooropener == DOOROPENER.MAIN) {
                preferencesEditor.putString("mainDoorOpenerKIQHostPreference", pairing.getHost());
                preferencesEditor.putString("mainDoorOpenerKIQIPPreference", pairing.getIP());
                preferencesEditor.putInt("mainDoorOpenerKIQPortPreference", pairing.getPort());
                preferencesEditor.putString("mainDoorOpenerKIQUsernamePreference", pairing.getUsername());
                preferencesEditor.putString("mainDoorOpenerKIQPasswordPreference", pairing.getPassword());
                preferencesEditor.putString("mainDoorOpenerKIQInstallationIDPreference", pairing.getInstallationID());
            }
            else if (dooropener == DOOROPENER.AUXILIARY) {
                preferencesEditor.putString("auxiliaryDoorOpenerKIQHostPreference", pairing.getHost());
                preferencesEditor.putString("auxiliaryDoorOpenerKIQIPPreference", pairing.getIP());
                preferencesEditor.putInt("auxiliaryDoorOpenerKIQPortPreference", pairing.getPort());
                preferencesEditor.putString("auxiliaryDoorOpenerKIQUsernamePreference", pairing.getUsername());
                preferencesEditor.putString("auxiliaryDoorOpenerKIQPasswordPreference", pairing.getPassword());
                preferencesEditor.putString("auxiliaryDoorOpenerKIQInstallationIDPreference", pairing.getInstallationID());
            }
            else {
                if (dooropener == DOOROPENER.ADDITIONAL1) {
                    additionalDooropenerPreferences.saveKIQPairing(1, pairing);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL2) {
                    additionalDooropenerPreferences.saveKIQPairing(2, pairing);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL3) {
                    additionalDooropenerPreferences.saveKIQPairing(3, pairing);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL4) {
                    additionalDooropenerPreferences.saveKIQPairing(4, pairing);
                }
            }
            
            // commit writes synchronously. For the additional slots the editor holds no changes
            // here, because those slots are written through AdditionalDooropenerPreferences
            // instead.
            preferencesEditor.commit();
        }
        else {
            dataSaved = false;
        }
        
        return dataSaved;
    }
    
    /**
     * Does for the element ID and function what saveSelectKIQDeviceData does for the device: it
     * writes the validated ID as an int and the function as text to the slot's storage, or returns
     * false without writing anything.
     */
    public boolean saveSelectKIQElementFunctionData() {
        boolean dataSaved = true;
        
        String[] elementFunction = getValidatedKIQElementFunctionDataFromDialog();

        if (elementFunction != null) {
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            AdditionalDooropenerPreferences additionalDooropenerPreferences = new AdditionalDooropenerPreferences(context);
    
            if (dooropener == DOOROPENER.MAIN) {
                // Validation refuses an ID that Integer.parseInt cannot read.
                preferencesEditor.putInt("mainDoorOpenerKIQElementIDPreference", Integer.parseInt(elementFunction[1]));
                preferencesEditor.putString("mainDoorOpenerKIQElementFunctionPreference", elementFunction[2]);
            }
            else if (dooropener == DOOROPENER.AUXILIARY) {
                preferencesEditor.putInt("auxiliaryDoorOpenerKIQElementIDPreference", Integer.parseInt(elementFunction[1]));
                preferencesEditor.putString("auxiliaryDoorOpenerKIQElementFunctionPreference", elementFunction[2]);
            }
            else {
                if (dooropener == DOOROPENER.ADDITIONAL1) {
                    additionalDooropenerPreferences.saveKIQElementID(1, Integer.parseInt(elementFunction[1]));
                    additionalDooropenerPreferences.saveKIQElementFunction(1, elementFunction[2]);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL2) {
                    additionalDooropenerPreferences.saveKIQElementID(2, Integer.parseInt(elementFunction[1]));
                    additionalDooropenerPreferences.saveKIQElementFunction(2, elementFunction[2]);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL3) {
                    additionalDooropenerPreferences.saveKIQElementID(3, Integer.parseInt(elementFunction[1]));
                    additionalDooropenerPreferences.saveKIQElementFunction(3, elementFunction[2]);
                }
                else if (dooropener == DOOROPENER.ADDITIONAL4) {
                    additionalDooropenerPreferences.saveKIQElementID(4, Integer.parseInt(elementFunction[1]));
                    additionalDooropenerPreferences.saveKIQElementFunction(4, elementFunction[2]);
                }
            }
            
            preferencesEditor.commit();
        }
        else {
            dataSaved = false;
        }
    
        return dataSaved;
    }
    //</editor-fold>
    
    //<editor-fold desc="Dialogs">
    public Dialog createAndShowSelectKIQDeviceDialog() {
        // The first call, and any call after a MAIN or AUXILIARY dialog was closed, builds the
        // dialog; otherwise the kept dialog is switched back to its searching state. In both cases
        // a new pairing search starts and the dialog is shown.
        if (selectKIQDeviceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View fragmentView = inflater.inflate(R.layout.select_kiq_device, null);
    
            final RadioGroup configurationRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.selectKIQConfigurationRadioGroup);
            final RadioButton manualRadioButton = (RadioButton) fragmentView.findViewById(R.id.selectKIQManualRadioButton);
            final RadioButton automaticRadioButton = (RadioButton) fragmentView.findViewById(R.id.selectKIQAutomaticRadioButton);
            final LinearLayout manualLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.selectKIQManualLinearLayout);
            final LinearLayout automaticLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.selectKIQAutomaticLinearLayout);
            
            // Runs while selectKIQDeviceDialog is still null, so the fields receive stored values
            // rather than their own current contents.
            loadSelectKIQDeviceData(fragmentView);
            
            // Shows only the section of the checked mode. The callbacks and the reuse branch check
            // the automatic button, which brings the list section into view through this listener.
            configurationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.selectKIQManualRadioButton) {
                        automaticLinearLayout.setVisibility(View.GONE);
                        manualLinearLayout.setVisibility(View.VISIBLE);
                    }
                    else if (checkedId == R.id.selectKIQAutomaticRadioButton) {
                        manualLinearLayout.setVisibility(View.GONE);
                        automaticLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
                                 
            builder.setTitle(R.string.selectKIQDeviceTitle);
            builder.setView(fragmentView);
            // Cancels the pending timeout and ends the wait before dismissing. The dismiss
            // listener below repeats this cleanup for closes that bypass this button, such as the
            // back key.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    awaitingSelectKIQDeviceHandler.removeCallbacksAndMessages(null);
                    awaitingSelectKIQDevice = false;
                    dialogInterface.dismiss();
    
                    // Dropping the reference makes the next call rebuild the dialog from storage.
                    // Additional slots keep the dialog so that their unsaved fields survive.
                    if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                        selectKIQDeviceDialog = null;
                    }
                }
            });
            // The real listener is attached to the button view in onShow instead. That replaces
            // the dialog's own click handling, which would otherwise dismiss the dialog, so
            // invalid input can keep it open.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    awaitingSelectKIQDeviceHandler.removeCallbacksAndMessages(null);
                    awaitingSelectKIQDevice = false;
    
                    if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                        selectKIQDeviceDialog = null;
                    }
                }
            });
            
            selectKIQDeviceDialog = builder.create();
            selectKIQDeviceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // The button view exists only once the dialog is shown, which is why the
                    // listener is attached in the show listener.
                    Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean dataSaved = true;
                            
                            // MAIN and AUXILIARY save right away. Additional slots only copy the
                            // validated pairing, which may have been picked from the list, into
                            // the manual fields, where getCurrentKIQDeviceData reads it while the
                            // dialog is kept.
                            if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                                dataSaved = saveSelectKIQDeviceData();
                            }
                            else {
                                Pairing pairing = getValidatedKIQDeviceDataFromDialog();
    
                                if (pairing != null) {
                                    ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQHostEditText)).setText(pairing.getHost());
                                    ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQIPEditText)).setText(pairing.getIP());
                                    ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQPortEditText)).setText(String.valueOf(pairing.getPort()));
                                    ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQUsernameEditText)).setText(pairing.getUsername());
                                    ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQPasswordEditText)).setText(pairing.getPassword());
                                    ((EditText)selectKIQDeviceDialog.findViewById(R.id.selectKIQInstallationIDEditText)).setText(pairing.getInstallationID());
                                }
                                else {
                                    dataSaved = false;
                                }
                            }
                            
                            // The message depends on the checked mode; if neither mode is checked,
                            // no message appears and the dialog stays open.
                            if (!dataSaved) {
                                if (manualRadioButton.isChecked()) {
                                    Toast.makeText(context, R.string.selectKIQIncompleteData, Toast.LENGTH_SHORT).show();
                                }
                                else if (automaticRadioButton.isChecked()) {
                                    Toast.makeText(context, R.string.selectKIQNoSelection, Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                // The flag is cleared and the timeout cancelled before dismissing
                                // and dropping the reference, so a late pairing answer cannot
                                // reach this dialog.
                                awaitingSelectKIQDeviceHandler.removeCallbacksAndMessages(null);
                                awaitingSelectKIQDevice = false;
                                dialog.dismiss();

                                if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                                    selectKIQDeviceDialog = null;
                                }
                            }
                        }
                    });
                }
            });
        }
        else {
            // Hides the settings and shows the progress bar for the new search, and preselects
            // automatic mode; pairingRequestCallback reverses this when the answer or the timeout
            // comes.
            LinearLayout selectKIQConfigurationLinearLayout = (LinearLayout) selectKIQDeviceDialog.findViewById(R.id.selectKIQConfigurationLinearLayout);
            ProgressBar selectKIQProgressBar = (ProgressBar) selectKIQDeviceDialog.findViewById(R.id.selectKIQProgressBar);
            RadioButton selectKIQAutomaticRadioButton = (RadioButton) selectKIQDeviceDialog.findViewById(R.id.selectKIQAutomaticRadioButton);
            
            selectKIQConfigurationLinearLayout.setVisibility(View.GONE);
            selectKIQProgressBar.setVisibility(View.VISIBLE);
            selectKIQAutomaticRadioButton.setChecked(true);
        }
        
        // request pairings; the timeout delivers an empty result if no device answers
        awaitingSelectKIQDevice = true;
        // Sent after the flag is set, so an answer that comes back at once is still accepted.
        pairingRequest.requestPairings();
        // If no answer comes within 3 s, the callback runs with no data and shows the no-devices
        // text.
        awaitingSelectKIQDeviceHandler.postDelayed(awaitingSelectKIQDeviceTimeoutRunnable, AWAIT_KIQ_SELECT_DEVICE_TIMEOUT);
        selectKIQDeviceDialog.show();
        
        return selectKIQDeviceDialog;
    }
    
    /**
     * Same lifecycle as createAndShowSelectKIQDeviceDialog. Each call opens a new MQTT connection
     * and requests the element list; the connection is closed when the wait ends or the dialog
     * closes.
     */
    public Dialog createAndShowSelectKIQElementFunctionDialog() {
        // Built anew for each MAIN or AUXILIARY opening, and once for an additional slot; a kept
        // dialog is instead reset to its loading state below.
        if (selectKIQElementFunctionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View fragmentView = inflater.inflate(R.layout.select_kiq_element_function, null);
    
            final RadioGroup configurationRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.selectKIQElementFunctionConfigurationRadioGroup);
            final RadioButton manualRadioButton = (RadioButton) fragmentView.findViewById(R.id.selectKIQElementFunctionManualRadioButton);
            final RadioButton automaticRadioButton = (RadioButton) fragmentView.findViewById(R.id.selectKIQElementFunctionAutomaticRadioButton);
            final LinearLayout manualLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.selectKIQElementFunctionManualLinearLayout);
            final LinearLayout automaticLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.selectKIQElementFunctionAutomaticLinearLayout);
    
            // Runs while selectKIQElementFunctionDialog is still null, so the stored ID and
            // function fill the fields.
            loadSelectKIQElementFunctionData(fragmentView);
    
            configurationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.selectKIQElementFunctionManualRadioButton) {
                        automaticLinearLayout.setVisibility(View.GONE);
                        manualLinearLayout.setVisibility(View.VISIBLE);
                    }
                    else if (checkedId == R.id.selectKIQElementFunctionAutomaticRadioButton) {
                        manualLinearLayout.setVisibility(View.GONE);
                        automaticLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
    
            builder.setTitle(R.string.selectKIQElementFunctionTitle);
            builder.setView(fragmentView);
            // The MQTT connection is not closed in this handler; dismissing triggers the dismiss
            // listener below, which closes it.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    awaitingSelectKIQElementFunctionHandler.removeCallbacksAndMessages(null);
                    awaitingSelectKIQElementFunction = false;
                    dialogInterface.dismiss();
    
                    if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                        selectKIQElementFunctionDialog = null;
                    }
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    awaitingSelectKIQElementFunctionHandler.removeCallbacksAndMessages(null);
                    awaitingSelectKIQElementFunction = false;
                    // Closes the connection of the latest request; the catch lets the dismiss
                    // finish when there is no connection yet or disconnecting fails.
                    try { selectKIQElementFunctionMqttLib.disconnect(); } catch (Exception e) {}
    
                    if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                        selectKIQElementFunctionDialog = null;
                    }
                }
            });
    
            selectKIQElementFunctionDialog = builder.create();
            selectKIQElementFunctionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean dataSaved = true;
                            
                            // Uses the same split as the device dialog. MAIN and AUXILIARY save
                            // now; additional slots copy the choice into the ID field and the
                            // spinner, which getCurrentKIQElementID and
                            // getCurrentKIQElementFunction read while the dialog is kept.
                            if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                                dataSaved = saveSelectKIQElementFunctionData();
                            }
                            else {
                                String[] elementFunction = getValidatedKIQElementFunctionDataFromDialog();
    
                                if (elementFunction != null) {
                                    ((EditText) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionElementIDEditText)).setText(elementFunction[1]);
                                    // If the chosen function is not among the spinner's fixed
                                    // entries, the spinner falls back to its first entry, so the
                                    // kept value can differ from the row that was picked.
                                    selectFunctionSpinnerSelection((Spinner) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionFunctionSpinner), elementFunction[2]);
                                }
                                else {
                                    dataSaved = false;
                                }
                            }
                            
                            if (!dataSaved) {
                                if (manualRadioButton.isChecked()) {
                                    Toast.makeText(context, R.string.selectKIQIncompleteData, Toast.LENGTH_SHORT).show();
                                }
                                else if (automaticRadioButton.isChecked()) {
                                    Toast.makeText(context, R.string.selectKIQNoSelection, Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                // As with the device dialog, the wait is ended before dismissing,
                                // so a late element answer only performs cleanup.
                                awaitingSelectKIQElementFunctionHandler.removeCallbacksAndMessages(null);
                                awaitingSelectKIQElementFunction = false;
                                dialog.dismiss();

                                if (dooropener == DOOROPENER.MAIN || dooropener == DOOROPENER.AUXILIARY) {
                                    selectKIQElementFunctionDialog = null;
                                }
                            }
                        }
                    });
                }
            });
        }
        else {
            // Resets a kept dialog to its loading state: every section is hidden and only the
            // progress bar shows until subscribeCallback runs.
            LinearLayout configurationLayout = (LinearLayout) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionConfigurationLinearLayout);
            LinearLayout selectKIQElementFunctionManualLinearLayout = (LinearLayout) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionManualLinearLayout);
            LinearLayout selectKIQElementFunctionAutomaticLinearLayout = (LinearLayout) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionAutomaticLinearLayout);
            ProgressBar progressBar = (ProgressBar) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionProgressBar);
            RadioButton manualRadioButton = (RadioButton) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionManualRadioButton);

            // Checking manual makes the group uncheck the automatic button, and unchecking manual
            // then leaves neither checked. That way the later check of the automatic button in
            // subscribeCallback is a real change, and the group listener shows the automatic
            // section again even though it is hidden here.
            manualRadioButton.setChecked(true);
            manualRadioButton.setChecked(false);
            configurationLayout.setVisibility(View.GONE);
            selectKIQElementFunctionManualLinearLayout.setVisibility(View.GONE);
            selectKIQElementFunctionAutomaticLinearLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        
        // request the elements; the timeout delivers an empty result if no answer arrives
        awaitingSelectKIQElementFunction = true;
        // Posted rather than run here, so this method shows the dialog and returns without waiting
        // for the connection.
        awaitingSelectKIQElementFunctionHandler.post(awaitingSelectKIQElementFunctionRunnable);
        // After 10 s an unanswered request is ended through subscribeCallback with no data.
        awaitingSelectKIQElementFunctionHandler.postDelayed(awaitingSelectKIQElementFunctionTimeoutRunnable, AWAIT_KIQ_SELECT_ELEMENTFUNCTION_TIMEOUT);
        selectKIQElementFunctionDialog.show();

        return selectKIQElementFunctionDialog;
    }

    /**
     * Selects the first entry whose text equals functionID exactly, or entry 0 when functionID is
     * null or no entry matches. For example, with entries A, B and C, "B" selects position 1 and
     * "D" leaves position 0.
     */
    private void selectFunctionSpinnerSelection(Spinner functionSpinner, String functionID){
        functionSpinner.setSelection(0);
        if(functionID != null) {
            for (int i = 0; i < functionSpinner.getCount(); i++)
                if (functionID.contentEquals(functionSpinner.getItemAtPosition(i).toString())) {
                    functionSpinner.setSelection(i);
                    return;
                }
        }
    }
    //</editor-fold>
    
    //<editor-fold desc="Callbacks">
    @Override
    public void pairingRequestCallback(String ip, ArrayList<Pairing> pairings) {
        // Acts only while a search is open, so an answer or timeout that comes after the wait
        // ended leaves the views alone; the closing lines run in either case and cancel any
        // pending timeout.
        if (awaitingSelectKIQDevice) {
            ProgressBar selectKIQProgressBar = (ProgressBar) selectKIQDeviceDialog.findViewById(R.id.selectKIQProgressBar);
            LinearLayout selectKIQConfigurationLinearLayout = (LinearLayout) selectKIQDeviceDialog.findViewById(R.id.selectKIQConfigurationLinearLayout);
            RadioButton selectKIQAutomaticRadioButton = (RadioButton) selectKIQDeviceDialog.findViewById(R.id.selectKIQAutomaticRadioButton);
            TextView selectKIQNoDevicesFoundTextView = (TextView) selectKIQDeviceDialog.findViewById(R.id.selectKIQNoDevicesFoundTextView);
            ListView selectKIQPairingListView = (ListView) selectKIQDeviceDialog.findViewById(R.id.selectKIQPairingListView);
            
            selectKIQProgressBar.setVisibility(View.GONE);
            selectKIQConfigurationLinearLayout.setVisibility(View.VISIBLE);
            // Switches to automatic mode, and so to the list section through the group listener,
            // even when nothing was found.
            selectKIQAutomaticRadioButton.setChecked(true);
            
            // Null and an empty list are both shown as no devices found; any adapter left from an
            // earlier search stays set, but the list is hidden.
            if (pairings == null || pairings.size() == 0) {
                selectKIQNoDevicesFoundTextView.setVisibility(View.VISIBLE);
                selectKIQPairingListView.setVisibility(View.GONE);
            }
            else {
                selectKIQNoDevicesFoundTextView.setVisibility(View.GONE);
                selectKIQPairingListView.setVisibility(View.VISIBLE);
                // The adapter receives the found devices together with the current pairing, which
                // for a kept additional dialog comes from its manual fields.
                selectKIQPairingListView.setAdapter(new KIQDeviceListAdapter(context, pairings, getCurrentKIQDeviceData()));
            }
        }

        awaitingSelectKIQDevice = false;
        awaitingSelectKIQDeviceHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Handles the element answer or the timeout. Rows are built before any view is touched, and
     * the dialog is updated on the UI thread; after that the wait always ends and the connection
     * is closed, so a second call only repeats the cleanup.
     */
    @Override
    public void subscribeCallback(Mqtt5Publish publish, String topic, String jsonPayload) {
        if (awaitingSelectKIQElementFunction) {
            // Each row is {element name, element ID, function ID}, the same order that
            // getValidatedKIQElementFunctionDataFromDialog reads at indexes 1 and 2.
            final ArrayList<String[]> filteredElementFunction = new ArrayList<>();

            ArrayList<Element> elements = Element.parseJsonPayload(topic, jsonPayload);
            // A null or empty parse result leaves the list empty, and the not-found text is shown.
            if(elements != null && elements.size() != 0){
                for(Element e : elements){
                    for(Function f :e.getFunctions().values()){
                        // Only FunctionStatus functions become rows; an element with none adds
                        // nothing, and one with several adds one row for each. For example, an
                        // element with two status functions and one other function gives two rows.
                        if(f instanceof FunctionStatus){
                            FunctionStatus fs = (FunctionStatus)f;
                            filteredElementFunction.add(new String[]{e.getName(), e.getId(), fs.getId()});
                        }
                    }
                }
            }

            ((Activity)context).runOnUiThread(new Runnable() {
                // Runs on the UI thread, so it may touch views even when the answer came in on
                // another thread; the row list is final so that it can be used here.
                @Override
                public void run() {
                    // Cancel on MAIN and AUXILIARY drops the dialog before a late answer gets here.
                    if (selectKIQElementFunctionDialog == null)
                        return;
                    final ProgressBar selectKIQElementFunctionProgressBar = (ProgressBar) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionProgressBar);
                    LinearLayout selectKIQElementFunctionConfigurationLinearLayout = (LinearLayout) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionConfigurationLinearLayout);
                    final RadioButton selectKIQElementFunctionAutomaticRadioButton = (RadioButton) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionAutomaticRadioButton);
                    TextView selectKIQElementFunctionNoElementFunctionFoundTextView = (TextView) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionNoElementFunctionFoundTextView);
                    LinearLayout selectKIQElementFunctionFilterLayout = (LinearLayout) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionFilterLayout);
                    EditText selectKIQElementFunctionFilterEditText = (EditText) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionFilterEditText);
                    ListView selectKIQElementFunctionListView = (ListView) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionListView);
                    final TextView selectKIQElementFunctionFilterNoElementFunctionFoundTextView = (TextView) selectKIQElementFunctionDialog.findViewById(R.id.selectKIQElementFunctionFilterNoElementFunctionFoundTextView);
        
                    selectKIQElementFunctionProgressBar.setVisibility(View.GONE);
                    selectKIQElementFunctionConfigurationLinearLayout.setVisibility(View.VISIBLE);
                    // Checking the automatic button shows its section through the group listener;
                    // the toggle in the reuse branch makes this a real change for a kept dialog as
                    // well.
                    selectKIQElementFunctionAutomaticRadioButton.setChecked(true);
        
                    if (filteredElementFunction.size() == 0) {
                        selectKIQElementFunctionNoElementFunctionFoundTextView.setVisibility(View.VISIBLE);
                        selectKIQElementFunctionFilterLayout.setVisibility(View.GONE);
                        selectKIQElementFunctionListView.setVisibility(View.GONE);
                    } else {
                        selectKIQElementFunctionFilterLayout.setVisibility(View.VISIBLE);
                        selectKIQElementFunctionListView.setVisibility(View.VISIBLE);
                        selectKIQElementFunctionNoElementFunctionFoundTextView.setVisibility(View.GONE);

                        // The adapter gets the current ID and function, which for a kept
                        // additional dialog come from its manual ID field and spinner.
                        final ElementFunctionListAdapter elementFunctionListAdapter = new ElementFunctionListAdapter(context, filteredElementFunction, getCurrentKIQElementID(), getCurrentKIQElementFunction());
                        selectKIQElementFunctionListView.setAdapter(elementFunctionListAdapter);
                        // Removing the previous watcher keeps a reused dialog's filter from also
                        // driving the old adapter; the new watcher is stored here for the next
                        // round.
                        selectKIQElementFunctionFilterEditText.removeTextChangedListener(selectKIQElementFunctionFilterTextWatcher);
                        selectKIQElementFunctionFilterEditText.addTextChangedListener(selectKIQElementFunctionFilterTextWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each change filters with the whole text, and the no-match text
                                // appears when nothing is left after filtering.
                                elementFunctionListAdapter.filter(s.toString());

                                if (elementFunctionListAdapter.getCount() == 0)
                                    selectKIQElementFunctionFilterNoElementFunctionFoundTextView.setVisibility(View.VISIBLE);
                                else
                                    selectKIQElementFunctionFilterNoElementFunctionFoundTextView.setVisibility(View.GONE);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {}
                        });
                    }
                }
            });
        }

        // Runs whether or not the wait was open, so the first answer cancels the timeout, and a
        // later timeout or answer only repeats this cleanup.
        awaitingSelectKIQElementFunction = false;
        awaitingSelectKIQElementFunctionHandler.removeCallbacksAndMessages(null);
        // Closes the connection opened by the request runnable; the catch covers a connection that
        // was never made and a disconnect that fails.
        try { selectKIQElementFunctionMqttLib.disconnect(); } catch (Exception e) {}
    }
    //</editor-fold>
}
