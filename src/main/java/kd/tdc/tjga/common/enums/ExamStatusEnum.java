/*
 * 考评状态 (examstatus) of a review row of a job assessment application bill.
 */
package kd.tdc.tjga.common.enums;

public enum ExamStatusEnum {

    /** 已考评 */
    ALREADY_EXAM("1");

    private final String value;

    ExamStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
