/*
 * 评审流程状态 (examinestatus) of an exam arrangement.
 */
package kd.tdc.tjga.common.enums.examarrange;

import java.util.Arrays;

public enum ExamArrangeStatusEnum {

    NOT_ARRANGED("1", "待安排"),
    NOT_START("2", "待启动");

    private final String status;

    private final String name;

    ExamArrangeStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    /** The name of a status value, or the value itself when it is not one of these. */
    public static String getName(String status) {
        return Arrays.stream(values()).filter(value -> value.status.equals(status)).map(value -> value.name)
                .findFirst().orElse(status);
    }
}
