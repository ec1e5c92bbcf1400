/*
 * Stand-in for the gateway host's payment states.
 */
package kd.ebg.aqap.common.entity.biz.status;

public enum PaymentState {
    UNKNOWN, SUBMITED, SUCCESS, FAIL
}
