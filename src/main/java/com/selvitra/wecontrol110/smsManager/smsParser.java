/*
 * Reads the text of SMS replies from one device, known by its phone number, and updates that
 * device's database record and its user list. It sorts each message by Italian or English keyword
 * patterns, matched in a fixed order. parseSMS is the entry point: it calls at most one parse
 * method, records the message kind in sms_type, then sends a broadcast with sms_type, the device
 * number, the optional extra and the raw text. The parse methods set sms_type and extra before
 * sendBroadcastMessage reads them. Unrecognised non-empty text becomes a system notification that
 * opens the activity for the device's stored mode.
 */
package com.selvitra.wecontrol110.smsManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvitra.wecontrol110.ModeAirConditioningActivity;
import com.selvitra.wecontrol110.ModeGateOpenerActivity;
import com.selvitra.wecontrol110.ModeHeatingActivity;
import com.selvitra.wecontrol110.ModeTelecontrolActivity;
import com.selvitra.wecontrol110.R;
import com.selvitra.wecontrol110.Utils.BroadcastMessage;
import com.selvitra.wecontrol110.Utils.Define;
import com.selvitra.wecontrol110.Utils.Utils;
import com.selvitra.wecontrol110.databasehelper.DatabaseHelper;
import com.selvitra.wecontrol110.databasehelper.Device_we110;
import com.selvitra.wecontrol110.databasehelper.Users;

import java.util.Random;

/**
 * Each instance is bound to one device number. sms_type and extra are never reset at the start of
 * parseSMS, so values left by an earlier call on the same instance still go into the next
 * broadcast.
 */
public class smsParser {

	public final String LOG = smsParser.class.getName();

	/**
	 * Stays at its previous value (initially empty) when no branch sets it, as for unrecognised
	 * text or an empty message.
	 */
	public String sms_type = "";
	/**
	 * Only the gate-opener user paths set this; while it is empty, sendBroadcastMessage adds no
	 * "extra" key.
	 */
	public String extra = "";
	public String DELIMITER = " ";
	public String RETURN = "\r\n";


	Context context;
	/**
	 * Key for every database lookup in this class, and the value sent as "phoneNumber" in each
	 * broadcast.
	 */
	String device_phone_number;

	private static final String BROADCAST_UPDATE_STRING = "FromService_UpdateUI";
	private static final String CONF_ENTER = "\n";


	public smsParser(Context context, String phone_number_string){
		this.context = context;
		device_phone_number = phone_number_string;
	}



