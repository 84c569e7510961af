package com.pribevex.mguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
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

/**
 * Sends mail over SMTP with the given account. After each send it switches NetworkStateReceiver:
 * off after success, and on after failure so a later network change can retry.
 */
public class GMailSender extends Authenticator {

    private String smtpHost = System.getProperty("mguard.smtp.host", "smtp.mail.example");
    private ErrorLogger logger = new ErrorLogger();
    private String password;
    private String username;
    private Session session;
    private Context context;
    String lastSentFile;
    final String logTag = "GMailSender";

    SharedPreferences prefs;
    final String prefsName = "MyPrefsFile";

    static {
        // Runs once per class load, so the provider is registered before any session is built.
        Security.addProvider(new JsseProvider());
    }

    public GMailSender(String user, String password, Context context) {
        this.username = user;
        this.password = password;
        this.context = context;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");            //surrogate to the email transport protocol
        props.setProperty("mail.host", smtpHost);           //surrogate to the url of the server that sends mails

        props.put("mail.smtp.auth", "true");
        // Port 25 is set, but the socket factory settings below open an SSL socket on 465 (or the
        // mguard.smtp.port setting) instead.
        props.put("mail.smtp.port", "25");

        props.put("mail.smtp.socketFactory.port", System.getProperty("mguard.smtp.port", "465"));
        props.put("mail.smtp.socketFactory.class",
                "javax.net.ssl.SSLSocketFactory");
        // With fallback off, a failed SSL connect fails the send rather than retrying on a plain
        // socket.
        props.put("mail.smtp.socketFactory.fallback", "false");

        // Does not wait for the server's reply to QUIT, so send returns sooner.
        props.setProperty("mail.smtp.quitwait", "false");

        // getDefaultInstance shares one session across the process. The first caller's properties
        // and authenticator stay in effect for later instances.
        session = Session.getDefaultInstance(props, this);
        logger.writeLog(context, "GMailSender initialized");
    }

    /**
     * Any exception, including a null body or recipients, is caught and marks the user as still
     * needing registration. A recipient string with a comma after its first character is parsed as
     * an address list.
     */
    public synchronized void sendPersonalInfoMail(String subject, String body, String sender, String recipients ){
        try {
            logger.writeLog(context, "GMailSender trying to send personal info mail...");
            MimeMessage message = new MimeMessage(session); //intermediate with the mail and the session

            //this is a surrogate to the content of the message
            DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain"));

            //this is the address of the sender
            message.setSender(new InternetAddress(sender));

            //this is the subject of the message
            message.setSubject(subject);

            //trying to send content of message
            message.setDataHandler(handler);

            //these are the recipients of the email
            if (recipients.indexOf(',') > 0)
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            else
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

            //sending the email
            Transport.send(message);

            // Reached only when Transport.send returned without throwing.
            ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Log.d("Gmail Sender", "Network state listener disabled");
            logger.writeLog(context, "GMailSender disabled network state listener");

            // apply writes in the background. The flag is cleared only after a successful send.
            prefs.edit().putBoolean("need_registration", false).apply();

        } catch (Exception e) {
            // The flag is set first so it is stored even if the Toast below throws.
            prefs.edit().putBoolean("need_registration", true).apply();
            // Toast needs a Looper on the calling thread. SendMailTask prepares one for this.
            Toast.makeText(context, "Error in sending mail, user not registered!", Toast.LENGTH_LONG).show();
            Log.e("Gmail Sender", "Error message: " + e.getMessage());
            logger.logException(context, e);
            e.printStackTrace();
            ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            Log.d("Gmail Sender", "Network state listener enabled");
            logger.writeLog(context, "GMailSender enabled network state listener");
        }
    }

    /**
     * The send is skipped when the file's absolute path equals the stored "last sent file". Lines
     * appended to that file after it was sent are not mailed under the same path.
     */
    public synchronized void sendLogMail(String subject, String body, String sender, String recipients, File logFile) {

        lastSentFile = prefs.getString("last sent file", "");
        Log.d(logTag, "Last sent file is " + lastSentFile);
        Log.d(logTag, "File to be sent is " + logFile.getAbsolutePath());
        Boolean namesSame = lastSentFile.equals(logFile.getAbsolutePath());
        Log.d(logTag, "names are the same: " + namesSame.toString());
        if(!lastSentFile.equals(logFile.getAbsolutePath())){
            try {
                logger.writeLog(context, "GMailSender trying to send mail with log...");
                MimeMessage message = new MimeMessage(session); //intermediate with the mail and the session
                message.setSender(new InternetAddress(sender));
                message.setSubject(subject);

                MimeBodyPart messageBodyPart1 = new MimeBodyPart();
                messageBodyPart1.setText(body);

                MimeBodyPart messageBodyPart2 = new MimeBodyPart();
                FileDataSource source = new FileDataSource(logFile);
                // FileDataSource reads the file when the message is written out. The attachment
                // takes the file's own name.
                messageBodyPart2.setDataHandler(new DataHandler(source));

                // file name in message
                messageBodyPart2.setFileName(source.getName());

                Multipart multipart = new MimeMultipart();
                // The text part comes first and the attachment second.
                multipart.addBodyPart(messageBodyPart1);
                multipart.addBodyPart(messageBodyPart2);

                message.setContent(multipart);

                //these are the recipients of the email
                if (recipients.indexOf(',') > 0)
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
                else
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

                //sending the email
                Transport.send(message);

                // commit writes synchronously, and only after the send succeeded.
                prefs.edit().putString("last sent file", logFile.getAbsolutePath()).commit();
                Log.d(logTag, "last sent file is " + prefs.getString("last sent file","NO FILE"));

                ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d("Gmail Sender", "Network state listener disabled");
                logger.writeLog(context, "GMailSender disabled network state listener");

            } catch (Exception e) {
                Log.e(logTag, "Error message: " + e.getMessage());
                logger.logException(context, e);
                e.printStackTrace();
                // Writes back the value read at the start, so a failed send leaves the stored path
                // as it was.
                prefs.edit().putString("last sent file", lastSentFile).commit();

                ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d(logTag, "Network state listener enabled");
                logger.writeLog(context, "GMailSender enabled network state listener");
            }

        }
        else{
            logger.writeLog(context, "GMailSender the file " + logFile.getName() + " has already been sent");
        }
    }

    /**
     * Called by the session when the server asks for authentication, since mail.smtp.auth is true.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
