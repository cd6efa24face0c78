package com.pririnor.taxiapp.Common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pririnor.taxiapp.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Common {

    /**
     * pValue must not be null, because unboxing a null Float throws NullPointerException. 3.14159f
     * gives "3.14" and 2f gives "2.00".
     */
    public static String getTwoDecimalsString(final Float pValue) {
        return getDecimalWithFormat(pValue).toPlainString();
    }

    /**
     * The nearest multiple of five; a value halfway between two multiples goes up.
     */
    public static int roundFiveMultiple(final Float pValue) {
        // 642.4 / 5 = 128.48 rounds to 128, giving 640; 642.5 / 5 = 128.5 rounds to 129, giving
        // 645.
        return Math.round(pValue / 5f) * 5;
    }

    public static BigDecimal getDecimalWithFormat(final Float pValue) {
        // This rounds the float's exact binary value, not its printed digits.
        return new BigDecimal(pValue).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The first account on the device whose name is an e-mail address, or an empty string.
     */
    public static String getPrincipalAccount(final Context pContext) {
        for (Account account : AccountManager.get(pContext).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    public static MixpanelAPI getMixpanelInstance(final Context pContext) {
        return MixpanelAPI.getInstance(pContext, pContext.getString(R.string.mixpanel_token));
    }
}
