/*
 * Stand-in for the gateway host's creator of detail sequence ids, a kind of bank service.
 */
package kd.ebg.egf.common.framework.bank.api;

public interface IBankDetailSeqIDCreator extends IBankService {
}
