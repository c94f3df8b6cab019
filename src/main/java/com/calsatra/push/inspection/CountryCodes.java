/*
 * Gives parallel lookup tables for choosing a country: a caller picks an index in isoCodes and
 * reads the same index in dialCodes or in the array that getCountryNames builds. Nothing ties the
 * arrays together but their order, so an entry added or removed in one array must be added or
 * removed at the same position in the other, or every later index pairs the wrong country. Index
 * 0, for example, is "AD" with "376". Dial codes are not unique: "1" appears for CA, US and UM,
 * and "44" for GB, GG, IM and JE, so a lookup from dial code back to country can't settle on one
 * entry. North American entries carry the 1 plus the area code, as AG has "1268".
 */
package com.calsatra.push.inspection;

import java.util.Locale;

/**
 * The countries and territories with a telephone country code, in ISO 3166 code order. Position i
 * is the same country in isoCodes, dialCodes and getCountryNames().
 */
public final class CountryCodes {
    /**
     * Each entry is also the region argument of the Locale built in getCountryNames, so it must
     * stay an uppercase two-letter region code.
     */
    public static final String[] isoCodes = {
            "AD", "AE", "AF", "AG", "AI", "AL", "AM", "AO", "AQ", "AR", "AS", "AT",
            "AU", "AW", "AX", "AZ", "BA", "BB", "BD", "BE", "BF", "BG", "BH", "BI",
            "BJ", "BL", "BM", "BN", "BO", "BQ", "BR", "BS", "BT", "BW", "BY", "BZ",
            "CA", "CC", "CD", "CF", "CG", "CH", "CI", "CK", "CL", "CM", "CN", "CO",
            "CR", "CU", "CV", "CW", "CX", "CY", "CZ", "DE", "DJ", "DK", "DM", "DO",
            "DZ", "EC", "EE", "EG", "EH", "ER", "ES", "ET", "FI", "FJ", "FK", "FM",
            "FO", "FR", "GA", "GB", "GD", "GE", "GF", "GG", "GH", "GI", "GL", "GM",
            "GN", "GP", "GQ", "GR", "GS", "GT", "GU", "GW", "GY", "HK", "HN", "HR",
            "HT", "HU", "ID", "IE", "IL", "IM", "IN", "IO", "IQ", "IR", "IS", "IT",
            "JE", "JM", "JO", "JP", "KE", "KG", "KH", "KI", "KM", "KN", "KP", "KR",
            "KW", "KY", "KZ", "LA", "LB", "LC", "LI", "LK", "LR", "LS", "LT", "LU",
            "LV", "LY", "MA", "MC", "MD", "ME", "MF", "MG", "MH", "MK", "ML", "MM",
            "MN", "MO", "MP", "MQ", "MR", "MS", "MT", "MU", "MV", "MW", "MX", "MY",
            "MZ", "NA", "NC", "NE", "NF", "NG", "NI", "NL", "NO", "NP", "NR", "NU",
            "NZ", "OM", "PA", "PE", "PF", "PG", "PH", "PK", "PL", "PM", "PN", "PR",
            "PS", "PT", "PW", "PY", "QA", "RE", "RO", "RS", "RU", "RW", "SA", "SB",
            "SC", "SD", "SE", "SG", "SH", "SI", "SJ", "SK", "SL", "SM", "SN", "SO",
            "SR", "SS", "ST", "SV", "SX", "SY", "SZ", "TC", "TD", "TG", "TH", "TJ",
            "TK", "TL", "TM", "TN", "TO", "TR", "TT", "TV", "TW", "TZ", "UA", "UG",
            "UM", "US", "UY", "UZ", "VA", "VC", "VE", "VG", "VI", "VN", "VU", "WF",
            "WS", "YE", "YT", "ZA", "ZM", "ZW"
    };

    /** The calling code of each country, without the "+". */
    public static final String[] dialCodes = {
            "376", "971", "93", "1268", "1264", "355", "374", "244", "672", "54", "1684", "43",
            "61", "297", "358", "994", "387", "1246", "880", "32", "226", "359", "973", "257",
            "229", "590", "1441", "673", "591", "599", "55", "1242", "975", "267", "375", "501",
            "1", "61", "243", "236", "242", "41", "225", "682", "56", "237", "86", "57",
            "506", "53", "238", "599", "61", "357", "420", "49", "253", "45", "1767", "1809",
            "213", "593", "372", "20", "212", "291", "34", "251", "358", "679", "500", "691",
            "298", "33", "241", "44", "1473", "995", "594", "44", "233", "350", "299", "220",
            "224", "590", "240", "30", "500", "502", "1671", "245", "592", "852", "504", "385",
            "509", "36", "62", "353", "972", "44", "91", "246", "964", "98", "354", "39",
            "44", "1876", "962", "81", "254", "996", "855", "686", "269", "1869", "850", "82",
            "965", "1345", "7", "856", "961", "1758", "423", "94", "231", "266", "370", "352",
            "371", "218", "212", "377", "373", "382", "590", "261", "692", "389", "223", "95",
            "976", "853", "1670", "596", "222", "1664", "356", "230", "960", "265", "52", "60",
            "258", "264", "687", "227", "672", "234", "505", "31", "47", "977", "674", "683",
            "64", "968", "507", "51", "689", "675", "63", "92", "48", "508", "64", "1787",
            "970", "351", "680", "595", "974", "262", "40", "381", "7", "250", "966", "677",
            "248", "249", "46", "65", "290", "386", "47", "421", "232", "378", "221", "252",
            "597", "211", "239", "503", "1721", "963", "268", "1649", "235", "228", "66", "992",
            "690", "670", "993", "216", "676", "90", "1868", "688", "886", "255", "380", "256",
            "1", "1", "598", "998", "39", "1784", "58", "1284", "1340", "84", "678", "681",
            "685", "967", "262", "27", "260", "263"
    };

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CountryCodes() {
    }

    /** The countries' names in the device's language. */
    public static String[] getCountryNames() {
        // Sized from isoCodes so that names[i] names the country at isoCodes[i].
        String[] names = new String[isoCodes.length];
        for (int i = 0; i < isoCodes.length; i++) {
            // An empty language with the code as region gives a Locale for the region alone, and
            // getDisplayCountry renders it in the default locale current at the call, so the names
            // follow the device language.
            names[i] = new Locale("", isoCodes[i]).getDisplayCountry();
        }
        // A new array is built on each call, so a change of device language shows on the next
        // call, and callers that need the names often should keep the result.
        return names;
    }
}
