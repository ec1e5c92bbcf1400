/*
 * Stand-in for the gateway host's creator of batch sequence ids, a kind of bank service.
 */
package kd.ebg.egf.common.framework.bank.api;

public interface IBankBatchSeqIDCreator extends IBankService {
}
