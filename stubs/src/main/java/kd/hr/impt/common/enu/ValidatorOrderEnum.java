/* Stand-in for the host platform: whether a validator runs before or after the basic checks. */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
