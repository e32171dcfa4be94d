/*
 * Queries of exam arrangements (tjga_examschedule).
 */
package kd.tdc.tjga.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;

/**
 * Reads exam arrangements through one shared helper.
 */
public class ExamArrangeRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(JobAssessApplyConstants.EXAM_ARRANGE_ENTITY);

    /**
     * Passes the fields and filters straight through to the helper.
     */
    public static DynamicObject[] queryExamArranges(String fields, QFilter[] filters) {
        return HELPER.query(fields, filters);
    }

    /** Whether an arrangement of the given application bill exists. */
    public static boolean isExistsByApplyBillId(long applyBillId) {
        // Checks for any arrangement whose assessapply field points at the bill. No records are
        // loaded.
        return HELPER.isExists(new QFilter[] {new QFilter("assessapply", "=", applyBillId)});
    }
}
