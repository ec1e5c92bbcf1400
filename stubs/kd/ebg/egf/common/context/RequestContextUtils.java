/*
 * Stand-in for the gateway host's access to the current request context, kept per thread.
 */
package kd.ebg.egf.common.context;

public class RequestContextUtils {
    private static final ThreadLocal<RequestContext> CONTEXT = ThreadLocal.withInitial(RequestContext::new);

    public static RequestContext getRequestContext() {
        return CONTEXT.get();
    }

    public static void setRequestContext(RequestContext context) {
        CONTEXT.set(context);
    }

    public static String getBankParameterValue(String key) {
        return getRequestContext().getBankParameters().get(key);
    }

    public static String getCharset() {
        return getBankParameterValue("charset");
    }

    public static String getExchangeProtocol() {
        return getBankParameterValue("exchangeProtocol");
    }

    public static String getCustomId() {
        return getRequestContext().getCustomId();
    }
}
