/*
 * 评定状态 (assessstatus) of a job assessment application bill.
 */
package kd.tdc.tjga.common.enums;

public enum AssessStatusEnum {

    /** 待申请 */
    WAITAPPLY("1"),
    /** 进行中 */
    PROCESSING("2"),
    /** 已终止 */
    TERMINATED("4");

    private final String value;

    AssessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
