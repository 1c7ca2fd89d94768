/*
 * Sends the Logger's log file as an e-mail attachment over authenticated SMTP on a background
 * thread. The constructor makes sure the shared VPService.logger exists. doInBackground builds an
 * HTML body from the MAC addresses and device details, attaches the file at Logger.logPath, sends
 * it, and on success deletes the file; Logger.run then recreates it with a fresh preferences
 * header when the next message arrives. onPostExecute gets the boolean result and shows a toast
 * only for sends that are not periodic.
 */
package eu.evmenia.videophoneV4.logging;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.Utils;
import eu.evmenia.videophoneV4.VPService;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class AsyncSendLogEmail extends AsyncTask<Void, Void, Boolean> {
	private Context context = null;
	/**
	 * Chooses the body wording and the subject, and turns off the result toast when true.
	 */
	private boolean isPeriodicEmail = false;
	private String emailAddress = "logging@mail.example";
	private String emailPassword = "EMAIL_PASSWORD";
	private String emailRecipient = "logging@mail.example";

	public AsyncSendLogEmail(Context context, boolean isPeriodicEmail) {
		this.context = context;

		this.isPeriodicEmail = isPeriodicEmail;

		// Creating the logger here keeps the log calls below from failing on null. This class only
		// queues messages; they reach the file only if some thread runs the Logger.
		if (VPService.logger == null) {
			VPService.logger = new Logger(
					PreferenceManager.getDefaultSharedPreferences(context));
		}

		VPService.logger.log("initializing AsyncSendEmail", "EMAIL");
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean result = false;
		Properties props;

		VPService.logger.log(
				"creating e-mail, isPeriodicMail = " + isPeriodicEmail,
				"EMAIL");

		String emailText = "";
		// Both addresses go into the body so the receiver can tell which device sent the log.
		String macEth = Utils.getMACAddress("eth0");
		String macWlan = Utils.getMACAddress("wlan0");

		if (isPeriodicEmail) {
			emailText = "A user send his logs of EvmeniaVideophone4 via automatic logging, see attachment";
		} else {
			emailText = "A user send his logs of EvmeniaVideophone4, see attachment";
		}

		// The line breaks are written as <br> because the body part is sent as text/html.
		emailText = emailText + "<br><br>ethernet MAC: " + macEth
				+ "<br>WiFi MAC: " + macWlan + "<br><br>";

		// insert more info about this device
		try {
			// Device info has its own try block, so a failure here leaves the body partly filled
			// and the e-mail is still sent.
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point screen = new Point();

			screen.x = display.getWidth();
			screen.y = display.getHeight();

			emailText += "DEVICE INFO:<br>";
			// Gives a line such as "Launcher app version: 4.0 rev.12", from versionName and
			// versionCode.
			emailText += "Launcher app version: "
					+ context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName
					+ " rev."
					+ context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode + "<br>";
			emailText += "Manufacturer: " + android.os.Build.MANUFACTURER
					+ "<br>";
			emailText += "Model: " + android.os.Build.MODEL + "<br>";
			emailText += "Brand: " + android.os.Build.BRAND + "<br>";
			emailText += "Android: " + android.os.Build.VERSION.RELEASE
					+ "<br>";
			emailText += "Display: " + screen.x + "x" + screen.y + "<br>";
			emailText += "Device: " + android.os.Build.DEVICE + "<br>";
			emailText += "Board: " + android.os.Build.BOARD + "<br>";
			emailText += "CPU ABI: "
					+ android.os.Build.CPU_ABI;

		} catch (Exception e) {
			Log.d(AsyncSendLogEmail.class.getCanonicalName(),
					"error fetching device info: " + e.getMessage());
			VPService.logger.log(
					"error fetching device info: " + e.getMessage(),
					"EMAIL");
			e.printStackTrace();
		}

		// Set up mail client
		Authenticator authenticator = new javax.mail.Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(emailAddress, emailPassword);
			}
		};

		// These settings go into the JVM-wide system properties. Session.getDefaultInstance builds
		// the shared default session on its first call, and later calls return that same session.
		props = System.getProperties();

		// TODO: move this outside the sourcecode
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", "smtprelaypool.ispgateway.de");
		props.put("mail.smtp.auth", "true");
		// Port 465 together with SSLSocketFactory and fallback set to false means the connection
		// uses TLS from the start and never falls back to plain text.
		props.put("mail.smtp.port", "465");
		props.put("mail.smtp.socketFactory.port", "465");
		props.put("mail.smtp.socketFactory.class",
				"javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.socketFactory.fallback", "false");
		props.put("mail.smtp.ssl.checkserveridentity", "true");

		Session session = Session.getDefaultInstance(props, authenticator);

		try {
			// create the message
			MimeMessage message = new MimeMessage(session);

			// set subject and content
			message.setFrom(new InternetAddress(this.emailAddress));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(
					this.emailRecipient));

			if (isPeriodicEmail) {
				message.setSubject("EVMENIA VIDEOPHONE4 periodic logging");
			} else {
				message.setSubject("EVMENIA VIDEOPHONE4 log");
			}

			// The HTML text is the first part and the log file is the second part.
			Multipart multipart = new MimeMultipart();

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(emailText, "text/html; charset=utf-8");
			multipart.addBodyPart(messageBodyPart);

			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(Logger.logPath);
			messageBodyPart.setDataHandler(new DataHandler(source));
			// The full path is used as the attachment name.
			messageBodyPart.setFileName(Logger.logPath);
			multipart.addBodyPart(messageBodyPart);

			message.setContent(multipart);

			// send message
			Transport.send(message);

			Log.d(AsyncSendLogEmail.class.getCanonicalName(), "log sent");
			VPService.logger.log("log sent", "EMAIL");

			// when sending was successful the log is deleted. so that a user
			// can generate a new log
			if (!VPService.logger.deleteLogFile()) {
				Log.d(AsyncSendLogEmail.class.getCanonicalName(),
						"failed deleting log");
				VPService.logger.log("failed deleting log", "EMAIL");
			}

			// Reached only when Transport.send did not throw.
			result = true;
		} catch (Exception e) {
			Log.d(AsyncSendLogEmail.class.getCanonicalName(),
					"failed sending log: " + e.getMessage());
			VPService.logger.log("error sending log: " + e.getMessage(),
					"EMAIL");
			e.printStackTrace();
		}

		VPService.logger.log("sending log routine result: " + result,
				"EMAIL");

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Periodic sends run without user feedback, so only manual sends show success or failure.
		if (!isPeriodicEmail) { // if this is a one-user-generated email, show
								// toast
			if (result) {
				Toast.makeText(context, R.string.sendLogsSuccess,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.sendLogsError,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
