/*
 * Keeps the app's settings: nine call-target phone numbers plus latitude, longitude, city, country
 * and taxi and tow service names, stored as "KEY = value" lines in one text file in the app's
 * private files directory. initialize fills unset fields with defaults, overlays the values read
 * from that file, then copies the nine numbers into the numbers map; the setters for those nine
 * update field and map together. save writes the map and the other fields back, replacing the
 * file's contents. findPanicButtonNumber rereads the file by itself, with no initialize call, to
 * get a single number. The file methods are synchronized on the instance.
 */
package com.pribevex.mguard;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class PhoneBookManager
{

	private String city;

	private String country;

	/**
	 * Label to number for the nine call targets; these labels are the keys save writes for them.
	 * Values mirror the matching fields only after a setter, copyFieldsToNumbers or initialize has
	 * run.
	 */
	private Map<String, String> numbers;

	private String latitude;

	private String longitude;

	private final String tag = "PhoneBookManager";

	/**
	 * Bare file name resolved in the app's files directory; openFileInput and the getFilesDir path
	 * in initialize and save refer to the same file.
	 */
	private String settingsFileName = "mGuardSettings.txt";

	private String panicButton;

	private String letterA;

	private String callFriend;

	private String callEmergency;

	private String callFamily;

	private String callFirefighters;

	private String callPolice;

	private String callTaxi;

	private String callTowService;

	private String taxiServiceName;

	private String towServiceName;

	public String getTowServiceName()
	{
		return towServiceName;
	}

	public void setTowServiceName(String towServiceName)
	{
		this.towServiceName = towServiceName;
	}

	public String getTaxiServiceName()
	{
		return taxiServiceName;
	}

	public void setTaxiServiceName(String taxiServiceName)
	{
		this.taxiServiceName = taxiServiceName;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	ErrorLogger logger = new ErrorLogger();

	ContextWrapper contextWrapper;

	private File file;

	public Map<String, String> getNumbers()
	{
		return numbers;
	}

	/**
	 * Writes the map as well as the field so a later save stores the new value; the other eight
	 * number setters follow the same pattern with their own key.
	 */
	public void setPanicButton(String panicButton)
	{
		this.panicButton = panicButton;
		numbers.put("PANIC BUTTON", panicButton);
	}

	public String getPanicButton()
	{
		return panicButton;
	}

	public void setLetterA(String letterA)
	{
		this.letterA = letterA;
		numbers.put("LETTER A", letterA);
	}

	public String getLetterA()
	{
		return letterA;
	}

	public void setCallFriend(String callFriend)
	{
		this.callFriend = callFriend;
		numbers.put("CALL A FRIEND", callFriend);
	}

	public String getCallFriend()
	{
		return callFriend;
	}

	public void setCallEmergency(String callEmergency)
	{
		this.callEmergency = callEmergency;
		numbers.put("CALL EMERGENCY", callEmergency);
	}

	public String getCallEmergency()
	{
		return callEmergency;
	}

	public void setCallFamily(String callFamily)
	{
		this.callFamily = callFamily;
		numbers.put("CALL FAMILY", callFamily);
	}

	public String getCallFamily()
	{
		return callFamily;
	}

	public void setCallFirefighters(String callFirefighters)
	{
		this.callFirefighters = callFirefighters;
		numbers.put("CALL FIREFIGHTERS", callFirefighters);
	}

	public String getCallFirefighters()
	{
		return callFirefighters;
	}

	public void setCallPolice(String callPolice)
	{
		this.callPolice = callPolice;
		numbers.put("CALL POLICE", callPolice);
	}

	public String getCallPolice()
	{
		return callPolice;
	}

	public void setCallTaxi(String callTaxi)
	{
		this.callTaxi = callTaxi;
		numbers.put("CALL TAXI", callTaxi);
	}

	public String getCallTaxi()
	{
		return callTaxi;
	}

	public void setCallTowService(String callTowService)
	{
		this.callTowService = callTowService;
		numbers.put("CALL CAR TOW SERVICE", callTowService);
	}

	public String getCallTowService()
	{
		return callTowService;
	}

	/**
	 * Latitude, longitude, city, country and the service names are not in numbers; save writes
	 * them as separate lines.
	 */
	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	private Context context;

	/**
	 * Default for every unset number in initialize and the fallback result of
	 * findPanicButtonNumber.
	 */
	private final String emergencyNumber = "112";

	/**
	 * Needed after fields change without a setter, as readPhonebook and the defaults in initialize
	 * do; without it save would write the older map values.
	 */
	private void copyFieldsToNumbers()
	{
		numbers.put("PANIC BUTTON", panicButton);
		numbers.put("LETTER A", letterA);
		numbers.put("CALL A FRIEND", callFriend);
		numbers.put("CALL EMERGENCY", callEmergency);
		numbers.put("CALL FAMILY", callFamily);
		numbers.put("CALL FIREFIGHTERS", callFirefighters);
		numbers.put("CALL POLICE", callPolice);
		numbers.put("CALL TAXI", callTaxi);
		numbers.put("CALL CAR TOW SERVICE", callTowService);
	}

	/**
	 * The fields are still null here, so the map starts with all nine keys mapped to null; a save
	 * before initialize or setters writes lines such as "CALL TAXI = null".
	 */
	public PhoneBookManager(Context context)
	{
		numbers = new HashMap<String, String>();
		numbers.put("PANIC BUTTON", panicButton);
		numbers.put("LETTER A", letterA);
		numbers.put("CALL A FRIEND", callFriend);
		numbers.put("CALL EMERGENCY", callEmergency);
		numbers.put("CALL FAMILY", callFamily);
		numbers.put("CALL FIREFIGHTERS", callFirefighters);
		numbers.put("CALL POLICE", callPolice);
		numbers.put("CALL TAXI", callTaxi);
		numbers.put("CALL CAR TOW SERVICE", callTowService);
		this.context = context;
		contextWrapper = new ContextWrapper(context);

	}

	/**
	 * Parses every line of the settings file into the matching field; an IOException, including a
	 * missing file, propagates to the caller after the reader is closed.
	 */
	private synchronized void readPhonebook() throws IOException
	{
		logger.writeLog(context, "PhoneBookManager reading from phonebook...");
		BufferedReader br = null;
		try
		{
			FileInputStream fileInputStream = context.getApplicationContext()
					.openFileInput(settingsFileName);
			br = new BufferedReader(new InputStreamReader(fileInputStream));
			String entry = br.readLine();
			while (entry != null)
			{
				// Example: "CALL POLICE = 0123" splits into ["CALL POLICE", "0123"].
				String[] fileLine = entry.split(" = ");
				// Lines with any other piece count are skipped: "LATITUDE = " splits to just
				// ["LATITUDE"] because trailing empty strings are dropped, and a value that itself
				// contains " = " yields three or more pieces.
				if(fileLine.length == 2)
				{
					if (fileLine[0].equals("PANIC BUTTON"))
					{
						panicButton = fileLine[1];
					}
					else if (fileLine[0].equals("LETTER A"))
					{
						letterA = fileLine[1];
					}
					else if (fileLine[0].equals("CALL A FRIEND"))
					{
						callFriend = fileLine[1];
					}
					else if (fileLine[0].equals("CALL EMERGENCY"))
					{
						callEmergency = fileLine[1];
					}
					else if (fileLine[0].equals("CALL FAMILY"))
					{
						callFamily = fileLine[1];
					}
					else if (fileLine[0].equals("CALL FIREFIGHTERS"))
					{
						callFirefighters = fileLine[1];
					}
					else if (fileLine[0].equals("CALL POLICE"))
					{
						callPolice = fileLine[1];
					}
					else if (fileLine[0].equals("CALL TAXI"))
					{
						callTaxi = fileLine[1];
					}
					else if (fileLine[0].equals("CALL CAR TOW SERVICE"))
					{
						callTowService = fileLine[1];
					}
					else if (fileLine[0].equals("LATITUDE"))
					{
						latitude = fileLine[1];
					}
					else if (fileLine[0].equals("LONGITUDE"))
					{
						longitude = fileLine[1];
					}
					else if(fileLine[0].equals("CITY"))
					{
						city = fileLine[1];
					}
					else if(fileLine[0].equals("COUNTRY"))
					{
						country = fileLine[1];
					}
					else if(fileLine[0].equals("TOW SERVICE NAME"))
					{
						towServiceName = fileLine[1];
					}
					else if(fileLine[0].equals("TAXI SERVICE NAME"))
					{
						taxiServiceName = fileLine[1];
					}

					// Logged for every two-part line, including keys that match none of the
					// branches above.
					Log.v("Reading number for " + fileLine[0],
							"The value is " + fileLine[1]);
				}
				entry = br.readLine();
			}
		}
		finally
		{
			if (br != null)
			{
				br.close();
			}
			// Runs on success and on failure, so the finish message does not mean the read
			// succeeded.
			logger.writeLog(context, "PhoneBookManager finished reading from phonebook");
		}
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	/**
	 * Order matters here: defaults first, then values from the file override them, then
	 * copyFieldsToNumbers pushes the result into numbers.
	 */
	public void initialize()
	{
		logger.writeLog(context, "PhoneBookManager initializing...");

		// fall back to defaults for anything not set yet
		if (panicButton == null)
		{
			panicButton = emergencyNumber;
		}
		if (letterA == null)
		{
			letterA = emergencyNumber;
		}
		if (callFriend == null)
		{
			callFriend = emergencyNumber;

		}
		if (callEmergency==null)
		{
			callEmergency = emergencyNumber;
		}
		if (callFamily==null)
		{
			callFamily = emergencyNumber;
		}
		if (callFirefighters==null)
		{
			callFirefighters = emergencyNumber;
		}
		if (callPolice==null)
		{
			callPolice = emergencyNumber;
		}
		if (callTaxi==null)
		{
			callTaxi = emergencyNumber;
		}
		if (callTowService==null)
		{
			callTowService = emergencyNumber;
		}
		if(city==null)
		{
			city = "unknown city";
		}
		if(country ==null)
		{
			country = "unknown country";
		}
		if(taxiServiceName==null)
		{
			taxiServiceName = "unknown taxi";
		}
		if(towServiceName==null)
		{
			towServiceName = "unknown tow service";
		}

		// Same path save uses; a missing file leaves only the defaults and earlier setter values.
		file = new File(this.context.getApplicationContext().getFilesDir()
				.getAbsolutePath(), settingsFileName);
		if (file.exists())
		{
			Log.v("PBManager", "found " + file.getAbsolutePath());
			logger.writeLog(context, "PhoneBookManager found settings file " + file.getAbsolutePath());
			try
			{
				readPhonebook();
			}
			catch (IOException e)
			{
				Log.e(tag, "Error reading phonebook, message: "
						+ e.getMessage());
				e.printStackTrace();
				logger.logException(context,e);
			}
		}
		copyFieldsToNumbers();
	}

	/**
	 * Gets its result from the file alone, not from the fields: the first "PANIC BUTTON" line
	 * wins, and a missing file (FileNotFoundException is an IOException), a read error or a file
	 * without that key returns emergencyNumber.
	 */
	public synchronized String findPanicButtonNumber()
	{
		try
		{
			logger.writeLog(context, "PhoneBookManager looking for panic button number...");
			FileInputStream fileInputStream = context.openFileInput(settingsFileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
			String entry = br.readLine();
			while (entry != null)
			{
				String[] fileLine = entry.split(" = ");
				if (fileLine.length == 2)
				{
					Log.v("Reading number for " + fileLine[0],
							"The value is " + fileLine[1]);
					if (fileLine[0].equals("PANIC BUTTON"))
					{
						Log.v("Panic button found", "returning " + fileLine[1]);
						logger.writeLog(context, "PhoneBookManager panic button number found as " + fileLine[1]);
						// Closed here because the early return skips the close after the loop.
						br.close();
						return fileLine[1];
					}
				}
				entry = br.readLine();
			}
			br.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.logException(context,e);
		}
		logger.writeLog(context, "PhoneBookManager no panic button number found, returning dummy as " + emergencyNumber);
		return emergencyNumber;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	/**
	 * FileWriter opened without append mode truncates the file, so each save replaces its whole
	 * contents.
	 */
	public synchronized void save() throws IOException
	{
		logger.writeLog(context, "PhoneBookManager committing data to phonebook...");
		BufferedWriter bw = null;
		try
		{
			file = new File(this.context.getApplicationContext().getFilesDir()
					.getAbsolutePath(), settingsFileName);
			FileWriter fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
			Log.d(tag, "saving phone numbers to"
					+ file.getAbsolutePath());
			logger.writeLog(context, "PhoneBookManager saving phone numbers to" + file.getAbsolutePath());

			// HashMap iteration order is unspecified, so the nine number lines can come out in any
			// order; readPhonebook matches by key and does not depend on it.
			for (Map.Entry<String, String> entry : numbers.entrySet())
			{
				Log.v("Saving number for " + entry.getKey(),
						"The value is " + entry.getValue());

				bw.write(entry.getKey() + " = " + entry.getValue());
				bw.newLine();
			}
			Log.v("Saving latitude", "The value is " + latitude);
			// A null latitude is written as an empty value; on reading, that line splits into one
			// piece and is skipped, so latitude stays null instead of becoming the text "null".
			bw.write("LATITUDE = " + (latitude == null ? "" : latitude));
			bw.newLine();
			Log.v("Saving longitude", "The value is " + longitude);
			bw.write("LONGITUDE = " + (longitude == null ? "" : longitude));
			bw.newLine();
			Log.v("Saving city name", "The value is " + city);
			// City, country and the service names are written as they are; before initialize they
			// may be null and appear as "null".
			bw.write("CITY = " + city);
			bw.newLine();
			Log.v("Saving country name", "The value is " + country);
			bw.write("COUNTRY = " + country);
			bw.newLine();
			Log.v("Saving taxi name", "The value is " + taxiServiceName);
			bw.write("TAXI SERVICE NAME = " + taxiServiceName);
			bw.newLine();
			Log.v("Saving tow service name", "The value is " + towServiceName);
			bw.write("TOW SERVICE NAME = " + towServiceName);
			bw.newLine();

		}
		catch (Throwable e)
		{
			// mark the file as incomplete before passing the error on
			Log.e(tag, "FILE INCOMPLETE!");
			logger.writeLog(context, "PhoneBookManager File incomplete!");
			if (bw != null)
			{
				bw.write("FILE INCOMPLETE!");
				bw.newLine();
				bw.close();
			}
			throw e;
		}
		// Closing flushes the BufferedWriter; without it the buffered lines might never reach the
		// file.
		if (bw != null)
		{
			bw.close();
		}
		logger.writeLog(context, "PhoneBookManager phonebook committed to file");
	}
}