	/**
	 * Decides the message kind with String.matches, which must match the whole string. That is why
	 * each keyword is wrapped in (.*) on both sides, and why (?s) lets . cross line breaks, so the
	 * keyword may sit on any line. The first branch that matches wins.
	 */
	public void parseSMS(String msg, String string_phone_number){

		Log.d(LOG, ""+msg);

		if(!msg.equals("")){
			if(msg.matches("(?s)(.*)Versioni Fw:(.*)") || msg.matches("(?s)(.*)Fw Version:(.*)")){
				parseVersioni(msg);
				sms_type = Define.ACTION_RECEIVED_SMS_VERSION;
			} 
			// Segnale GSM / GSM Signal
			else if(msg.matches("(?s)(.*)Segnale GSM:(.*)") || msg.matches("(?s)(.*)GSM Signal:(.*)")){
				parseSegnale(msg);
				sms_type = Define.ACTION_RECEIVED_SMS_SIGNAL;
			} 
			// Stato / Status
			else if((msg.matches("(?s)(.*)Temperatura:(.*)") && msg.matches("(?s)(.*)Sistema:(.*)") 
					&& msg.matches("(?s)(.*)Caldaia:(.*)") && msg.matches("(?s)(.*)Termostato:(.*)"))
					||(msg.matches("(?s)(.*)Rele:(.*)") && msg.matches("(?s)(.*)Input:(.*)"))
					||(msg.matches("(?s)(.*)Temperatura:(.*)") && msg.matches("(?s)(.*)Rele:(.*)") && msg.matches("(?s)(.*)Termostato:(.*)"))
					||(msg.matches("(?s)(.*)Temperatura:(.*)") && msg.matches("(?s)(.*)Sistema:(.*)") && msg.matches("(?s)(.*)Condiz.:(.*)") && msg.matches("(?s)(.*)Termostato:(.*)"))
					||(msg.matches("(?s)(.*)Temperature:(.*)") && msg.matches("(?s)(.*)System:(.*)") 
					&& msg.matches("(?s)(.*)Heater:(.*)") && msg.matches("(?s)(.*)Thermostat:(.*)"))
					||(msg.matches("(?s)(.*)Relay:(.*)") && msg.matches("(?s)(.*)In:(.*)"))
					||(msg.matches("(?s)(.*)Relay:(.*)") && msg.matches("(?s)(.*)Input:(.*)"))
					||(msg.matches("(?s)(.*)Temperature:(.*)") && msg.matches("(?s)(.*)Relay:(.*)") && msg.matches("(?s)(.*)Thermostat:(.*)"))
					||(msg.matches("(?s)(.*)Temperature:(.*)") && msg.matches("(?s)(.*)System:(.*)") && msg.matches("(?s)(.*)Chiller:(.*)") && msg.matches("(?s)(.*)Thermostat:(.*)"))){
				parseStato(msg);
				sms_type = Define.ACTION_RECEIVED_SMS_STATUS;
			}
			// Config
			else if(msg.matches("(?s)(.*)(CONFIG)(.*)")){
				parseConfig(msg);
				sms_type = Define.ACTION_RECEIVED_SMS_CONFIG;
			}
			// Errore parametri comando / Command parameter error
			else if(msg.matches("(?s)(.*)(ERRORE PARAMETRI COMANDO)(.*)") || msg.matches("(?s)(.*)(COMMAND PARAMETER ERROR)(.*)")){
				sms_type = Define.ACTION_RECEIVED_SMS_ERROR_PARAMETERS;
			}
			// Utenti apricancello: one phone number per line
			else if(msg.matches("(\\r?\\n|\\r\\n|\\r|.)?([?s\\s]?(\\+)([0-9]+)[?s\\s]?(\\r?\\n|\\r\\n|\\r|.)?)+")){			
				parseUsersGateOpener(msg);
				sms_type = Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER;

			}
			// nessun utente memorizzato
			else if(msg.matches("(?s)(.*)(NESSUN UTENTE MEMORIZZATO)(.*)") || msg.matches("(?s)(.*)(NO REGISTERED USER)(.*)")){
				parseNessunUtenteMemorizzato(msg);
			} 
			// Utenti: numbered lines "NN) +number"
			else if(msg.matches("((\\r?\\n|\\r\\n|\\r|.)*(?s)([0-9]{2}\\)\\s)(\\+)(([0-9]+))(\\r?\\n|\\r\\n|\\r|.)*)+")){	
				parseUsers(msg);
				sms_type = Define.ACTION_RECEIVED_SMS_USERS;
			}
			else {
				// sms_type is left unchanged here, so the broadcast that follows still carries
				// whatever kind was set last.
				notification(msg);
			}


		}

		// Runs for every call, including empty and unrecognised messages, after any parse method
		// has had its chance to set sms_type and extra.
		sendBroadcastMessage(msg);

	}

	/**
	 * Builds the broadcast with sms_type as its kind and adds the keys "phoneNumber", optionally
	 * "extra", and "msg".
	 */
	private void sendBroadcastMessage(String msg){
		BroadcastMessage message = new BroadcastMessage(context, sms_type);
		message.addExtra("phoneNumber", device_phone_number);
		if(!extra.equals("")){
			message.addExtra("extra", extra);
		}
		message.addExtra("msg", msg);
		message.send();
	}


