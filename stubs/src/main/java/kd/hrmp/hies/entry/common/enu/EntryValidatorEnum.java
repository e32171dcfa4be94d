/* Stand-in for the host platform: the kinds of entry import validators. */
package kd.hrmp.hies.entry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
