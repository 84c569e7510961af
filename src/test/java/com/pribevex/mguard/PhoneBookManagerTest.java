/*
 * Checks PhoneBookManager's defaults when no settings file exists, and that the values written by
 * save() are read back by a second manager's initialize(); Robolectric gives each test an empty
 * files directory, so the first test really sees no file.
 */
package com.pribevex.mguard;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookManagerTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingFileGivesEmergencyNumber() {
        PhoneBookManager book = new PhoneBookManager(app);
        book.initialize();
        // With no file, each number falls back to 112 and the city falls back to "unknown city".
        assertEquals("112", book.getPanicButton());
        assertEquals("112", book.getCallTaxi());
        assertEquals("unknown city", book.getCity());
        assertEquals("112", book.findPanicButtonNumber());
    }

    @Test
    public void saveThenInitializeKeepsEveryValue() throws Exception {
        PhoneBookManager book = new PhoneBookManager(app);
        book.initialize();
        book.setPanicButton("+381641112223");
        book.setLetterA("1");
        book.setCallFriend("2");
        book.setCallEmergency("194");
        book.setCallFamily("3");
        book.setCallFirefighters("193");
        book.setCallPolice("192");
        book.setCallTaxi("0119801");
        book.setCallTowService("1987");
        book.setLatitude("44.8125");
        book.setLongitude("20.4612");
        book.setCity("Belgrade");
        book.setCountry("Serbia");
        book.setTaxiServiceName("Beogradski taksi");
        book.setTowServiceName("AMSS");
        book.save();

        PhoneBookManager read = new PhoneBookManager(app);
        read.initialize();
        // getNumbers() compares the numbers as one value, and the six text fields are checked as
        // one joined string.
        assertEquals(book.getNumbers(), read.getNumbers());
        assertEquals("44.8125 20.4612 Belgrade Serbia Beogradski taksi AMSS",
                String.join(" ", read.getLatitude(), read.getLongitude(), read.getCity(), read.getCountry(),
                        read.getTaxiServiceName(), read.getTowServiceName()));
        // findPanicButtonNumber() gives the saved number even on a manager that was never
        // initialized.
        assertEquals("+381641112223", new PhoneBookManager(app).findPanicButtonNumber());
    }
}
