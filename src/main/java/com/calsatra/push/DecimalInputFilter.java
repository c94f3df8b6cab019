package com.calsatra.push;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

    private final int decimalPlaces;

    public DecimalInputFilter(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (decimalPlaces == 0 && (source.equals(".") || source.equals(","))) {
            return ""; // no decimal point allowed when there are no decimal places
        }

        int separatorIndex = -1;
        int length = dest.length();
        for (int i = 0; i < length; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                separatorIndex = i;
                break;
            }
        }
        if (separatorIndex < 0) {
            return null; // separator was not found yet, no need to filter
        }

        if (source.equals(".") || source.equals(",")) {
            return ""; // no more separators are allowed, filter it out!
        }

        if (dend <= separatorIndex) {
            return null; // permit changes (deletion) before the separator
        }

        // With 2 places, "3.1" has length 3 and separator 1: 3 - 1 = 2 ≤ 2, so a digit is allowed.
        // "3.12" gives 4 - 1 = 3, so further digits are rejected.
        if (length - separatorIndex <= decimalPlaces) {
            return null; // permit additions if we have not reached decimal points
        }

        return ""; // filter all other additions by returning an empty string
    }
}
