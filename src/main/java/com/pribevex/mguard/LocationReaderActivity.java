/*
 * Gets the device position from the Google Play Services fused location API, turns it into a city
 * and country with the Geocoder, looks up service numbers in bundled spreadsheet resources and
 * returns the coordinates to the caller as an activity result. Control runs from onCreate through
 * checkPlayServices and connect to onConnected, which requests updates; each onLocationChanged
 * fills the coordinate fields and calls handleLocation, which geocodes and calls dispatchNumbers,
 * which loads numbers and saves them into the shared personal data record. Each path that finishes
 * sets a result with "current latitude" and "current longitude" extras, may send one SMS alert,
 * and then finishes.
 */
package com.pribevex.mguard;

import spreadsheet.Cell;
import spreadsheet.Table;
import spreadsheet.TableParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mguard.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the connection callbacks and the location listener itself, so buildApiClient and
 * requestLocationUpdates register this instance directly and all results arrive on the overridden
 * methods below.
 */
public class LocationReaderActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * This class finds the current location of a device and delivers the latitude,
	 * longitude, city name, country name and emergency service numbers
	 * for the current location
	 */
	
	private LocationManager locationManager;
	private String gpsProvider;
	private String networkProvider;
	/**
	 * Static, so these four values are shared by every instance of the activity; onCreate resets
	 * them so a new launch starts without the previous run's speed or fix.
	 */
	static Location lastLocation;
	static Float lastSpeed;
	/**
	 * Update interval in milliseconds chosen by onLocationChanged from the measured speed; it
	 * starts at 1000 to match the first request made in onConnected.
	 */
	static long locationInterval;
	/**
	 * Time in milliseconds of the latest fix; the gap to the previous value is the divisor when
	 * speed is computed.
	 */
	static long lastFixTime;
	protected String policeNumber;
	protected String emergencyNumber;
	protected String firefightersNumber;
	protected String taxiNumber;
	protected String towServiceNumber;
	protected String city;
	protected String country;
	protected double longitude;
	protected double latitude;
	protected String taxiName;
	protected String towServiceName;
	/**
	 * Read from the launching intent; when onlyGps is set and communicate is not,
	 * finishAfterResult becomes true, which makes each exit path send the SMS alert before
	 * finishing.
	 */
	boolean onlyGps; 
	boolean communicate;
	/**
	 * When set, updates are removed after the first fix; otherwise the activity keeps listening
	 * and adapts the interval to speed.
	 */
	boolean oneTime;
	boolean finishAfterResult;
	/**
	 * Both hold the text "undefined" until the first fix; handleLocation and sendSmsAlert compare
	 * against that sentinel to tell whether a live fix exists.
	 */
	String latitudeText;
	String longitudeText;
	private String smsText;
	/**
	 * Shared record obtained from the application object; it is initialised in onCreate and
	 * receives coordinates, service numbers, city and country.
	 */
	PhoneBookManager personalData;
	GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	ErrorLogger logger = new ErrorLogger();
	/**
	 * Guards sendSmsAlert so at most one message goes out per activity instance, even though many
	 * exit paths call it.
	 */
	boolean smsSent;
	/**
	 * Compared with "panic call" to choose both the wording of the SMS and its recipient.
	 */
	String callType;
	String numberToCall;
	private final String tag = "LocationReaderActivity";
	
	
	 /**
	  * Reads three raw spreadsheet resources in turn, each parsed as a Table whose column 0 holds
	  * the place key, and returns seven lists in the fixed order police, ambulance, fire, taxi
	  * names, taxi numbers, tow names, tow numbers, which dispatchNumbers reads by index. A
	  * failure inside one file is logged and the lists keep whatever was gathered; lists with no
	  * matching rows come back empty.
	  */
	 private Object[] loadEmergencyNumbers(String city, String country) throws IOException {
		 
		    /**
		     * private Object[] loadEmergencyNumbers (String city, String country) - loads emergency numbers for a certain country
		     * from both local and global databases.
		     * @param city String: name of city from Location Reader Activity
		     * @param country String: name of country from Location Reader Activity
		     * @return object array containing lists of police, ambulance, fire, taxi and tow service numbers
		     * @throws IOException by looking for local and global databases
		     */
		 
		 	String cellText;
			Cell cell;
			List<String> policeNumbers = new ArrayList<String>();
			List<String> ambulanceNumbers = new ArrayList<String>();
			List<String> fireNumbers = new ArrayList<String>();
			List<String> taxiNames = new ArrayList<String>();
			List<String> taxiNumbers = new ArrayList<String>();
			List<String> towNames = new ArrayList<String>();
			List<String> towNumbers = new ArrayList<String>();
			
			InputStream input;
						
			// local file for Serbia here
			
			input = getResources().openRawResource(getResources().getIdentifier("serbia_taxi_service_base_simple","raw",getPackageName()));
			// An available() count above zero is the test that the resource has content; an empty
			// resource is skipped without parsing.
			if (input.available()>0) {
				Log.v(tag,"found serbian taxi phonebook file");
				logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity found serbian taxi phonebook file");		
				try {
							Table table = TableParser.parse(input).getTable(0);
							for(int i=0; i<table.getRowCount(); i++){
								cell = table.getCell(0, i);
								// Taxi rows match when column 0 contains the city anywhere as a
								// substring; every matching row appends one name and one number,
								// so the two lists always grow together.
								if (cell.getText().contains(city)) {
									Log.v(tag,"Found taxi numbers for "+cell.getText());
									logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Found taxi numbers for "+cell.getText());
									cellText = table.getCell(1, i).getText();
									taxiNames.add(cellText);
									cellText = table.getCell(2, i).getText();
									// Only the first comma-separated piece of column 2 is kept,
									// and it is not cut to digits; for "0211, 0212" the stored
									// number is "0211".
									List<String> cellNumbers = Arrays.asList(cellText.split(","));
									cellText = cellNumbers.get(0);
									taxiNumbers.add(cellText);
									Log.v(tag,"Found taxi name "+taxiNames.get(taxiNames.size()-1)+", Found taxi number "+cellText);
								}
							}
							input.close();
				} catch (Exception e) {
							e.printStackTrace();
							logger.logException(LocationReaderActivity.this,e);
				}
			}
			 
			// global file here 
			
			input = getResources().openRawResource(getResources().getIdentifier("global_emergency_calls_base","raw",getPackageName()));
			if (input.available()>0) {
				Log.v(tag,"found global phonebook file");
				logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity found global phonebook file");
				
				try {
					Table table = TableParser.parse(input).getTable(0);
					for(int i=0; i<table.getRowCount(); i++){
						cell = table.getCell(0, i);
						// Global rows match when column 0 ends with the country name. Each match
						// replaces the three lists with the comma-split pieces of columns 1 to 3,
						// each cut to its digits, so a later matching row wins over an earlier one.
						if (cell.getText().endsWith(country)) {
							Log.v("Found numbers for", "" + cell.getText());
							logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity found numbers for "+cell.getText());
							cellText = table.getCell(1,i).getText();
							policeNumbers = Arrays.asList(cellText.split(","));
							for (int j=0;j<policeNumbers.size();j++) {
								// Arrays.asList gives a fixed-size list backed by the split array,
								// so set works here while add would not; each entry loses every
								// non-digit, so "192, 112" becomes "192" and "112".
								policeNumbers.set(j, policeNumbers.get(j).replaceAll("[^0-9]", ""));
								Log.v("Found police phone",""+policeNumbers.get(j));
							}
							cellText = table.getCell(2,i).getText();
							ambulanceNumbers = Arrays.asList(cellText.split(","));
							for (int j=0;j<ambulanceNumbers.size();j++) {
								ambulanceNumbers.set(j, ambulanceNumbers.get(j).replaceAll("[^0-9]", ""));
								Log.v("Found ambulance phone",""+ambulanceNumbers.get(j));
							}
							cellText = table.getCell(3,i).getText();
							fireNumbers = Arrays.asList(cellText.split(","));
							for (int j=0;j<fireNumbers.size();j++) {
								fireNumbers.set(j, fireNumbers.get(j).replaceAll("[^0-9]", ""));
								Log.v("Firefighters phone",""+fireNumbers.get(j));
							}
						}
					}
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
					logger.logException(LocationReaderActivity.this,e);
				}
			}
			
			
			// towing service numbers here
			
			input = getResources().openRawResource(getResources().getIdentifier("tow_service_base_simple","raw",getPackageName()));
			if (input.available()>0) {
				Log.v(tag,"found tow service file");
				logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity found tow service file");
				try {
					Table table = TableParser.parse(input).getTable(0);
					for(int i=0; i<table.getRowCount(); i++){
						cell = table.getCell(0, i);
						// Tow rows match on the country suffix like the global table, but every
						// match appends instead of replacing, so all matching services are kept in
						// file order and dispatchNumbers uses the first.
						if (cell.getText().endsWith(country)) {
							Log.v("Tow service numbers for", "" + cell.getText());
							logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity found tow service numbers for "+cell.getText());
							cellText = table.getCell(1, i).getText();
							towNames.add(cellText);
							cellText = table.getCell(2, i).getText();
							List<String> cellNumbers = Arrays.asList(cellText.split(","));
							cellText = cellNumbers.get(0);
							towNumbers.add(cellText);
							Log.v("Found tow service name "+towNames.get(towNames.size()-1),"Found tow service number "+cellText);
							// first number only
						}
					}
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
					logger.logException(LocationReaderActivity.this,e);
				}
			}
			
			// The lists travel untyped in an Object array; callers cast each element back to
			// List<String>.
			return(new Object[] {policeNumbers, ambulanceNumbers, fireNumbers, taxiNames, taxiNumbers, towNames, towNumbers});
				
	}
	 
	 /**
	  * Returns the user's name padded with one space on each side so it can be appended directly
	  * to the SMS text; if the file cannot be opened or read, the IOException is logged and only
	  * the spaces come back.
	  */
	 static String readUserName(Context context) {
		 
		 	/** static String readUserName(Context context) - reads user's name from saved file
			 * @param context Context: whose files hold the personal file
			 * @return String " firstName lastName "
			 */
		 
		 	ErrorLogger logger = new ErrorLogger();
		 	FileInputStream fIn;
			BufferedReader reader;
			String[] fileLine = {"",""};
			String firstName = "",lastName = "";
			
			try {
				logger.writeLog(context,"LocationReaderActivity looking for name and last name...");
				// The file is read from the app's private storage and holds lines of the form "KEY
				// = value".
				fIn = context.openFileInput("mGuardPersonalFile.txt");
				reader = new BufferedReader(new InputStreamReader(fIn));
				String read;
				read = reader.readLine();
				// Reading stops as soon as both names are non-empty or the file ends, so later
				// lines are never read once both keys have been seen.
				while ((firstName.equals("") || lastName.equals("")) && read != null) {
					fileLine = read.split(" = ");
					Log.v("Reading value for "+fileLine[0],"The value is "+fileLine[1]);
					if (fileLine[0].equals("FIRST NAME")) {
						firstName = fileLine[1];
						// clean up String for transmission
						
						firstName = firstName.replace("č","c");
						firstName = firstName.replace("š","s");
						firstName = firstName.replace("ć","c");
						firstName = firstName.replace("ž","z");
						firstName = firstName.replace("đ","dj");
						firstName = firstName.replace("Č","C");
						firstName = firstName.replace("Š","S");
						firstName = firstName.replace("Ć","C");
						firstName = firstName.replace("Ž","Z");
						firstName = firstName.replace("Đ","Dj");
						Log.v("User's first name found","returning "+firstName);
						logger.writeLog(context,"LocationReaderActivity users's first name found as "+firstName);
					}
					if (fileLine[0].equals("LAST NAME")) {
						lastName = fileLine[1];
						
						Log.v("User's last name found","returning "+lastName);
						
						// Same mapping as for the first name, applied after the value has been
						// logged in its original form.
						lastName = lastName.replace("č","c");
						lastName = lastName.replace("š","s");
						lastName = lastName.replace("ć","c");
						lastName = lastName.replace("ž","z");
						lastName = lastName.replace("đ","dj");
						lastName = lastName.replace("Č","C");
						lastName = lastName.replace("Š","S");
						lastName = lastName.replace("Ć","C");
						lastName = lastName.replace("Ž","Z");
						lastName = lastName.replace("Đ","Dj");
						logger.writeLog(context,"LocationReaderActivity users's last name found as "+lastName);
					}
				read = reader.readLine();
				}
				reader.close();
			}
			catch (IOException fileIO) {
				fileIO.printStackTrace();
				logger.logException(context, fileIO);
				}
			
			return " "+firstName+" "+lastName+" ";
			
	 }
	 
	 /**
	  * Runs on every fix: it stores the coordinates in personal data, asks the Geocoder up to five
	  * times for one address, then either cancels when none is found or records city and country
	  * and calls dispatchNumbers. Each branch sets a result and finishes.
	  */
	 private void handleLocation() {
		 
		 List<Address> addresses = new ArrayList<Address>();
		 Address loc;
		 Geocoder coder;
		 // Locale.US makes the Geocoder return place names in US English, and those names are then
		 // matched as text against column 0 of the bundled tables.
		 coder = new Geocoder(this,Locale.US);
		 int i = 0;
	 
		 // With onlyGps set, the coordinates are returned as RESULT_OK without any geocoding step.
		 if (onlyGps) {
				// return what it has and quit activity
			
			 	logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Received location, returning since 'onlyGPS' is set to true");
				Intent output = new Intent();
				output.putExtra("current latitude",latitudeText);
				output.putExtra("current longitude",longitudeText);
				setResult(Activity.RESULT_OK,output);
				Log.d(tag,"returning from activity since 'only GPS' is set to true / received lat and long");
				if (finishAfterResult) sendSmsAlert();
				finish();
			}
			
			// Geocoding only runs when the fields hold a real fix rather than the "undefined"
			// sentinel.
			if (!latitudeText.equals("undefined") && !longitudeText.equals("undefined")) {
				// check for address here
				
				Log.v("LocationReaderActivity","Location obtained, latitude: "+latitudeText+" longitude: "+longitudeText);
				logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity latitude: "+latitudeText+" longitude: "+longitudeText);

				// set GPS data in personal data record
				
				personalData.setLatitude(latitudeText);
				personalData.setLongitude(longitudeText);
				
		
				try {
					// getFromLocation can return an empty list without throwing, so the loop
					// retries until it gets one address or has made five calls; an IOException
					// ends the loop at once and takes the cancel path.
					while ((addresses.size()==0) && (i<5)) {
						addresses = coder.getFromLocation(latitude, longitude, 1);
						i++;
						Log.d(tag,"Trying to get address, attempt "+Integer.toString(i));
						logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Trying to get address, attempt "+Integer.toString(i));
					}
				} catch (IOException e) {
					 e.printStackTrace();
					 logger.logException(LocationReaderActivity.this,e);
					 Intent output = new Intent();
					 output.putExtra("current latitude",latitudeText);
					 output.putExtra("current longitude",longitudeText);
					 setResult(Activity.RESULT_CANCELED,output);
					 Log.d(tag,"returning from activity / no address");
					 if (finishAfterResult) sendSmsAlert();
					 finish();
				}
				
				// No address after the retries: the raw coordinates are still reported, with
				// RESULT_CANCELED, and when communicate is set the user is shown them and asked to
				// turn on connectivity.
				if (addresses.size()==0)
				{
						Log.e(tag,"getting address failed / returning");
						logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity getting address failed, returning");
						if (communicate) {
							Toast.makeText(
										LocationReaderActivity.this,
										getResources().getString(R.string.no_latitude)+latitudeText+getResources().getString(R.string.no_longitude)+longitudeText,
										Toast.LENGTH_LONG).show();
							Toast.makeText(
										LocationReaderActivity.this,
										getResources().getString(R.string.no_latitude)+latitudeText+getResources().getString(R.string.no_longitude)+longitudeText,
										Toast.LENGTH_SHORT).show();
							Toast.makeText(
										LocationReaderActivity.this,
										getResources().getString(R.string.turn_on_connectivity),
										Toast.LENGTH_LONG).show();
						}
						Intent output = new Intent();
						output.putExtra("current latitude",latitudeText);
						output.putExtra("current longitude",longitudeText);
						setResult(Activity.RESULT_CANCELED,output);
						if (finishAfterResult) sendSmsAlert();
						finish();
					}
					else {
						// Only one address is requested, and its locality and country name become
						// the keys for the table lookups.
						loc = addresses.get(0);
						// process name of locality
						city = loc.getLocality();
						country = loc.getCountryName();
						Log.v(tag,"City is "+city+", Country is "+country);
						logger.writeLog(LocationReaderActivity.this,"City is "+city+", country is "+country);
						if (communicate) Toast.makeText(
								LocationReaderActivity.this,
								getResources().getString(R.string.you_are_in)+city+", "+country,
								Toast.LENGTH_SHORT).show();
					dispatchNumbers();
					}
				}
			
			// RESULT_OK here reports that a fix was obtained, whether or not numbers were found.
			Intent output = new Intent();
			output.putExtra("current latitude",latitudeText);
			output.putExtra("current longitude",longitudeText);
			setResult(Activity.RESULT_OK,output);
			Log.d(tag,"returning from activity / got city name");
			if (finishAfterResult) sendSmsAlert();
			finish();
		
	 }
	 
	 /**
	  * Copies the first entry of each non-empty list into its field and into personal data, then
	  * saves the record. A NullPointerException or IOException while loading shows a toast and is
	  * logged, and the result is still RESULT_OK with the current coordinates.
	  */
	 private void dispatchNumbers() {
		 
		 try {
			 Object[] numberList = loadEmergencyNumbers(city, country);
			 	 
			 // numberList indices follow the order built in loadEmergencyNumbers: 0 police, 1
			 // ambulance, 2 fire, 3 and 4 taxi names and numbers, 5 and 6 tow names and numbers.
			 if (!((List<String>) numberList[0]).isEmpty()) {
				//found non-empty list of numbers, take first one
				 logger.writeLog(LocationReaderActivity.this,"LocationReaderActivityfound non-empty list of numbers");
				    
				 policeNumber = ((List<String>) numberList[0]).get(0);
				 Log.v("m Police Number is", ""+policeNumber);
				 personalData.setCallPolice(policeNumber);
				}
				if (!((List<String>) numberList[1]).isEmpty()) {
					//found non-empty list of numbers, take first one
					
					emergencyNumber = ((List<String>) numberList[1]).get(0);
					Log.v("m Emergency Number is", ""+emergencyNumber);
					personalData.setCallEmergency(emergencyNumber);
				
				}
				if (!((List<String>) numberList[2]).isEmpty()) {
				// found non-empty list of numbers, take first one
		
					firefightersNumber = ((List<String>) numberList[2]).get(0);
					Log.v("mFirefighters Number is", ""+firefightersNumber);
					personalData.setCallFirefighters(firefightersNumber);
				}
				
				if (!((List<String>) numberList[3]).isEmpty()) {
				// found non-empty list of numbers, take first one
					
					taxiName = ((List<String>) numberList[3]).get(0);
					Log.v("m Taxi Name is", ""+taxiName);
					personalData.setTaxiServiceName(taxiName);
					// The number list is read at the same index as the name, relying on
					// loadEmergencyNumbers adding taxi names and numbers in pairs; the tow lists
					// below rely on the same pairing.
					taxiNumber = ((List<String>) numberList[4]).get(0);
					Log.v("m Taxi Number is", ""+taxiNumber);
					personalData.setCallTaxi(taxiNumber);
					// first number only
										
				}
				
				if (!((List<String>) numberList[5]).isEmpty()) {
				// found non-empty list of numbers, take first one
					
					towServiceName = ((List<String>) numberList[5]).get(0);
					Log.v("m Tow Service Name is", ""+towServiceName);
					personalData.setTowServiceName(towServiceName);
					towServiceNumber = ((List<String>) numberList[6]).get(0);
					Log.v("m Tow Service Number is", ""+towServiceNumber);
					personalData.setCallTowService(towServiceNumber);
					// first number only
							
				}
				
				
				
			 	// writing city and country into personal file
				// ---------------------------------------------
				personalData.setCity(city);
				personalData.setCountry(country);
				// Persists every value set on the record in this run, the coordinates from
				// handleLocation included, and runs even when no list matched.
				personalData.save(); // save data
			 
		 }
		 
		 catch (NullPointerException | IOException e) {
			 	Toast.makeText(this, getResources().getString(R.string.error_numbers)+e.getMessage(),Toast.LENGTH_LONG).show();
			 	e.printStackTrace();
			 	logger.logException(LocationReaderActivity.this, e);
		 }
		 
		 Intent output = new Intent();
		 Log.d(tag,"returning from activity");
		 output.putExtra("current latitude",latitudeText);
		 output.putExtra("current longitude",longitudeText);
		 setResult(Activity.RESULT_OK,output);
		 if (finishAfterResult) sendSmsAlert();
		 finish();
	 }
	
	 /**
	  * synchronized makes the smsSent check and set one step, so two threads calling at once
	  * cannot both pass the guard.
	  */
	 synchronized void sendSmsAlert() {
		 // sends SMS alert about your location, only once per activity
		
		 if (!smsSent) {
			 smsSent = true;
			 
			 // With a live fix the text uses the numeric latitude and longitude fields; the
			 // coordinates appear twice, once plain and once after the on_the_map text.
			 if (!latitudeText.equals("undefined") && !longitudeText.equals("undefined")) {
				 
				 	if (callType.equals("panic call")) {
				 		smsText = getResources().getString(R.string.sms_alarm)+" "+latitude+", "+longitude+getResources().getString(R.string.on_the_map)+
					 		latitude+","+longitude+getResources().getString(R.string.calling_you)+readUserName(this);
					} else {
						smsText = getResources().getString(R.string.sms_no_alarm)+" "+latitude+", "+longitude+getResources().getString(R.string.on_the_map)+
						latitude+","+longitude+getResources().getString(R.string.calling_you)+readUserName(this);
					}
					 
			 } else {
				 // no current fix: the coordinates stored in personal data are used
				 
				 if (callType.equals("panic call")) {
					 // Without a live fix the coordinates come from the personal data record,
					 // which initialize loaded from the personal file unless this run already set
					 // them.
					 smsText = getResources().getString(R.string.sms_alarm)+personalData.getLatitude()+
						 ", "+personalData.getLongitude()+getResources().getString(R.string.on_the_map)+
						 personalData.getLatitude()+","+personalData.getLongitude()+getResources().getString(R.string.calling_you)+readUserName(this);
				 } else {
					 smsText = getResources().getString(R.string.sms_no_alarm)+" "+personalData.getLatitude()+", "+personalData.getLongitude()+getResources().getString(R.string.on_the_map)+
					 personalData.getLatitude()+","+personalData.getLongitude()+getResources().getString(R.string.calling_you)+readUserName(this);
				 }
				 
			}
			 
		 // Logging sits inside the smsSent guard, so only the first call reaches it.
		 Log.d(tag,"SMS message length "+Integer.toString(smsText.length()));
		 logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity panic button number found, created SMS with text "+smsText+" and length "+Integer.toString(smsText.length()));
		 Log.d(tag,"SMS message is "+smsText);
		 
		 	try {
		 		 
		 		SmsManager smsManager = SmsManager.getDefault();
		 		// The panic recipient comes from personal data, the other recipient from the
		 		// "number to call" extra; any exception while sending is caught, logged and shown
		 		// as a toast.
		 		if (callType.equals("panic call")) {
		 		// panic call goes to priority mGuard number
		 			smsManager.sendTextMessage(personalData.getPanicButton(), null, smsText, null, null);
		 		} else {
		 		// other calls go to number being called
		 			smsManager.sendTextMessage(numberToCall, null, smsText, null, null);
		 		}
		 	
		 		
		 	} catch (Exception e) {
		 		logger.logException(LocationReaderActivity.this, e);
		 		Toast.makeText(this, getResources().getString(R.string.sms_problem)+e.getMessage(),Toast.LENGTH_LONG).show();
		 		e.printStackTrace();
		 }
		 	Toast toast;
			
		 	// Three long toasts are queued, each showing the stored coordinates followed by a
		 	// different resource message.
		 	toast = Toast.makeText(this,"GPS: "+personalData.getLatitude()+", "+personalData.getLongitude()+getResources().getString(R.string.sms_info_10),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			
			toast = Toast.makeText(this,"GPS: "+personalData.getLatitude()+", "+personalData.getLongitude()+getResources().getString(R.string.sms_info_6),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			
			toast = Toast.makeText(this,"GPS: "+personalData.getLatitude()+", "+personalData.getLongitude()+getResources().getString(R.string.sms_info_2),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			
		 }
		 
				
	 }
	 
	/**
	 * Maps the availability status to a translated message; on success the client is built and
	 * connected so the flow continues in onConnected or onConnectionFailed, otherwise the activity
	 * cancels with the coordinates still "undefined".
	 */
	public void checkPlayServices() {
			
			/**
			 * void checkPlayServices() - check the result from checking Google Play Services
			 * @param no parameters
			 * @return void
			 */
			
			String statusReport;
			
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			
			//translations for Google Play Services messages
			
			if (status==ConnectionResult.SUCCESS) statusReport = getResources().getString(R.string.google_success);
				else if (status==ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) statusReport = getResources().getString(R.string.google_update);
				else if (status==ConnectionResult.SERVICE_MISSING) statusReport = getResources().getString(R.string.google_missing);
				else if (status==ConnectionResult.SERVICE_DISABLED) statusReport = getResources().getString(R.string.google_disabled);
				else if (status==ConnectionResult.SERVICE_INVALID) statusReport = getResources().getString(R.string.google_invalid);
				else statusReport = getResources().getString(R.string.google_unknown);
				
			Log.v(tag,"Google Play status is "+statusReport);
			logger.writeLog(LocationReaderActivity.this,"Google Play Services status "+statusReport);
			
			// continuing if there's no problem
			
			if (status==ConnectionResult.SUCCESS) {
				
				buildApiClient();
				apiClient.connect();
			
			} else {
					if (communicate) Toast.makeText(
							LocationReaderActivity.this,
								getResources().getString(R.string.google_status)+statusReport+getResources().getString(R.string.google_correct),
								Toast.LENGTH_LONG).show();
					Intent output = new Intent();
					output.putExtra("current latitude",latitudeText);
					output.putExtra("current longitude",longitudeText);
					setResult(Activity.RESULT_CANCELED,output);
					Log.d(tag,"returning from activity - no connection");
					if (finishAfterResult) sendSmsAlert();
					finish();
			}
			
	}
	
		
	/**
	 * The client must exist before checkPlayServices calls connect; registering this instance for
	 * both callback kinds routes connection results back to this activity.
	 */
	protected synchronized void buildApiClient() {

		/** 
		 * protected synchronized void buildApiClient() builds Api Client for the Google Play Services location API.
		 * @param no parameters
		 * @return void
		 */

		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
			
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
		Log.v(tag,"Location services connection made");
		logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Connection made!");
		// check GPS providers
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsProvider = LocationManager.GPS_PROVIDER;
	    networkProvider = LocationManager.NETWORK_PROVIDER;
		// Both the GPS and the network provider must be enabled; if either is off the activity
		// cancels instead of requesting updates.
		if ((!locationManager.isProviderEnabled(gpsProvider)) || (!locationManager.isProviderEnabled(networkProvider))) {
			Toast.makeText(LocationReaderActivity.this,
					getResources().getString(R.string.location_unable),
					Toast.LENGTH_LONG).show();
			Toast.makeText(LocationReaderActivity.this,
					getResources().getString(R.string.location_unable),
					Toast.LENGTH_LONG).show();
			Intent output = new Intent();
			output.putExtra("current latitude",latitudeText);
			output.putExtra("current longitude",longitudeText);
			setResult(Activity.RESULT_CANCELED,output);
			logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Location service unavailable, returning");
			Log.d(tag,"returning from activity - no location service");
			if (finishAfterResult) sendSmsAlert();
			finish();
		} else {
			// The first request asks for a fix every 1000 ms and accepts them as often as every
			// 500 ms; in tracking mode onLocationChanged later replaces it.
			locationRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
					.setInterval(1000)
					//initial check is now every 0.5 seconds
					.setFastestInterval(500);
			 LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
			 
			 
			 // A single-thread scheduler runs one TimeoutTask, built with this activity, 60000 ms
			 // later, whether or not a fix has arrived by then.
			 ScheduledExecutorService service = Executors.newScheduledThreadPool( 1 );
			  service.schedule( new TimeoutTask( this ), 60000, TimeUnit.MILLISECONDS );
			  service.shutdown(); // the scheduled timeout still runs, then the thread ends
			
			}
		}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Log.e(tag,"Connection failed, returning");
		logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Connection failed, returning");
		Intent output = new Intent();
		output.putExtra("current latitude",latitudeText);
		output.putExtra("current longitude",longitudeText);
		setResult(Activity.RESULT_CANCELED,output);
		if (finishAfterResult) sendSmsAlert();
		finish();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity Connection suspended, returning");
		Intent output = new Intent();
		output.putExtra("current latitude",latitudeText);
		output.putExtra("current longitude",longitudeText);
		setResult(Activity.RESULT_CANCELED,output);
		Log.d(tag,"returning from activity - connection suspended");
		if (finishAfterResult) sendSmsAlert();
		finish();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		smsSent = false;
		lastSpeed = 0f;
		locationInterval = 1000;
		lastFixTime = System.currentTimeMillis();
		lastLocation = null;
		
		logger.writeLog(this, "LocationReaderActivity onCreate");
		
		// get instructions from the calling intent
		
		final Bundle extras = getIntent().getExtras();
		
		onlyGps = extras.getBoolean("only GPS");
		communicate = extras.getBoolean("communicate");
		oneTime = extras.getBoolean("one time",false);
		callType = extras.getString("call type","");
		numberToCall = extras.getString("number to call","");
		// This is the only assignment of finishAfterResult, so it stays false unless the caller
		// wants silent GPS-only mode.
		if (onlyGps && !communicate) finishAfterResult = true;
		Log.v(tag,"only GPS is "+Boolean.toString(onlyGps));
		
		// reading personal data
		
		personalData = ((MGuardApplication) this.getApplicationContext()).getPersonalData();
		// Personal data is loaded before checkPlayServices so the stored coordinates and panic
		// number are ready if an early exit sends the SMS.
		personalData.initialize(); //load from personal file
		
		// clearing current GPS long/lat
		
		latitudeText = "undefined";
		longitudeText = "undefined";
		
		// checking device has Google Play
		
		checkPlayServices();
		
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		Log.d(tag,"onDestroy");
		logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity onDestroy");
	
	}

	@Override
	public void onLocationChanged(Location location) {
		// new location received
		
		
		long previousFixTime = lastFixTime;
		// The previous value is kept first; for the first fix it is the time set in onCreate.
		lastFixTime = System.currentTimeMillis();
		
		// for location tracking
		
		Log.e(tag,"Location changed!");
		latitude =  location.getLatitude();
		longitude = location.getLongitude();
		latitudeText = String.valueOf(latitude);
		longitudeText = String.valueOf(longitude);
		
		// do something with latitude and longitude received
		
		handleLocation();
		
		// In one-time mode updates are removed after the first fix, so no further callbacks
		// arrive.
		if (oneTime) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);	
		}
		else {
			// for tracking mode, changing interval when speed changes
			
			if (lastLocation == null) {
				
				Log.d(tag,"current location null, first time");
				lastLocation = location;
				
			} else {
			
				// The distance is measured between these two consecutive fixes.
				Location previousLocation = lastLocation;
				lastLocation = location;
				
				float distance = lastLocation.distanceTo(previousLocation); // distance on straight line
				float previousSpeed = lastSpeed; // old speed
				// The elapsed time is taken in fractional seconds, so fixes under a second apart
				// still give a finite speed.
				lastSpeed = distance/((lastFixTime-previousFixTime)/1000f); // calculated new speed
				
				Log.d(tag,"distance "+distance+", time difference "+(lastFixTime-previousFixTime)/1000f+" and speed is "+lastSpeed);
				
				// The request is re-planned when speed changes by more than a factor of three
				// either way. Example: previous 0.5 m/s, then 30 m in 10 s gives 3 m/s, ratio
				// 0.167 below 0.33, so the interval becomes 300000 ms with fastest 150000 ms.
				// After onCreate lastSpeed is 0, so a moving second fix always re-plans; if both
				// speeds are 0, 0/0 is NaN, both tests are false and the current request stays.
				if (((previousSpeed/lastSpeed) > 3) || ((previousSpeed/lastSpeed) < 0.33)) {
					
				// speed changed considerably in either direction
					
					if (lastSpeed < 1.5) locationInterval = 60*60*1000; // if less than 5.4 km/h / 3-4 mph
						else if (lastSpeed < 7.5) locationInterval = 5*60*1000; // if less than 27 km/h / 17 mph
						else locationInterval = 30*1000;
					
					// The old request is removed before the new one is registered, so only one
					// request with the chosen interval, and half of it as the fastest interval, is
					// active.
					LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
					Log.e(tag,"Stopped old request and starting new with interval "+locationInterval);
					logger.writeLog(LocationReaderActivity.this,"Stopped old request, starting new with interval "+Long.toString(locationInterval));
					locationRequest = LocationRequest.create()
							.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
							.setInterval(locationInterval)
							.setFastestInterval(locationInterval/2);
					 LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
				}
			}
		}
		
	}

	@Override
	public void onPause() {
		
		super.onPause();
		Log.d(tag,"onPause");
		logger.writeLog(LocationReaderActivity.this,"LocationReaderActivity onPause");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		logger.writeLog(this, "LocationReaderActivity onResume");
		
	}
	
	@Override
	protected void onStop() {
		logger.writeLog(this,"LocationReaderActivity onStop");
		Log.d(tag,"onStop");
		super.onStop();
		
	}

}
