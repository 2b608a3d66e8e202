package rsea.tool.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneManager {

    /**
     * The number as it is written inside the phone's country, e.g. "+821012345678" in Korea gives
     * "010-1234-5678". A number that can't be formatted is returned as it is.
     */
    public static String getGeneralPhone(Context context, String phone) {
        if (StringUtils.isEmpty(phone)) return "";
        String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        if (StringUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        String formatted = PhoneNumberUtils.formatNumber(phone, country.toUpperCase(Locale.ROOT));
        return formatted == null ? phone : formatted;
    }
}