	// Versioni / Version
	public void parseVersioni(String msg){
		// Picks the firmware label by the stored device language. For "Versioni Fw: 1.2 Hw: 3",
		// removing the label and trimming leaves "1.2 Hw: 3", whose first space-separated token
		// "1.2" becomes sw_version. Splitting on "Hw:" gives " 3", which trims to hw_version "3".
		Log.d(LOG, "Version SMS");

		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);

		if(device.language == Define.LANG_IT){
			if(msg.matches("(?s)(.*)Fw:(.*)")){
				String[] fw_tokens = msg.replaceAll("Versioni Fw:", "").trim().split(" ");
				if(fw_tokens.length > 0){
					String fw = fw_tokens[0];
					device.sw_version = fw;
					Log.d(LOG, "Fw: "+fw);
				}
			}
			if(msg.matches("(?s)(.*)Hw:(.*)")){
				String[] hw_tokens = msg.split("Hw:");
				if(hw_tokens.length > 1){
					String hw = hw_tokens[1].trim();
					device.hw_version = hw;
					Log.d(LOG, "Hw: "+hw);
				}
			}
			if(msg.matches("(?s)(.*)G(.*)")){
				device.mode = Define.MODE_GATE_OPENER;
				Log.d(LOG, "is a gate opener");
			}
		} else {
			if(msg.matches("(?s)(.*)Fw Version:(.*)")){
				String[] fw_tokens = msg.replaceAll("Fw Version:", "").trim().split(" ");
				if(fw_tokens.length > 0){
					String fw = fw_tokens[0];
					device.sw_version = fw;
					Log.d(LOG, "Fw: "+fw);
				}
			}
			if(msg.matches("(?s)(.*)Hw:(.*)")){
				String[] hw_tokens = msg.split("Hw:");
				if(hw_tokens.length > 1){
					String hw = hw_tokens[1].trim();
					device.hw_version = hw;
					Log.d(LOG, "Hw: "+hw);
				}
			}
			if(msg.matches("(?s)(.*)G(.*)")){
				device.mode = Define.MODE_GATE_OPENER;
				Log.d(LOG, "is a gate opener");
			}
		}


