/*
 * Collects app-wide constants: broadcast action names, integer codes for menus, languages, models,
 * modes and on/off states, and tables that map the device's base SMS command words to each
 * supported language. Each command_lang pairs a language code with its command array and
 * translates a base word by linear lookup. getRandomString builds random alphanumeric strings from
 * ALLOWED_CHARACTERS.
 */
package com.selvitra.wecontrol110.Utils;

import java.util.Random;

public class Define {

    /**
     * 10 digits plus 26 lowercase and 26 uppercase letters give 62 characters, each equally likely
     * in getRandomString.
     */
    public static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";

    public static final String DEFAULT_COLOR = "#90caf9";
    /**
     * WE110smsSender queues a start intent only when its action equals this value, and
     * Tmp_messages_queue sets it on every message it hands over.
     */
    public static final String INTENT_ADD_MESSAGE = "com.selvitra.WE120App.SERVICE_ADD_MESSAGE";

    /**
     * Evaluates to 100,000.
     */
    public static final int sms_timeout = 100*1000;

    /**
     * Action of every send-result broadcast from WE110smsSender. The extra stored under this same
     * name holds ACTION_SMS_SENT or ACTION_SMS_NOT_SENT, and SMS_ID holds the message ID.
     */
    public static final String ACTION_SMS_RESULT = "com.selvitra.WEcontrol110.action.sms.result";
    public static final String ACTION_SMS_SENT = "com.selvitra.WEcontrol110.action.sms.sent";
    public static final String ACTION_SMS_NOT_SENT = "com.selvitra.WEcontrol110.action.sms.not.sent";
    public static final String ACTION_RECEIVED_SMS_CONFIG = "com.selvitra.WEcontrol110.action.received.sms.type.config";
    public static final String ACTION_RECEIVED_SMS_SIGNAL = "com.selvitra.WEcontrol110.action.received.sms.type.signal";
    public static final String ACTION_RECEIVED_SMS_VERSION = "com.selvitra.WEcontrol110.action.received.sms.type.version";
    public static final String ACTION_RECEIVED_SMS_STATUS = "com.selvitra.WEcontrol110.action.received.sms.type.status";
    public static final String ACTION_RECEIVED_SMS_ERROR_PARAMETERS = "com.selvitra.WEcontrol110.action.received.sms.type.error.parameters";
    public static final String ACTION_RECEIVED_SMS_USERS = "com.selvitra.WEcontrol110.action.received.sms.type.users";
    public static final String ACTION_RECEIVED_SMS_USERS_GATE_OPENER = "com.selvitra.WEcontrol110.action.received.sms.type.users.gate.opener";
    public static final String ACTION_RECEIVED_SMS_USERS_GATE_OPENER_FINISHED = "com.selvitra.WEcontrol110.action.received.sms.type.users.gate.opener.finished";
    public static final String ACTION_RECEIVED_SMS_USERS_GATE_OPENER_NOT_FINISHED = "com.selvitra.WEcontrol110.action.received.sms.type.users.gate.opener.not.finished";
    public static final String ACTION_UPDATE_UI = "com.selvitra.WEcontrol110.action.update.ui";

    /**
     * Extra key that carries the message ID in those result broadcasts.
     */
    public static final String SMS_ID = "sms_ID";

    public static final int MENU_PRINCIPAL = 0;
    public static final int MENU_SETTINGS = 1;
    public static final int MENU_USERS = 2;
    public static final int MENU_SYSTEM = 3;
    public static final int MENU_DEVICES = 4;

    public static final int LANG_IT = 0;
    public static final int LANG_EN = 1;

    public static final int MODEL_WHITE = 0;
    public static final int MODEL_BLACK = 1;

    public static final int MODE_HEATING = 0;
    public static final int MODE_AIRCONDITIONING = 1;
    public static final int MODE_TELECONTROL = 2;
    public static final int MODE_GATE_OPENER = 3;

    public static final int DISABLE = 0;
    public static final int ENABLE = 1;

    public static final int OFF = 0;
    public static final int ON = 1;

    //ACTION broadcast communication from Service to UI
    public static final String BROADCAST_UPDATE_STRING="FromService_UpdateUI";

    public static final int OPEN = 0;
    public static final int CLOSE = 1;

