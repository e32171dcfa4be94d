/*
 * Shows the review record of a job assessment application: the status of its exam arrangement and
 * the names of its reviewers and decider, a committee member before a platform user.
 */
package kd.tdc.tjga.business.formservice;

import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;

/**
 * Builds the one-line review summary of a job assessment application, with each person shown by
 * committee member first and platform user second.
 */
public class ExamArrangeFormService {

    /**
     * Reads only the reviewer and decider fields of the bill and the status of its exam
     * arrangement, then writes all three into the label named by containerKey; a missing bill
     * leaves the label untouched.
     */
    public void showArrangeReviewInfo(AbstractFormPlugin plugin, Long billId, String containerKey) {
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById(
                "reviewevaluateentry.exammem,reviewevaluateentry.examsysuser,resolutemem,resoluteuser", billId);
        if (applyBill == null) {
            return;
        }
        DynamicObject[] examArranges = ExamArrangeRepository.queryExamArranges("examinestatus",
                new QFilter[] {new QFilter("assessapply", "=", billId)});
        // Without an arrangement the status is empty; otherwise only the first arrangement
        // returned counts, and a code that the enum does not know is shown as the raw code.
        String status = examArranges.length == 0 ? "" : ExamArrangeStatusEnum.getName(examArranges[0].getString("examinestatus"));
        // Rows whose getName result is null are dropped, so they leave no empty slot between the
        // commas.
        String examiners = applyBill.getDynamicObjectCollection("reviewevaluateentry").stream()
                .map(row -> getName(row.getDynamicObject("exammem"), row.getDynamicObject("examsysuser")))
                .filter(Objects::nonNull).collect(Collectors.joining(","));
        String decider = getName(applyBill.getDynamicObject("resolutemem"), applyBill.getDynamicObject("resoluteuser"));
        Label container = plugin.getView().getControl(containerKey);
        container.setText(ResManager.loadKDString("评审状态：{0}；评审委员：{1}；决策人：{2}", "ExamArrangeFormService_0",
                "tdc-tjga-business", status, examiners, decider == null ? "" : decider));
    }

    /** The committee member's name, else the platform user's, else null. */
    private static String getName(DynamicObject member, DynamicObject user) {
        // A set member always wins, and the user is then not read.
        return member != null ? HRDyObjectPropUtil.getName(member) : HRDyObjectPropUtil.getName(user);
    }
}
