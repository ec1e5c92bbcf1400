/*
 * Stand-in for the gateway host's country codes of a country.
 */
package kd.ebg.egf.common.framework.bank.info;

import lombok.Value;

@Value
public class CountryISOCode {
    String numberCode;
}
