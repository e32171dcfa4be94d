/*
 * Names of the batch job grade/level change: the entities it reads and the status values of its
 * bill (billstatus) and of the bill's employee rows (changeentry.adjuststatus).
 */
package kd.tdc.tjga.common.constants;

import java.util.Arrays;
import java.util.List;

public interface QuickChangeConstants {

    /** 批量调整职等职级单 */
    String BATCH_JOB_ENTITY = "tjga_batchjob";

    /** 职务 */
    String JOB_ENTITY = "hbjm_jobhr";

    /** 职等方案 */
    String JOB_GRADE_SCM_ENTITY = "hbjm_jobgradescmhr";

    /** 职级方案 */
    String JOB_LEVEL_SCM_ENTITY = "hbjm_joblevelscmhr";

    /** 人才档案 */
    String TALENT_FILE_ENTITY = "tdcs_talentfile";

    /** 员工当前任职 */
    String EMP_JOB_ENTITY = "hrpi_empjobrel";

    /** 单据状态：待重新提交、已提交、审批中、审批通过 */
    List<String> PROCESSING_BILL_STATUS = Arrays.asList("G", "B", "D", "C");

    /** 调整状态：待调整 */
    String ADJUST_STATUS_WAIT = "1";

    /** 调整状态：已终止 */
    String ADJUST_STATUS_TERMINATED = "3";
}