    /**
     * Base table in which each Italian word maps to itself, so lookups on it return their input
     * unchanged.
     */
    static command[] IT_COMMANDS = {
            new command("STATO","STATO"),
            new command("VERSIONE","VERSIONE"),
            new command("CONFERMA","CONFERMA"),
            new command("AIUTO","AIUTO"),
            new command("ANTIGELO","ANTIGELO"),
            new command("CENTRO","CENTRO"),
            new command("ACCENDI","ACCENDI"),
            new command("SPEGNI","SPEGNI"),
            new command("SEGNALE","SEGNALE"),
            new command("IMPOSTA","IMPOSTA"),
            new command("OROLOGIO","OROLOGIO"),
            new command("PROG","PROG"),
            new command("CRONO","CRONO"),
            new command("CREDITO","CREDITO"),
            new command("LOOP","LOOP"),
            new command("STATOBOOT","STATOBOOT"),
            new command("EMAIL","EMAIL"),
            new command("RESET","RESET"),
            new command("ALLARME","ALLARME"),
            new command("UTENTE","UTENTE"),
            new command("TUTTI","TUTTI"),
            new command("GELO","GELO"),
            new command("AVVISO","AVVISO"),
            new command("LISTA","LISTA"),
            new command("CANC","CANC"),
            new command("NUOVO","NUOVO"),
            new command("PASS","PASS"),
            new command("ADMIN","ADMIN"),
            new command("PULSE","PULSE"),
            new command("OVERTEMP","OVERTEMP"),
            new command("CONFIG","CONFIG"),
            new command("CANCNUM","CANCNUM"),
    };

    /**
     * Same base words in the same order, with English replacements; words such as PROG or EMAIL
     * map to themselves.
     */
    static command[] EN_COMMANDS = {
            new command("STATO","STATUS"),
            new command("VERSIONE","VERSION"),
            new command("CONFERMA","CONFIRM"),
            new command("AIUTO","HELP"),
            new command("ANTIGELO","NOFREEZE"),
            new command("CENTRO","CENTER"),
            new command("ACCENDI","SWITCHON"),
            new command("SPEGNI","SWITCHOFF"),
            new command("SEGNALE","SIGNAL"),
            new command("IMPOSTA","SET"),
            new command("OROLOGIO","CLOCK"),
            new command("PROG","PROG"),
            new command("CRONO","CRONO"),
            new command("CREDITO","CREDIT"),
            new command("LOOP","LOOP"),
            new command("STATOBOOT","STBOOT"),
            new command("EMAIL","EMAIL"),
            new command("RESET","RESET"),
            new command("ALLARME","ALARM"),
            new command("UTENTE","USER"),
            new command("TUTTI","ALL"),
            new command("GELO","FREEZE"),
            new command("AVVISO","MESSAGE"),
            new command("LISTA","LIST"),
            new command("CANC","DEL"),
            new command("NUOVO","ADD"),
            new command("PASS","PASS"),
            new command("ADMIN","ADMIN"),
            new command("PULSE","PULSE"),
            new command("OVERTEMP","OVERTEMP"),
            new command("CONFIG","CONFIG"),
            new command("CANCNUM","ERASENUM"),

    };

    /**
     * Entries are placed so that the array index equals the LANG_ code: index 0 holds LANG_IT and
     * index 1 holds LANG_EN.
     */
    static command_lang[] COMMANDS = {
            new command_lang(LANG_IT,IT_COMMANDS),
            new command_lang(LANG_EN, EN_COMMANDS),
    };

    /**
     * Pairs a language code with its translation table; the private constructor means only this
     * file can create one.
     */
    public static class command_lang {
        int lang;
        command[] commands;

        private command_lang(int lang, command[] commands){
            this.commands = commands;
            this.lang = lang;
        }

        /**
         * Scans the table for the first entry whose base word equals the argument exactly, case
         * included, and returns its translation; an unknown word comes back unchanged. Example: on
         * the English table, "AIUTO" gives "HELP", "CANCNUM" gives "ERASENUM", and "FOO" gives
         * "FOO".
         */
        public String getCommand(String command) {
            String toReturn = command;
            for(int i = 0; i<this.commands.length; i++) {
                if(this.commands[i].command.equals(command)) {
                    toReturn = this.commands[i].commandTranslated;
                    break;
                }
            }
            return toReturn;
        }
    }

    /**
     * One base command word and its translated form.
     */
    public static class command {
        String command;
        String commandTranslated;

        private command(String command, String commandTranslated) {
            this.command = command;
            this.commandTranslated = commandTranslated;
        }
    }

    /**
     * Draws each character independently using a new Random, and a size of zero or less yields an
     * empty string. Example: size 6 makes six calls to nextInt(62), and each call picks one of the
     * 62 allowed characters.
     */
    public static String getRandomString( int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<sizeOfRandomString;i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
}
