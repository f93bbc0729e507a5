/*
 * Converts amounts between floats and display strings.
 */
package com.weldenix.activity.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyUtils {

    /**
     * US locale currency format: 1234.5f gives "$1,234.50".
     */
    public static String getValueString(float amount) {
        Locale locale = Locale.US;
        Currency.getInstance(locale);
        final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

        return currencyFormatter.format(amount);
    }

    public static String formatCurrencyString(float number) {
        // Grouped, two decimals, no symbol: 1234.5f gives "1,234.50".
        final DecimalFormat formatter = new DecimalFormat("#,##0.00");
        String formatted = formatter.format(number);

        return formatted;
    }

    public static float getNumericValue(String valueStr) {
        // Null or empty text reads as 0; commas are stripped so "1,234.50" parses to 1234.5, while
        // other text such as "$5" makes parseFloat throw NumberFormatException.
        if (TextUtils.isEmpty(valueStr)) {
            valueStr = "0";
        }
        valueStr = valueStr.replace(",", "");
        return Float.parseFloat(valueStr);
    }
}
