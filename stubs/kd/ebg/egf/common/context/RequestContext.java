/*
 * Stand-in for the gateway host's context of the request being served: the bank login, the
 * customer, and the bank parameters (login and front fields) by key.
 */
package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class RequestContext {
    private String bankLoginID;
    private String customId;
    private Map<String, String> bankParameters = new HashMap<>();
}
