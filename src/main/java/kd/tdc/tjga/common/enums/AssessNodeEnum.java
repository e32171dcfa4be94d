/*
 * 评定环节 (assessnode) of a job assessment application bill.
 */
package kd.tdc.tjga.common.enums;

public enum AssessNodeEnum {

    /** 结果审批 */
    RESULT_APPROVAL("6");

    private final String value;

    AssessNodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
