/*
 * Stand-in for the gateway host's show condition of a field: shown when the field named has the
 * value given, or, with a leading "!", any other value.
 */
package kd.ebg.egf.common.model.bank;

public record ShowByFieldAndVal(String field, String val) {
}
