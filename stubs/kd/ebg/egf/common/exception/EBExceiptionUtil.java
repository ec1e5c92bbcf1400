/*
 * Stand-in for the gateway host's factory of service exceptions, which the callers throw.
 */
package kd.ebg.egf.common.exception;

public class EBExceiptionUtil {
    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message, null);
    }

    public static EBServiceException serviceException(Exception cause) {
        return cause instanceof EBServiceException ? (EBServiceException) cause : new EBServiceException(cause.getMessage(), cause);
    }

    public static EBServiceException serviceException(String message, Exception cause) {
        return new EBServiceException(message + cause.getMessage(), cause);
    }
}
