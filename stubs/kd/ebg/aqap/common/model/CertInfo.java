/*
 * Stand-in for the gateway host's stored key file of a bank login.
 */
package kd.ebg.aqap.common.model;

import lombok.Value;

@Value
public class CertInfo {
    String fileContent;
}
