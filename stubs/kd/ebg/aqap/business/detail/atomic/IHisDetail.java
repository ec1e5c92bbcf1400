/*
 * Stand-in for the gateway host's mark of a detail service that also serves past dates.
 */
package kd.ebg.aqap.business.detail.atomic;

public interface IHisDetail extends IDetail {
}
