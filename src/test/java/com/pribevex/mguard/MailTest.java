/*
 * Runs registration and log mailing against a GreenMail SMTPS server on loopback. A small local
 * HTTP server, reached through the JVM proxy settings, answers whatever page the connection check
 * requests. The static block sets the mail properties before GMailSender reads them, @Before
 * starts both servers for each test, and @After stops them. Tests fill InfoCollectDialog's fields
 * and press send. They then poll with waitFor for mail, preferences and log lines written on
 * background threads, and check whether NetworkStateReceiver is enabled.
 */
package com.pribevex.mguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.mguard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL server wants the JVM's own provider
public class MailTest {

    static {
        // The mail server on loopback, over SSL as GMailSender sets it up, with GreenMail's own certificate.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
        // Mail goes to the loopback address on GreenMail's SMTPS test port.
        System.setProperty("mguard.smtp.host", "127.0.0.1");
        System.setProperty("mguard.smtp.port", String.valueOf(ServerSetupTest.SMTPS.getPort()));
        // The same password is given to the GreenMail user, so the sender's login is accepted.
        System.setProperty("mguard.smtp.password", "test-account-password");
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so each test gets a new server object.
     */
    final GreenMail mailServer = new GreenMail(ServerSetupTest.SMTPS);
    /**
     * The same preferences file that NetworkStateReceiver reads "need_registration" from.
     */
    final SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
    /**
     * Used to read whether the receiver component is enabled or disabled.
     */
    final ComponentName receiver = new ComponentName(app, NetworkStateReceiver.class);
    ServerSocket checkPage;
    /**
     * Volatile because the page thread reads it while the test thread changes it between
     * broadcasts.
     */
    volatile int checkStatus;

    @Before
    public void startServers() throws Exception {
        // The account must exist before the server accepts the sender's login; its password
        // matches the system property.
        mailServer.setUser("sender@mail.example", "sender@mail.example", System.getProperty("mguard.smtp.password"));
        mailServer.start();
        // The "are we online" page, reached as the JVM's HTTP proxy: answers every request with checkStatus.
        checkPage = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread page = new Thread(() -> {
            while (!checkPage.isClosed()) {
                try (Socket socket = checkPage.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) continue;
                    // Every request gets checkStatus with an empty body, and the connection is
                    // closed after the reply.
                    socket.getOutputStream().write(("HTTP/1.1 " + checkStatus
                            + " Checked\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                } catch (IOException closed) {
                    // the test is over
                }
            }
        });
        // A daemon thread, so a loop still blocked in accept() never keeps the JVM running.
        page.setDaemon(true);
        page.start();
        // Any plain HTTP request made through the JVM's default proxy settings reaches this
        // socket, whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(checkPage.getLocalPort()));
    }

    @After
    public void stopServers() throws IOException {
        mailServer.stop();
        // Closing the socket makes the blocked accept() throw; the exception is caught, and the
        // loop ends on isClosed().
        checkPage.close();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, then checks once more so that a timeout
        // fails the assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    String log() throws Exception {
        // Reads the whole current log file as UTF-8.
        return new String(Files.readAllBytes(new ErrorLogger().getLogFile(app).toPath()), "UTF-8");
    }

    /**
     * Sets all four fields, empty ones included, so nothing from an earlier call remains, then
     * presses send.
     */
    InfoCollectDialog fillIn(InfoCollectDialog dialog, String first, String last, String phone, String email) {
        ((EditText) dialog.findViewById(R.id.first_name)).setText(first);
        ((EditText) dialog.findViewById(R.id.last_name)).setText(last);
        ((EditText) dialog.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        dialog.findViewById(R.id.send).performClick();
        return dialog;
    }

    /**
     * A "necessary" registration first asks LocationReaderActivity for a location with request
     * code 1. After RESULT_OK, each of four wrong inputs shows its own warning and sends nothing.
     * Correct input then writes the personal file, opens the settings, finishes with RESULT_OK and
     * gets two messages to the server. After that need_registration is false and the receiver is
     * disabled.
     */
    @Test
    public void registrationReadsLocationChecksFieldsAndMailsTheData() throws Exception {
        InfoCollectDialog dialog = Robolectric.buildActivity(InfoCollectDialog.class,
                new Intent(app, InfoCollectDialog.class).putExtra("necessary", true)).setup().get();
        fillIn(dialog, "Ana", "Petrović", "+381641234567", "ana@mail.example");
        ShadowActivity.IntentForResult locate = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(LocationReaderActivity.class.getName(), locate.intent.getComponent().getClassName());
        assertEquals(1, locate.requestCode);
        // Delivers the location result, which sets locationKnown in onActivityResult.
        shadowOf(dialog).receiveResult(locate.intent, Activity.RESULT_OK, new Intent());

        // Each row spoils one field: an empty first name, an empty last name, a phone number
        // without the leading + and country code, and an e-mail with no dot in its domain.
        String[][] wrong = {{"", "Petrović", "+381641234567", "ana@mail.example"},
                {"Ana", "", "+381641234567", "ana@mail.example"}, {"Ana", "Petrović", "0641234567", "ana@mail.example"},
                {"Ana", "Petrović", "+381641234567", "ana@mail"}};
        // warnings[i] is the toast expected for wrong[i].
        int[] warnings = {R.string.first_name_warning, R.string.last_name_warning, R.string.phone_number_warning,
                R.string.email_warning};
        for (int i = 0; i < wrong.length; i++) {
            fillIn(dialog, wrong[i][0], wrong[i][1], wrong[i][2], wrong[i][3]);
            assertEquals(app.getString(warnings[i]), ShadowToast.getTextOfLatestToast());
        }
        // After all the warnings the dialog is still open and no mail has reached the server.
        assertFalse(dialog.isFinishing());
        assertEquals(0, mailServer.getReceivedMessages().length);

        fillIn(dialog, "Ana", "Petrović", "+381641234567", "ana@mail.example");
        assertEquals(GuardSettingsActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("mGuardPersonalFile.txt").toPath()), "UTF-8")
                .startsWith("FIRST NAME = Ana\nLAST NAME = Petrović\nPHONE NUMBER = +381641234567\n"));
        // The mail is sent on a background thread, so the test polls instead of checking at once.
        waitFor(() -> mailServer.getReceivedMessages().length == 2);
        assertTrue(GreenMailUtil.getBody(mailServer.getReceivedMessages()[0]).contains("ana@mail.example"));
        // contains() keeps the default from passing the check: the preference must actually be
        // stored as false.
        waitFor(() -> prefs.contains("need_registration") && !prefs.getBoolean("need_registration", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    /**
     * With the mail server down, registration fails, sets need_registration, shows an error toast
     * and enables the receiver. A broadcast while the check page answers 503 sends nothing. One
     * while it answers 200 brings three messages and stores the log file as "last sent file". A
     * further broadcast then sends no log again.
     */
    @Test
    public void failedMailIsRetriedWhenTheNetworkIsBack() throws Exception {
        // Stopping the server first makes the registration mail fail.
        mailServer.stop();
        // Built without the "necessary" extra, so checkLocation is false.
        InfoCollectDialog dialog = Robolectric.buildActivity(InfoCollectDialog.class).setup().get();
        fillIn(dialog, "Ana", "Petrović", "+381641234567", "ana@mail.example");
        waitFor(() -> prefs.getBoolean("need_registration", false));
        assertTrue(ShadowToast.showedToast("Error in sending mail, user not registered!"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));

        mailServer.start();
        // A restarted GreenMail needs the account set again.
        mailServer.setUser("sender@mail.example", "sender@mail.example", System.getProperty("mguard.smtp.password"));
        checkStatus = 503;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast is queued on the main looper; idle() delivers it to NetworkStateReceiver,
        // whose check then runs on its own thread.
        shadowOf(Looper.getMainLooper()).idle();
        // A failed check only leaves a log line, so the test waits for that line.
        waitFor(() -> log().contains("Connection not made"));
        assertEquals(0, mailServer.getReceivedMessages().length);

        checkStatus = 200;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> mailServer.getReceivedMessages().length == 3);
        waitFor(() -> !prefs.getBoolean("need_registration", true) && prefs.contains("last sent file"));
        // "last sent file" holds the absolute path of the day's log file.
        assertEquals(new ErrorLogger().getLogFile(app).getAbsolutePath(), prefs.getString("last sent file", ""));

        // A further broadcast on the same day finds the log already sent, logs that and mails
        // nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> log().contains("has already been sent"));
        assertEquals(3, mailServer.getReceivedMessages().length);
    }

    /**
     * The log file is named after the device and the date and sits in the files directory. Each
     * entry is a time with milliseconds, two spaces, then the text.
     */
    @Test
    public void logEntriesLandInTheDaysFile() throws Exception {
        ErrorLogger logger = new ErrorLogger();
        logger.writeLog(app, "first entry");
        logger.writeLog(app, "second entry");
        File file = logger.getLogFile(app);
        // Under Robolectric the device name reads "Robolectric v." plus the SDK level, and the
        // date part uses the yyMMdd pattern.
        assertEquals("Robolectric v." + Build.VERSION.SDK_INT + " " + new SimpleDateFormat("yyMMdd").format(new Date())
                + ".txt", file.getName());
        assertEquals(app.getFilesDir(), file.getParentFile());
        // (?s) lets .* cross the earlier lines, and the two entries must be the last ones, each
        // after a newline, with nothing after the second.
        assertTrue(log().matches("(?s).*\n\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  first entry\n\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  second entry"));
    }
}
