package eu.evmenia.videophoneV4;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Utils {

	public enum ConnectionType { LOCAL, REMOTE }

	public enum NetworkType { NONE, WIFI, ETHERNET, MOBILE, OTHER }

	public enum CircleCameraType { HIGH_DEFINITION, LOW_DEFINITION }

	/**
	 * Stores the defaults that the resources give for this device (resource qualifiers may differ per
	 * device) for the settings that are not set yet, so service, logs and backups see them.
	 */
	public static void setDefaultSettingsForDevice(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String[] keys = {"selfRestartPreference", "automaticGainControlPreference", "notificationClickPreference"};
		int[] defaults = {R.bool.selfRestartDefaultValue, R.bool.automaticGainControlDefaultValue, R.bool.notificationClickDefaultValue};
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 0; i < keys.length; i++)
			if (!preferences.contains(keys[i]))
				editor.putBoolean(keys[i], context.getResources().getBoolean(defaults[i]));
		editor.apply();
	}

	/**
	 * The local server may be typed as a SIP address ("sip:user@host:port"); proxy and registrar
	 * are its host, the port is a setting of its own.
	 */
	public static String parseLocalVoipAddress(String address) {
		return address.trim().replaceFirst("(?i)^sips?:", "").replaceFirst("^[^@]*@", "").replaceFirst("^([^:]+):\\d+$", "$1");
	}

	/**
	 * REMOTE when a remote server is set and this device is not in the local server's network:
	 * on mobile data, or when no interface's subnet holds the local server's address.
	 */
	public static ConnectionType getConnectionType(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getString("remote_voipIP", "").length() == 0)
			return ConnectionType.LOCAL;
		if (getNetworkType(context) != NetworkType.MOBILE) {
			try {
				byte[] server = InetAddress.getByName(parseLocalVoipAddress(preferences.getString("voipIP", ""))).getAddress();
				for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
					if (networkInterface.isUp())
						for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
							if (inSubnet(server, interfaceAddress.getAddress().getAddress(), interfaceAddress.getNetworkPrefixLength()))
								return ConnectionType.LOCAL;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ConnectionType.REMOTE;
	}

	private static boolean inSubnet(byte[] address, byte[] network, int prefixLength) {
		if (address.length != network.length)
			return false;
		for (int bit = 0; bit < prefixLength; bit++)
			if (((address[bit / 8] ^ network[bit / 8]) & (0x80 >> (bit % 8))) != 0)
				return false;
		return true;
	}

	public static NetworkType getNetworkType(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
			return NetworkType.NONE;
		switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI: return NetworkType.WIFI;
			case ConnectivityManager.TYPE_ETHERNET: return NetworkType.ETHERNET;
			case ConnectivityManager.TYPE_MOBILE: return NetworkType.MOBILE;
			default: return NetworkType.OTHER;
		}
	}

	public static boolean existsURI(Context context, String uri)
	{
		Cursor cursor = null;
		try
		{
			if (uri.contains("android.resource://eu.evmenia.videophoneV4/raw/"))
			{
				return true;
			} else
			{
				ContentResolver resolver = context.getContentResolver();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				cursor = resolver.query(Uri.parse(uri), filePathColumn,	null, null, null);
				if (cursor != null && cursor.moveToFirst()) 
				{
					String filePath = cursor.getString(0);
					if (new File(filePath).exists())
						return true;
					else
						return false;
				} else
					return false;
			}
		} catch (Exception e) 
		{
			return false;
		} finally
		{
			try
			{
				if (cursor != null)
					cursor.close();
			} catch(Exception e1) 
			{ 
				// DO NOTHING
			}
		}
	}

	/** Runs the command and returns its output without surrounding white space, "" on failure. */
	public static String executeShellCommandStringResult(String command) {
		StringBuilder result = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null; )
				result.append(line).append('\n');
			reader.close();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString().trim();
	}

	/** MAC address of the named interface as "AA:BB:CC:DD:EE:FF", "" when it has none. */
	public static String getMACAddress(String interfaceName) {
		StringBuilder mac = new StringBuilder();
		try {
			NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
			byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
			if (address != null)
				for (byte b : address)
					mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac.toString();
	}

	/**
	 * A request queue whose HTTPS connections use the given socket factory and host name check;
	 * the process-wide defaults stay as they are.
	 */
	public static RequestQueue newRequestQueue(Context context, SSLSocketFactory socketFactory, final HostnameVerifier hostnameVerifier) {
		return Volley.newRequestQueue(context, new HurlStack(null, socketFactory) {
			@Override
			protected HttpURLConnection createConnection(URL url) throws IOException {
				HttpURLConnection connection = super.createConnection(url);
				if (connection instanceof HttpsURLConnection)
					((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
				return connection;
			}
		});
	}

	public static void sendKnxCommand(Context context, String ip, String id, String duration, String username, String password) {
		new AsyncSendKnx().execute(ip, id, duration, username, password);
	}

	/**
	 * Resolves the host of a URL ("scheme://user:password@host:port/path") or of a plain
	 * "host:port/path" and puts its IP address in its place; unchanged when it cannot be resolved.
	 */
	public static String replaceHostnameWithIP(String address) {
		Matcher matcher = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)?([^/@]*@)?([^:/?#@]+)(.*)$").matcher(address);
		try {
			if (matcher.matches())
				return (matcher.group(1) == null ? "" : matcher.group(1)) + (matcher.group(2) == null ? "" : matcher.group(2))
						+ InetAddress.getByName(matcher.group(3)).getHostAddress() + matcher.group(4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/** Tints a drawable with the colour, keeping its shape (alpha). */
	public static ColorFilter generateColorFilter(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * The camera path that a circle intercom reports for the definition. This version knows no
	 * query for it, so there is none: null keeps the configured suffix.
	 */
	public static String getCircleCameraPath(String baseURL, CircleCameraType type) {
		return null;
	}
}
