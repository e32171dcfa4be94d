/*
 * Form service of the batch job grade/level change: which bills can be terminated, which employees
 * are busy in another bill, the termination reason page, and the grade/level range and schemes of
 * a job.
 */
package kd.tdc.tjga.business.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

public class BatchChangeGradeLevelFormService implements QuickChangeConstants {

    /** The bills among the ids that are resubmit, submitted, in approval or approved with an employee still to adjust. */
    public List<DynamicObject> getProcessingBills(List<Long> billIds) {
        DynamicObject[] bills = new HRBaseServiceHelper(BATCH_JOB_ENTITY).query("id,billno,billstatus,terreason,changeentry",
                new QFilter[] {new QFilter("id", "in", billIds), new QFilter("billstatus", "in", PROCESSING_BILL_STATUS),
                    new QFilter("changeentry.adjuststatus", "=", ADJUST_STATUS_WAIT)});
        return Arrays.asList(bills);
    }

    /** Opens the termination reason page modally; it calls back with {"iscofirm": true, "details": reason}. */
    public void showTerminatePage(AbstractFormPlugin plugin, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_terminationapply");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /** Talent file id -> a message naming the other processing bill in which that employee is still to adjust. */
    public Map<Long, String> getProcessingDataErrorMsg(List<Long> talentFileIds, String billno) {
        DynamicObject[] bills = new HRBaseServiceHelper(BATCH_JOB_ENTITY).query("billno,changeentry", new QFilter[] {
            new QFilter("billno", "!=", billno), new QFilter("billstatus", "in", PROCESSING_BILL_STATUS),
            new QFilter("changeentry.talentfileentry", "in", talentFileIds)});
        Map<Long, String> errorMsgs = new HashMap<>(talentFileIds.size());
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("changeentry")) {
                long talentFileId = row.getLong("talentfileentry.id");
                if (talentFileIds.contains(talentFileId) && ADJUST_STATUS_WAIT.equals(row.getString("adjuststatus"))) {
                    errorMsgs.put(talentFileId, ResManager.loadKDString("该员工在单据“{0}”中调整职级职等，处理完成前不可重复调整。",
                            "BatchChangeGradeLevelFormService_0", "tdc-tjga-business", bill.getString("billno")));
                }
            }
        }
        return errorMsgs;
    }

    /**
     * Ids of the scheme's rows whose seq lies between the seqs of the job's low and high grade (or
     * level); a bound not in the scheme leaves that side open. Every row with no job, none with no
     * scheme.
     */
    public List<Long> getGradeOrLevelRangeIds(DynamicObject job, String lowIdKey, String highIdKey, String seqKey,
                                              DynamicObject scheme) {
        if (scheme == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("entryentity");
        long lowSeq = job == null ? Long.MIN_VALUE : getSeq(rows, job.getLong(lowIdKey), seqKey, Long.MIN_VALUE);
        long highSeq = job == null ? Long.MAX_VALUE : getSeq(rows, job.getLong(highIdKey), seqKey, Long.MAX_VALUE);
        return rows.stream().filter(row -> row.getLong(seqKey) >= lowSeq && row.getLong(seqKey) <= highSeq)
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    private static long getSeq(DynamicObjectCollection rows, long rowId, String seqKey, long notFound) {
        return rows.stream().filter(row -> row.getLong("id") == rowId).map(row -> row.getLong(seqKey)).findFirst()
                .orElse(notFound);
    }

    /** The scheme of the job's grade (jobgradescm) or level (joblevelscm) range; 0 with none or no job. */
    public Long getJobGradeOrLevelScm(DynamicObject job, String scmKey) {
        if (job == null) {
            return 0L;
        }
        String lowKey = "jobgradescm".equals(scmKey) ? "lowjobgrade" : "lowjoblevel";
        return job.getLong(lowKey + "." + scmKey + ".id");
    }

    /** Sequence/family/class names of the job joined with "/", "-" for a blank one. */
    public String getAfterSeqFamilyClass(DynamicObject job) {
        return CommUtils.appendStr(nameOrDash(job, "jobseq.name"), "/", nameOrDash(job, "jobfamily.name"), "/",
                nameOrDash(job, "jobclass.name"));
    }

    private static String nameOrDash(DynamicObject job, String path) {
        return HRStringUtils.isEmpty(job.getString(path)) ? "-" : job.getString(path);
    }
}
