/*
 * Stand-in for the gateway host's country lookup, handing on to the nv-i18n country codes.
 */
package kd.ebg.aqap.common.utils;

import com.neovisionaries.i18n.CountryCode;

import kd.ebg.egf.common.framework.bank.info.CountryISOCode;

public class ISOCountryUtils {
    private static final ISOCountryUtils INSTANCE = new ISOCountryUtils();

    public static ISOCountryUtils getInstance() {
        return INSTANCE;
    }

    /** By the English name, ignoring case. */
    public CountryISOCode getCountryInfoByName(String name) {
        for (CountryCode code : CountryCode.values()) {
            if (code.getNumeric() >= 0 && code.getName().equalsIgnoreCase(name)) {
                return info(code);
            }
        }
        return null;
    }

    /** By the two- or three-letter code. */
    public CountryISOCode getCountryInfo(String code) {
        CountryCode country = code == null ? null : CountryCode.getByCode(code, false);
        return country == null || country.getNumeric() < 0 ? null : info(country);
    }

    private static CountryISOCode info(CountryCode code) {
        return new CountryISOCode(String.format("%03d", code.getNumeric()));
    }
}
