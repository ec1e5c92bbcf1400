/*
 * Stand-in for the gateway host's base of payment services.
 */
package kd.ebg.aqap.business.payment.atomic;

public abstract class AbstractPayImpl implements IPay {
}
