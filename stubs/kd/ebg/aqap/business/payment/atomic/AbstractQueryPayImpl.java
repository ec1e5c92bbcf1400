/*
 * Stand-in for the gateway host's base of payment status services.
 */
package kd.ebg.aqap.business.payment.atomic;

public abstract class AbstractQueryPayImpl implements IQueryPay {
}
