/*
 * Holds the fixed table of canned report phrases, shared through the single Codes instance exposed
 * as REPORT_CODES. ChatAdapter uses a message's canned_id as a direct index into this table to put
 * the phrase in front of the message text. Meaning is tied to array position, so reordering or
 * inserting entries changes how already-stored ids display.
 */
package com.calsatra.push;

public interface ReportCodes {

    /**
     * Interface fields are implicitly public static final, so every caller sees the same Codes
     * instance.
     */
    Codes REPORT_CODES = Codes.INSTANCE;

    final class Codes {
        /**
         * Created when the class initializes. The private constructor keeps this the only
         * instance.
         */
        static final Codes INSTANCE = new Codes();

        /**
         * Indices 0 to 29 are plain phrases, 30 to 43 are "Code 1" to "Code 14", and 44 to 69 are
         * "Code Alpha" to "Code Zulu", so valid ids run from 0 to 69.
         */
        private final static String CODES[] = {
                "Contact - wait out",
                "Emergency situation",
                "Emergency Send help now",
                "Assistance needed",
                "Assistance Not required",
                "Vehicle breakdown",
                "Vehicle breakdown - no casualty",
                "Vehicle breakdown - casualty",
                "Road traffic accident",
                "Call Thuraya",
                "Call GSM Cell",
                "No GSM - monitor tracking AND alerts",
                "Departed",
                "Arrived",
                "Illegal vehicle checkpoint",
                "Medical emergency - Send help",
                "Public order situation",
                "Medevac required",
                "We have casualties",
                "Spot",
                "Report line",
                "Returning To base",
                "Moving To MGRS",
                "Moving To",
                "Moving To spot",
                "Grid reference",
                "Enemy Activity at",
                "Helicopter landing site",
                "Estimated time of arrival",
                "Radio frequency",

                "Code 1",
                "Code 2",
                "Code 3",
                "Code 4",
                "Code 5",
                "Code 6",
                "Code 7",
                "Code 8",
                "Code 9",
                "Code 10",
                "Code 11",
                "Code 12",
                "Code 13",
                "Code 14",

                "Code Alpha",
                "Code Bravo",
                "Code Charlie",
                "Code Delta",
                "Code Echo",
                "Code Foxtrot",
                "Code Golf",
                "Code Hotel",
                "Code India",
                "Code Juliet",
                "Code Kilo",
                "Code Lima",
                "Code Mike",
                "Code November",
                "Code Oscar",
                "Code Papa",
                "Code Quebec",
                "Code Romeo",
                "Code Sierra",
                "Code Tango",
                "Code Uniform",
                "Code Victor",
                "Code Whiskey",
                "Code X-ray",
                "Code Yankee",
                "Code Zulu"
        };

        /**
         * Private so that no other instance can be made.
         */
        private Codes() {

        }

        /**
         * Returns the array itself rather than a copy, so writing to an element changes it for
         * every caller.
         */
        public final String[] getCodes() {
            return CODES;
        }
    }


}
