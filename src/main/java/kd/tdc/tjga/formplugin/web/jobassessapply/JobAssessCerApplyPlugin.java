/*
 * Drives the edit form of a job-assessment application bill. Before binding it fills the header
 * card and the review-record tabs, and locks the form to view mode unless the bill is waiting to
 * apply. After binding it shows the terminate button only while the assessment can still be
 * stopped. Termination runs in three steps that must happen in order: terminate_bill re-checks the
 * stored status and opens a modal reason dialog, the dialog's close callback stores the reason as
 * the custom parameter terReason and fires terminate_don, and a successful terminate_don
 * terminates the bill through the application service and refreshes the view. The form's custom
 * parameters are the only state carried between these steps.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.business.domain.repository.ApplyBillRepository;
import kd.tdc.tjga.business.domain.repository.ExamArrangeRepository;
import kd.tdc.tjga.business.formservice.ExamArrangeFormService;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * @description：任职资格申请界面插件
 */
public class JobAssessCerApplyPlugin extends HRDataBaseEdit implements JobAssessApplyConstants {
    /**
     * Action id that ties the reason dialog opened in showTerminateDialog to its handling in
     * closedCallBack; both places must use this same value or the returned reason is never acted
     * on.
     */
    private static final  String SINGLETERMINATION = "singleTermination";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The grid listener is attached during initialization so it is in place before the review
        // entry rows are packed for display.
        this.initEntryOption();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 单据头页面信息展示
        TjgaFormService.showHeadBillCard(getView(), "billno", "org.name", "submiter.name", "submiter.number", "submittime");

        // 初始化评审记录
        assessRecordTab();

        // 根据单据状态设置表单界面状态
        setViewStatusByAssessStatus();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        DynamicObject applyBill = this.getModel().getDataEntity();
        String assessStatus = applyBill.getString("assessstatus");

