/*
 * Names of the job assessment application: its bill entity and the exam arrangement entity.
 */
package kd.tdc.tjga.common.constants;

public interface JobAssessApplyConstants {

    /** 任职资格评定申请单 */
    String APPLY_BILL_ENTITY = "tjga_jobassessapply";

    /** 评审安排 */
    String EXAM_ARRANGE_ENTITY = "tjga_examschedule";
}
