/*
 * Form plugin for a dialog where the user picks a change type, effective date, business unit, job,
 * grade and level schemes and values, and a reason. Choosing a job locks or unlocks the two scheme
 * fields and fills them. The job and scheme then limit the grade and level pickers to the job's
 * allowed range. Confirming with ok first checks that at least one field is filled, then sends the
 * filled values back to the parent view and closes the dialog.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tjga.business.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

public class BatchWrite extends AbstractFormPlugin implements BeforeF7SelectListener, QuickChangeConstants {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // This plugin is registered as the F7 listener for hrbu, jobgrade and joblevel.
        // beforeF7Select only changes the lookup for grade and level, so hrbu opens as it would
        // without the listener.
        BasedataEdit hrbu = this.getControl("hrbu");
        hrbu.addBeforeF7SelectListener(this);

        BasedataEdit jobgrade = this.getControl("jobgrade");
        jobgrade.addBeforeF7SelectListener(this);

        BasedataEdit joblevel = this.getControl("joblevel");
        joblevel.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Grade and level share one path and differ only in keys. For jobgrade, the scheme field
        // is jobgradescm, the range runs between lowjobgrade.id and highjobgrade.id with
        // jobgrade_seq as sort key, and the list is ordered by jobgradeseq ascending. joblevel
        // uses the matching level keys.
        if ("jobgrade".equals(key) || "joblevel".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject job = dataEntity.getDynamicObject("job");
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            //这里默认设置管控体系
            String scmKey = "jobgrade".equals(key) ? "jobgradescm" : "joblevelscm";
            DynamicObject scm = dataEntity.getDynamicObject(scmKey);

            String lowJobIdKey = "jobgrade".equals(key) ? "lowjobgrade.id" : "lowjoblevel.id";
            String highJobIdKey = "jobgrade".equals(key) ? "highjobgrade.id" : "highjoblevel.id";
            String sortKey = "jobgrade".equals(key) ? "jobgrade_seq" : "joblevel_seq";
            String sortStr = "jobgrade".equals(key) ? "jobgradeseq asc" : "joblevelseq asc";
            // The picker is limited to the ids returned for the job and scheme the form holds at
            // the moment it opens, so changing either one changes the range shown next time.
            List<Long> ids = formService.getGradeOrLevelRangeIds(job, lowJobIdKey, highJobIdKey, sortKey, scm);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", ids));
            formShowParameter.getListFilterParameter().setOrderBy(sortStr);
        }
    }


    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first change-set entry is read, and its new job value drives both scheme
        // fields.
        if ("job".equals(name)) {
            ChangeData[] changeDataArr = args.getChangeSet();
            DynamicObject job = (DynamicObject)changeDataArr[0].getNewValue();

            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            Long jobGradeScm = formService.getJobGradeOrLevelScm(job, "jobgradescm");
            // A scheme id of 0 from getJobGradeOrLevelScm leaves the field editable, and any other
            // id locks it. The id is written to the field either way, so a job with grade scheme 0
            // gives an enabled jobgradescm holding 0.
            boolean gradeScmEnable = jobGradeScm == 0L;

            this.getView().setEnable(gradeScmEnable, "jobgradescm");
            this.getModel().setValue("jobgradescm", jobGradeScm);

            Long jobLevelScm = formService.getJobGradeOrLevelScm(job, "joblevelscm");
            boolean levelScmEnable = jobLevelScm == 0L;

            this.getView().setEnable(levelScmEnable, "joblevelscm");
            this.getModel().setValue("joblevelscm", jobLevelScm);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // Server-side check for ok: when all nine entry fields are null, the user is asked to fill
        // at least one and the operation is cancelled.
        if ("ok".equals(opKey)) {
            // 服务器端判断非空，至少填写一个字段
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object changetype = dataEntity.get("changetype");
            Object changeeffdate = dataEntity.get("changeeffdate");
            Object hrbu = dataEntity.get("hrbu");
            Object job = dataEntity.get("job");
            Object jobGradeScm = dataEntity.get("jobgradescm");
            Object jobGrade = dataEntity.get("jobgrade");
            Object jobLevelScm = dataEntity.get("joblevelscm");
            Object jobLevel = dataEntity.get("joblevel");
            Object changereason = dataEntity.get("changereason");

            if (CommUtils.allObjectNull(
                new Object[] {changetype, changeeffdate, hrbu, job, jobGradeScm, jobGrade, jobLevelScm, jobLevel,
                    changereason})) {
                String confirmStr = ResManager.loadKDString("请至少填写一项调整信息。", "BatchWrite_1", "tdc-tjga-formplugin");
                this.getView().showMessage(confirmStr);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only non-empty fields go into the returned map, so an unset field leaves no key.
        // Base-data fields are sent as their ids, while change type, date and reason are sent as
        // stored.
        if ("ok".equals(operateKey)) {
            Map<String, Object> returnDataMap = new HashMap<>(16);
            DynamicObject dataEntity = this.getModel().getDataEntity();

            if (!HRObjectUtils.isEmpty(dataEntity.get("changetype"))) {
                returnDataMap.put("changetype", dataEntity.get("changetype"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("changeeffdate"))) {
                returnDataMap.put("changeeffdate", dataEntity.get("changeeffdate"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("hrbu"))) {
                returnDataMap.put("hrbu", dataEntity.get("hrbu.id"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("job"))) {
                // Choosing a job also adds seqfamclass, the text that getAfterSeqFamilyClass builds
                // for that job.
                returnDataMap.put("job", dataEntity.get("job.id"));
                DynamicObject job = dataEntity.getDynamicObject("job");
                BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
                returnDataMap.put("seqfamclass", formService.getAfterSeqFamilyClass(job));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("jobgradescm"))) {
                returnDataMap.put("jobgradescm", dataEntity.get("jobgradescm.id"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("jobgrade"))) {
                returnDataMap.put("jobgrade", dataEntity.get("jobgrade.id"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("joblevelscm"))) {
                returnDataMap.put("joblevelscm", dataEntity.get("joblevelscm.id"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("joblevel"))) {
                returnDataMap.put("joblevel", dataEntity.get("joblevel.id"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("changereason"))) {
                returnDataMap.put("changereason", dataEntity.get("changereason"));
            }
            // The map is handed to the parent view first, and the dialog is closed afterwards.
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }
}
