/*
 * Stand-in for the gateway host's connection settings of one exchange with the bank: the URI and
 * the HTTP headers a service asks for.
 */
package kd.ebg.egf.common.framework.communication;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectionFactory {
    private String uri;
    private final Map<String, String> httpHeaders = new LinkedHashMap<>();

    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }
}