		// Saves every field changed above in one update, then closes the helper opened at the
		// start of the method.
		DB.updateDevice_we110(device);
		DB.closeDB();
	}

	// Segnale GSM? / GSM Signal?
	public void parseSegnale(String msg){
		// Uses the text between the first and second colon with all whitespace removed. "GSM
		// Signal: 18" gives "18", and text after a second colon is dropped.
		Log.d(LOG, "Signal SMS");

		String[] tokens = msg.split(":");
		if(tokens.length>1){
			String signal = tokens[1].replaceAll("\\s", "");

			DatabaseHelper DB = new DatabaseHelper(context);
			Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);
			// A non-numeric signal logs a warning and leaves the stored record untouched, but the
			// helper is still closed below.
			try{
				device.signal = Integer.parseInt(signal);
				Log.d(LOG, "Signal: "+device.signal);
				DB.updateDevice_we110(device);
			} catch(NumberFormatException e){
				Log.w(LOG, "Invalid signal: "+signal);
			}
			DB.closeDB();
		}
	}

	// Stato? / Status?
	public void parseStato(String msg){
		// Splits on runs of CR/LF, so blank lines produce no tokens. Each line goes through the
		// label checks in order, and only the first match is applied. Numbers lose all whitespace
		// and have their comma turned into a dot: "Temperatura: 21,5" becomes 21.5. A value word
		// that is not listed, such as a status other than ATTIVO or DISATTIVO, leaves the field as
		// it was.
		Log.d(LOG, "Stato SMS");

		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);

		String[] tokens = msg.split("[\\r\\n]+");

		for(int i=0; i<tokens.length; i++){
			// The try wraps one line at a time, so a bad number skips only that line, and the
			// lines after it are still read.
			try{

			if(tokens[i].matches("(.*)Temperatura:(.*)") && tokens[i].split("Temperatura:").length > 1){
				device.analog_input = Float.parseFloat(tokens[i].split("Temperatura:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "Temperatura: "+device.analog_input);
			}
			else if(tokens[i].matches("(.*)Temperature:(.*)") && tokens[i].split("Temperature:").length > 1){
				device.analog_input = Float.parseFloat(tokens[i].split("Temperature:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "Temperature: "+device.analog_input);
			}
			else if(tokens[i].matches("(.*)Sistema:(.*)") && tokens[i].split("Sistema:").length > 1){
				String sistema = tokens[i].split("Sistema:")[1].replaceAll("\\s", "");
				if(sistema.equals("ATTIVO")){
					device.thermostat = Define.ENABLE;
				}
				else if(sistema.equals("DISATTIVO")){
					device.thermostat = Define.DISABLE;
				}
				Log.d(LOG, "Sistema: "+device.thermostat);
			}
			else if(tokens[i].matches("(.*)System:(.*)") && tokens[i].split("System:").length > 1){
				String sistema = tokens[i].split("System:")[1].replaceAll("\\s", "");
				if(sistema.equals("ENABLED")){
					device.thermostat = Define.ENABLE;
				}
				else if(sistema.equals("DISABLED")){
					device.thermostat = Define.DISABLE;
				}
				Log.d(LOG, "System: "+device.thermostat);
			}
			else if(tokens[i].matches("(.*)Caldaia:(.*)") && tokens[i].split("Caldaia:").length > 1){
				String caldaia = tokens[i].split("Caldaia:")[1].replaceAll("\\s", "");
				if(caldaia.equals("Off")){
					device.digital_output = Define.OFF;
				}
				else if(caldaia.equals("On")){
					device.digital_output = Define.ON;
				}
				Log.d(LOG, "Caldaia: "+device.digital_output);
			}
			else if(tokens[i].matches("(.*)Heater:(.*)") && tokens[i].split("Heater:").length > 1){
				String caldaia = tokens[i].split("Heater:")[1].replaceAll("\\s", "");
				if(caldaia.equals("Off")){
					device.digital_output = Define.OFF;
				}
				else if(caldaia.equals("On")){
					device.digital_output = Define.ON;
				}
				Log.d(LOG, "Heater: "+device.digital_output);
			}
			else if(tokens[i].matches("(.*)Condiz.:(.*)") && tokens[i].split("Condiz.:").length > 1){
				String condiz = tokens[i].split("Condiz.:")[1].replaceAll("\\s", "");
				if(condiz.equals("Off")){
					device.digital_output = Define.OFF;
				}
				else if(condiz.equals("On")){
					device.digital_output = Define.ON;
				}
				Log.d(LOG, "Condiz.: "+device.digital_output);
			}
			else if(tokens[i].matches("(.*)Chiller:(.*)") && tokens[i].split("Chiller:").length > 1){
				String condiz = tokens[i].split("Chiller:")[1].replaceAll("\\s", "");
				if(condiz.equals("Off")){
					device.digital_output = Define.OFF;
				}
				else if(condiz.equals("On")){
					device.digital_output = Define.ON;
				}
				Log.d(LOG, "Chiller: "+device.digital_output);
			}
			else if(tokens[i].matches("(.*)Termostato:(.*)") && tokens[i].split("Termostato:").length > 1){
				device.threshold = Float.parseFloat(tokens[i].split("Termostato:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "Termostato: "+device.threshold);
			}
			else if(tokens[i].matches("(.*)Thermostat:(.*)") && tokens[i].split("Thermostat:").length > 1){
				device.threshold = Float.parseFloat(tokens[i].split("Thermostat:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "Thermostat: "+device.threshold);
			}
			else if(tokens[i].matches("(.*)Rele:(.*)") && tokens[i].split("Rele:").length > 1){
				String rele = tokens[i].split("Rele:")[1].replaceAll("\\s", "");

				if(rele.equals("Off")){
					device.digital_output = Define.OFF;
				}
				else if(rele.equals("On")){
					device.digital_output = Define.ON;
				}
				Log.d(LOG, "Rele: "+device.digital_output);
			}
			else if(tokens[i].matches("(.*)Relay:(.*)") && tokens[i].split("Relay:").length > 1){
				String rele = tokens[i].split("Relay:")[1].replaceAll("\\s", "");

				if(rele.equals("Off")){
					device.digital_output = Define.OFF;
				}
				else if(rele.equals("On")){
					device.digital_output = Define.ON;
				}
				Log.d(LOG, "Relay: "+device.digital_output);
			}
			else if(tokens[i].matches("(.*)Input:(.*)") && tokens[i].split("Input:").length > 1){
				String input = tokens[i].split("Input:")[1].replaceAll("\\s", "");

				if(input.equals("Open")){
					device.digital_input = Define.OPEN;
				}
				else if(input.equals("Close")){
					device.digital_input = Define.CLOSE;
				}
				Log.d(LOG, "Input: "+device.digital_input);
			}
			else if(tokens[i].matches("(.*)In:(.*)") && tokens[i].split("In:").length > 1){
				String input = tokens[i].split("In:")[1].replaceAll("\\s", "");

				if(input.equals("Open")){
					device.digital_input = Define.OPEN;
				}
				else if(input.equals("Close")){
					device.digital_input = Define.CLOSE;
				}
				Log.d(LOG, "In: "+device.digital_input);
			}
			} catch(NumberFormatException e){
				Log.w(LOG, "Invalid value: "+tokens[i]);
			}
		}

		// Saved even if no line matched, which writes the record back unchanged.
		DB.updateDevice_we110(device);


		DB.closeDB();

	}

	// CONFIG
	public void parseConfig(String msg){
		// Reads one setting per line through the same first-match else-if chain as parseStato. A
		// bad number skips only its own line, and last_update is stamped at the end whatever was
		// parsed.
		Log.d(LOG, "Config");


		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);

		Boolean gate_opener = false;

		String[] tokens = msg.split("[\\r\\n]+");

		// Replies with fewer than four lines are treated as coming from a gate opener, which turns
		// off the Modo/Mode branches below.
		if(tokens.length < 4){
			gate_opener = true;
		}

		for(int i=0; i<tokens.length; i++){
			try{

			// Maps 1 to heating, 2 to air conditioning and 3 to telecontrol; any other number
			// leaves mode unchanged.
			if(tokens[i].matches("(.*)Modo:(.*)") && tokens[i].split("Modo:").length > 1 && !gate_opener){
				int mode  = Integer.parseInt(tokens[i].split("Modo:")[1].replaceAll("\\s", ""));
				switch (mode) {
				case 1:
					device.mode = Define.MODE_HEATING;
					break;

				case 2:
					device.mode = Define.MODE_AIRCONDITIONING;
					break;

				case 3:
					device.mode = Define.MODE_TELECONTROL;
					break;

				}
				Log.d(LOG, "mode");
			}
			else if(tokens[i].matches("(.*)Mode:(.*)") && tokens[i].split("Mode:").length > 1 && !gate_opener){
				int mode  = Integer.parseInt(tokens[i].split("Mode:")[1].replaceAll("\\s", ""));
				switch (mode) {
				case 1:
					device.mode = Define.MODE_HEATING;
					break;

				case 2:
					device.mode = Define.MODE_AIRCONDITIONING;
					break;

				case 3:
					device.mode = Define.MODE_TELECONTROL;
					break;

				}
				Log.d(LOG, "mode");
			}
			else if(tokens[i].matches("(.*)Mode:(.*)") && tokens[i].split("Mode:").length > 1 && !gate_opener){
				device.mode = Define.MODE_GATE_OPENER;
				Log.d(LOG, "gate opener");
			}
			else if(tokens[i].matches("(.*)Mode:(.*)") && tokens[i].split("Mode:").length > 1 && !gate_opener){
				device.mode = Define.MODE_GATE_OPENER;
				Log.d(LOG, "gate opener");
			}
			else if(tokens[i].matches("(.*)Offs(.*)") && tokens[i].split("Offs.:").length > 1){
				device.offset  = Integer.parseInt(tokens[i].split("Offs.:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "offset");
			}
			else if(tokens[i].matches("(.*)Rit(.*)") && tokens[i].split("Rit.:").length > 1){
				device.delay  = Integer.parseInt(tokens[i].split("Rit.:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "ritardo");
			}
			else if(tokens[i].matches("(.*)Delay(.*)") && tokens[i].split("Delay.:").length > 1){
				device.delay  = Integer.parseInt(tokens[i].split("Delay.:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "Delay");
			}
			else if(tokens[i].matches("(.*)Ist(.*)") && tokens[i].split("Ist.:").length > 1){
				device.hysteresis  = Integer.parseInt(tokens[i].split("Ist.:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "isteresi");
			}
			else if(tokens[i].matches("(.*)Hyst(.*)") && tokens[i].split("Hyst.:").length > 1){
				device.hysteresis  = Integer.parseInt(tokens[i].split("Hyst.:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "isteresi");
			}
			else if(tokens[i].matches("(.*)Pin:(.*)") && tokens[i].split("Pin:").length > 1){
				device.pin  = tokens[i].split("Pin:")[1].replaceAll("\\s", "");
				Log.d(LOG, "pin");
			}
			else if(tokens[i].matches("(.*)Centro:(.*)") && tokens[i].split("Centro:").length > 1){
				device.service_center  = tokens[i].split("Centro:")[1].replaceAll("\\s", "");
				Log.d(LOG, "centro");
			}
			else if(tokens[i].matches("(.*)Center:(.*)") && tokens[i].split("Center:").length > 1){
				device.service_center  = tokens[i].split("Center:")[1].replaceAll("\\s", "");
				Log.d(LOG, "Center");
			}
			else if(tokens[i].matches("(.*)Conf(.*)") && tokens[i].split("Conf.:").length > 1){
				device.confirm  = Integer.parseInt(tokens[i].split("Conf.:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "conferma");
			}
			else if(tokens[i].matches("(.*)All(.*)") && tokens[i].split("All.:").length > 1){
				int alarm  = Integer.parseInt(tokens[i].split("All.:")[1].replaceAll("\\s", ""));
				switch (alarm) {
				case 0:
					device.alarm_open_enable = Define.DISABLE;
					device.alarm_close_enable = Define.DISABLE;
					break;
				case 1:
					device.alarm_open_enable = Define.ENABLE;
					device.alarm_close_enable = Define.DISABLE;
					break;
				case 2:
					device.alarm_open_enable = Define.DISABLE;
					device.alarm_close_enable = Define.ENABLE;
					break;
				case 3:
					device.alarm_open_enable = Define.ENABLE;
					device.alarm_close_enable = Define.ENABLE;
					break;

				}
				Log.d(LOG, "alarm");
			}
			else if(tokens[i].matches("(.*)Alrm(.*)") && tokens[i].split("Alrm.:").length > 1){
				int alarm  = Integer.parseInt(tokens[i].split("Alrm.:")[1].replaceAll("\\s", ""));
				switch (alarm) {
				case 0:
					device.alarm_open_enable = Define.DISABLE;
					device.alarm_close_enable = Define.DISABLE;
					break;
				case 1:
					device.alarm_open_enable = Define.ENABLE;
					device.alarm_close_enable = Define.DISABLE;
					break;
				case 2:
					device.alarm_open_enable = Define.DISABLE;
					device.alarm_close_enable = Define.ENABLE;
					break;
				case 3:
					device.alarm_open_enable = Define.ENABLE;
					device.alarm_close_enable = Define.ENABLE;
					break;

				}
				Log.d(LOG, "Alrm");
			}
			else if(tokens[i].matches("(.*)Gelo:(.*)") && tokens[i].split("Gelo:").length > 1){
				device.antifreeze_enable = Integer.parseInt(tokens[i].split("Gelo:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "gelo");
			}
			else if(tokens[i].matches("(.*)Freeze:(.*)") && tokens[i].split("Freeze:").length > 1){
				device.antifreeze_enable = Integer.parseInt(tokens[i].split("Freeze:")[1].replaceAll("\\s", ""));
				Log.d(LOG, "Freeze");
			}
			else if(tokens[i].matches("(.*)Avv(.*)") && tokens[i].split("Avv.:").length > 1){
				Integer.parseInt(tokens[i].split("Avv.:")[1].replaceAll("\\s", ""));
			}
			else if(tokens[i].matches("(.*)Notify(.*)") && tokens[i].split("Notify.:").length > 1){
				Integer.parseInt(tokens[i].split("Notify.:")[1].replaceAll("\\s", ""));
			}
			else if(tokens[i].matches("(.*)Antigelo:(.*)") && tokens[i].split("Antigelo:").length > 1 && !tokens[i].split("Antigelo:")[1].replaceAll("\\s", "").equals("----")){
				device.antifreeze_value = Float.parseFloat(tokens[i].split("Antigelo:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "antigelo");
			}
			else if(tokens[i].matches("(.*)Freeze Thr:(.*)") && tokens[i].split("Freeze Thr:").length > 1 && !tokens[i].split("Freeze Thr:")[1].replaceAll("\\s", "").equals("----")){
				device.antifreeze_value = Float.parseFloat(tokens[i].split("Freeze Thr:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "Freeze Thr");
			}
			else if(tokens[i].matches("(.*)Heat Thr:(.*)") && tokens[i].split("Heat Thr:").length > 1 && !tokens[i].split("Heat Thr:")[1].replaceAll("\\s", "").equals("----")){
				device.antifreeze_value = Float.parseFloat(tokens[i].split("Heat Thr:")[1].replaceAll("\\s", "").replaceAll(",", "."));
				Log.d(LOG, "Heat Thr");
			}
			} catch(NumberFormatException e){
				Log.w(LOG, "Invalid value: "+tokens[i]);
			}
		}

		device.last_update = Utils.getNow();
		DB.updateDevice_we110(device);
		DB.closeDB();

	}

	public void parseUsersGateOpener(String msg){
		Log.d(LOG, "Users gate opener");


		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);

		String[] tokens = msg.split("[\\r\\n]+");
		Log.d(LOG, ""+tokens.length);

		int last_number = DB.getLast_user_number(device.id);

		// One Users object is refilled for each row and passed to createUser each time.
		Users user = new Users();
		for(int i=1; i<tokens.length; i++){
			user.device_id = device.id;
			user.number = last_number+i;
			// The raw line is stored as the phone number, including any spaces the matching
			// pattern allowed around it.
			user.phone_number = tokens[i];
			DB.createUser(user);
		}


		// a full page means more users may follow in another SMS
		if(tokens.length < 11){
			extra = Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_FINISHED;
		}
		else{
			extra = Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_NOT_FINISHED;
		}

		device.last_update_user = Utils.getNow();
		DB.updateDevice_we110(device);


		DB.closeDB();

	}

	public void parseNessunUtenteMemorizzato(String msg){
		// Reports an empty list under the kind that fits the stored mode. For a gate opener it
		// also sets extra to FINISHED, so the broadcast marks that user list as complete.
		Log.d(LOG, "NESSUN UTENTE MEMORIZZATO");
		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);
		DB.closeDB();

		if(device.mode == Define.MODE_GATE_OPENER){
			sms_type = Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER;
			extra = Define.ACTION_RECEIVED_SMS_USERS_GATE_OPENER_FINISHED;
		}
		else{
			sms_type = Define.ACTION_RECEIVED_SMS_USERS;
		}
	}

	public void parseUsers(String msg){
		// Replaces the whole user list: every user of the device is deleted first, then rebuilt
		// from lines after the first. "03) +123" splits on spaces into "03)" and "+123", and "03)"
		// split on ")" gives "03", so the user is number 3 with phone "+123". Lines with fewer
		// than two space-separated parts, or with a non-numeric index, are skipped.
		Log.d(LOG, "Users");

		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);

		DB.getLast_user_number(device.id);

		String[] tokens = msg.split("[\\r\\n]+");

		// Because the delete runs before parsing, a message with no valid lines leaves the device
		// with no users.
		DB.deleteUser_by_device(device.id);
		Users user = new Users();
		for(int i=1; i<tokens.length; i++){
			String[] user_tokens = tokens[i].split(" ");
			if(user_tokens.length < 2){
				continue;
			}
			// A line with a leading space gives an empty first part; splitting it yields [""], and
			// parseInt then fails, so the line is skipped below.
			String[] number_tokens = user_tokens[0].split("\\)");
			if(number_tokens.length < 1){
				continue;
			}
			int number;
			try{
				number = Integer.parseInt(number_tokens[0]);
			} catch(NumberFormatException e){
				Log.w(LOG, "Invalid user: "+tokens[i]);
				continue;
			}
			user.device_id = device.id;
			user.phone_number =user_tokens[1];
			user.number = number;
			DB.createUser(user);
		}

		device.last_update_user = Utils.getNow();
		DB.updateDevice_we110(device);

		DB.closeDB();

	}

	/**
	 * Title is the device name, or the phone number when the name is empty. The target activity
	 * follows the stored mode and falls back to the heating screen for any other mode.
	 */
	private void notification(String msg){

		DatabaseHelper DB = new DatabaseHelper(context);
		Device_we110 device = DB.getDevice_we110_by_phone_number(device_phone_number);
		DB.closeDB();

		String title;
		if(!device.name.equals("")){
			title = device.name;
		}
		else{
			title = device_phone_number;
		}


		Intent intent = new Intent(context, ModeHeatingActivity.class);

		switch (device.mode) {
		case Define.MODE_HEATING:
			intent = new Intent(context, ModeHeatingActivity.class);
			break;

		case Define.MODE_AIRCONDITIONING:
			intent = new Intent(context, ModeAirConditioningActivity.class);
			break;

		case Define.MODE_TELECONTROL:
			intent = new Intent(context, ModeTelecontrolActivity.class);
			break;

		case Define.MODE_GATE_OPENER:
			intent = new Intent(context, ModeGateOpenerActivity.class);
			break;

		}

		intent.putExtra("device_id", device.id);
		// A random request code keeps each PendingIntent distinct. Otherwise FLAG_UPDATE_CURRENT
		// would overwrite the device_id extra of an older notification's equal intent.
		Random generator = new Random();
		PendingIntent pending_intent = PendingIntent.getActivity(context, generator.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From Jelly Bean on, the framework builder shows the full text in an expanded
		// BigTextStyle; older versions get the compat builder with a single content line.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder mBuilder =
					new Notification.Builder(context);

			mBuilder.setStyle(new Notification.BigTextStyle(mBuilder)
			.bigText(msg)
			.setBigContentTitle(title)
			.setSummaryText(msg))
			.setContentTitle(title)
			.setContentText(msg)
			.setContentIntent(pending_intent)
			.setSmallIcon(R.drawable.ic_notification)
			.setAutoCancel(true);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Using the current time in milliseconds, cast to int, as the id makes each message a
			// separate notification instead of replacing the previous one.
			notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
		}
		else{

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(title)
			.setContentText(msg)
			.setContentIntent(pending_intent)
			.setAutoCancel(true);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
		}
	}


}