        // A processing bill keeps terminate visible unless it sits at the result-approval node
        // with approval status "20", the same pair that checkAssessStatus rejects; a bill waiting
        // to apply can be terminated but has its flow chart button hidden; every other status
        // hides terminate.
        if (AssessStatusEnum.PROCESSING.getValue().equals(assessStatus)) {
            String assessNode = applyBill.getString("assessnode");
            String approvalStatus = applyBill.getString("approvalstatus");
            // 已在结果审批中，不可终止
            if (AssessNodeEnum.RESULT_APPROVAL.getValue().equals(assessNode) && "20".equals(approvalStatus)) {
                this.getView().setVisible(Boolean.FALSE, "terminate_bill");
            } else {
                this.getView().setVisible(Boolean.TRUE, "terminate_bill");
            }
        } else if (AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            this.getView().setVisible(Boolean.TRUE, "terminate_bill");
            this.getView().setVisible(Boolean.FALSE, "bar_viewflowchart");
        } else {
            this.getView().setVisible(Boolean.FALSE, "terminate_bill");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only form operations are examined. If terminate_bill fails the stored-status check it is
        // cancelled; otherwise the reason dialog opens, and the real termination waits for
        // terminate_don, which is fired after the dialog closes.
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate)source;
            String operateKey = button.getOperateKey();
            if ("terminate_bill".equals(operateKey)) {
                if (!checkAssessStatus()) {
                    args.setCancel(Boolean.TRUE);
                    return;
                }

                // 单据终止前，先填写终止原因
                showTerminateDialog(args);
            }
        }
    }

    /**
     * <p>校验评审状态<br/>
     *  1. 评审状态非进行中和待申请时，阻断申请单操作并提示重新打开页面；<br/>
     *  2. 结果审批中阻断终止操作
     */
    private boolean checkAssessStatus() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkId = dataEntity.getPkValue();

        // Status is read from the repository by primary key rather than from the model, so a bill
        // changed elsewhere since the page opened is caught; for example, a stored status that is
        // no longer processing or waiting to apply yields the reopen-page error and false.
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("assessstatus,assessnode,approvalstatus,billno", pkId);

        String assessStatus = applyBill.getString("assessstatus");
        if (!AssessStatusEnum.PROCESSING.getValue().equals(assessStatus) && !AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            String errorMsg = ResManager.loadKDString("操作失败，该单据评定状态已更新，请重新打开页面。",
                    "JobAssessCerApplyPlugin_0", "tdc-tjga-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        // 评审状态为进行中或待申请时，需要校验是否在结果审批中
        String assessNode = applyBill.getString("assessnode");
        String approvalStatus = applyBill.getString("approvalstatus");
        // 已在结果审批中，不可终止
        if (AssessNodeEnum.RESULT_APPROVAL.getValue().equals(assessNode) && "20".equals(approvalStatus)) {
            // The bill number fills the %1$s slot of the localized message, and Locale.ROOT keeps
            // the formatting independent of the user's locale.
            this.getView().showErrorNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("“%1$s”已在审批中，不可终止。",
                            "JobAssessCerApplyPlugin_1", "tdc-tjga-formplugin", new Object[0]),
                            applyBill.getString("billno")));
            return false;
        }

        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        final String operateKey = args.getOperateKey();

        // Runs only when terminate_don succeeded; terReason was put into the custom parameters by
        // closedCallBack just before that operation was invoked. The bill is re-queried with the
        // listed fields, including the review entries' exam status, rather than handed over from
        // the model entity.
        if ("terminate_don".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String terReason = String.valueOf(customParams.get("terReason"));
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object pkId = dataEntity.getPkValue();
            DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("assessstatus,billno,terreason,approvalid,resolutestatus,recheckstatus,approvalstatus,terminatetime,terminaterid,assessnode,assessresult,reviewevaluateentry,reviewevaluateentry.examstatus", pkId);
            JobAssessApplicationService.batchTermination(new DynamicObject[] {applyBill}, terReason);
            // Refresh reloads the bill so the bindings and button visibility follow its new
            // status, and the flow chart button that afterBindData hides for waiting bills is
            // shown again.
            this.getView().invokeOperation("refresh");
            this.getView().setVisible(Boolean.TRUE, "bar_viewflowchart");
        } else if (HRStringUtils.equals(operateKey, "viewchart")) {
            Long pkId = this.getModel().getDataEntity().getLong("id");
            // Opens the workflow chart for this bill's id on the current page.
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), pkId);
        } else if (HRStringUtils.equals("submit", operateKey)) {
            // After submit the form is refreshed and the flow chart button is re-shown, because
            // afterBindData hides it while the bill is still waiting to apply.
            this.getView().invokeOperation("refresh");
            this.getView().setVisible(Boolean.TRUE, "bar_viewflowchart");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SINGLETERMINATION.equals(actionId)) {
            Map<String, Object> returnMap = (Map) closedCallBackEvent.getReturnData();
            // Missing or empty return data ends the flow here, so terminate_don is never invoked
            // and the bill is not terminated.
            if (Objects.isNull(returnMap) || returnMap.isEmpty()) {
                return;
            }

            // The reason is stored in the form's custom parameters, where afterDoOperation reads
            // it back once terminate_don completes.
            this.getView().getFormShowParameter().setCustomParam("terReason", String.valueOf(returnMap.get("terReason")));
            this.getView().invokeOperation("terminate_don");
        }
    }

    /**
     * Checks the model's status, not the stored one, and cancels the operation if it is neither
     * processing nor waiting to apply. Otherwise it opens tjga_terminationapply modally with a
     * one-element billIdList holding this bill's id and terminateFlag set to terminate_bill, and
     * routes the dialog's close back under SINGLETERMINATION.
     */
    public void showTerminateDialog(BeforeDoOperationEventArgs args) {
        DynamicObject currDyn = this.getModel().getDataEntity();
        Long applyBillId = currDyn.getLong("id");
        String assessStatus = currDyn.getString("assessstatus");
        if (!AssessStatusEnum.PROCESSING.getValue().equals(assessStatus) && !AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            args.setCancel(true);
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_terminationapply");
        Map<String, Object> customMap = Maps.newHashMap();
        List<Long> billIdList = new ArrayList<>();
        billIdList.add(applyBillId);
        customMap.put("billIdList", billIdList);
        customMap.put("terminateFlag", "terminate_bill");
        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, SINGLETERMINATION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 分录执行结果操作列控制
     */
    private void initEntryOption() {
        EntryGrid entryGrid = getControl("reviewevaluateentry");
        // The listener runs per cell as the grid packs its data, so each row's viewdetails item is
        // judged by that row's own exam status and hidden unless it equals the already-examined
        // value.
        entryGrid.addPackageDataListener(pkEvent -> {
            String examStatus = (String)pkEvent.getRowData().get("examstatus");
            // Only the operation column keyed operate is changed; its format value is the list of
            // action items shown for that row.
            if(pkEvent.getSource() instanceof OperationColumn && "operate".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())){
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if("viewdetails".equalsIgnoreCase(operationColItem.getOperationKey()) &&
                            !HRStringUtils.equals(examStatus, ExamStatusEnum.ALREADY_EXAM.getValue())){ //未考评时，不能查看明细
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 评审记录展示
     */
    private void assessRecordTab(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 数据复核页签：在未进入数据复核之前隐藏该页签
        String reCheckRes = dataEntity.getString("recheckres");
        if(StringUtils.isNotEmpty(reCheckRes)){
            this.getView().setVisible(Boolean.TRUE, "datareviewpanel");
        }else {
            this.getView().setVisible(Boolean.FALSE, "datareviewpanel");
        }


        // 判断是否存在 考评安排 如果不存在则隐藏 复议、终裁
        boolean isShowExaminers = ExamArrangeRepository.isExistsByApplyBillId(this.getModel().getDataEntity().getLong("id"));
        this.getView().setVisible(isShowExaminers, "reviewpanel", "deciderpanel");


        // 设置 评审记录的值
        Long id = this.getModel().getDataEntity().getLong("id");
        // The form service fills the review-record values into the arrangereviewflex container
        // whether or not the panels above are visible.
        new ExamArrangeFormService().showArrangeReviewInfo(this, id, "arrangereviewflex");

        // 如果 数据复核、实际参评人员、结果审核、复议、终裁 都未展示，则展示提示
        if(StringUtils.isNotEmpty(reCheckRes) || isShowExaminers){
            this.getView().setVisible(Boolean.FALSE, "nodatapanel");
        }else {
            // 都未展示
            this.getView().setVisible(Boolean.TRUE, "nodatapanel");
        }

    }

    /**
     * 根据单据状态设置表单界面状态
     * @Return: void
     */
    private void setViewStatusByAssessStatus() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String assessStatus = dataEntity.getString("assessstatus");
        // Every status other than waiting to apply makes the form read-only, so only a bill
        // waiting to apply stays editable.
        if (!AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
