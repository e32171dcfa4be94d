/*
 * Controls the terminate_list action of a bill list in three steps. beforeDoOperation cancels the
 * action when none of the selected bills qualify. afterDoOperation opens a reason page with
 * callback id terminate_list_callback when the action succeeds. closedCallBack runs only on
 * confirmation: it checks the selection again, invokes terminate with the reason, and reports full
 * or partial success, or the operation's own result when it fails. Which bills qualify is decided by
 * BatchChangeGradeLevelFormService.getProcessingBills, which is queried both before the page opens
 * and at confirmation.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.formservice.TjgaFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;

/**
 * @description: *批量调整职等级*列表插件：继承HRDataBaseList实现终止功能和提示信息
 */
public class BatchChangeGradeLevelList extends HRDataBaseList implements QuickChangeConstants {

    /**
     * Only terminate_list is intercepted; other operations get only the base class handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("terminate_list".equals(operateKey)) {
            // Cancelling here means the terminate_list operation does not run.
            if (!canTerminate()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验选中单据是否可终止
     */
    public boolean canTerminate() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // An empty selection returns true and does not block the operation.
        if (HRArrayUtils.isEmpty(primaryKeyValues)) {
            return true;
        }
        // Primary keys are cast to Long and passed to the service, which returns the selected
        // bills it treats as terminable.
        List<Long> allSelectedIds = Arrays.stream(primaryKeyValues)
                .map(o -> (Long) o)
                .collect(Collectors.toList());

        // 获取可操作的单据
        List<DynamicObject> processingBills = new BatchChangeGradeLevelFormService().getProcessingBills(allSelectedIds);

        // 选中单据均不可终止时，直接提示错误
        if (HRCollUtil.isEmpty(processingBills)) {
            String listStr = ResManager.loadKDString("仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。",
                    "BatchChangeGradeLevelList_1",
                    "tdc-tjga-formplugin",
                    new Object[0]);
            // The error appears only when not a single selected bill qualifies; a mix of
            // qualifying and non-qualifying bills passes here and is sorted out after
            // confirmation.
            this.getView().showErrorNotification(listStr);
            return false;
        }

        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("terminate_list".equals(operateKey)) {
            // The reason page opens only after a successful terminate_list, and its close event
            // returns with terminate_list_callback.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                new BatchChangeGradeLevelFormService().showTerminatePage(this, "terminate_list_callback");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("terminate_list_callback".equals(actionId)) {
            // The returned map is expected to carry iscofirm and details; a missing map, a missing
            // flag or a false flag ends the callback without terminating.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // 终止原因弹窗点击确认时才执行终止
            if (!HRMapUtils.isEmpty(returnData)
                    && returnData.get("iscofirm") != null
                    && (Boolean) returnData.get("iscofirm")
            ) {
                // The selection and the qualifying bills are computed again here in the same way
                // as in canTerminate, because this runs in a separate event.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                if (HRArrayUtils.isEmpty(primaryKeyValues)) {
                    return;
                }
                List<Long> allSelectedIds = Arrays.stream(primaryKeyValues)
                        .map(o -> (Long) o)
                        .collect(Collectors.toList());

                // 获取可操作的单据
                List<DynamicObject> processingBills = new BatchChangeGradeLevelFormService().getProcessingBills(allSelectedIds);

                // 选中单据均不可终止时，直接提示错误
                if (HRCollUtil.isEmpty(processingBills)) {
                    String listStr = ResManager.loadKDString("仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。",
                            "BatchChangeGradeLevelList_1",
                            "tdc-tjga-formplugin",
                            new Object[0]);
                    this.getView().showErrorNotification(listStr);
                    return;
                }

                OperateOption operateOption = OperateOption.create();
                // The reason text from details is passed to the terminate operation as the
                // terreason variable.
                operateOption.setVariableValue("terreason", returnData.get("details").toString());
                // A failed operation shows its own result; otherwise the messages below are built
                // from the counts computed before this call.
                OperationResult operationResult = this.getView().invokeOperation("terminate", operateOption);
                if (!operationResult.isSuccess()) {
                    this.getView().showOperationResult(operationResult);
                    return;
                }

                // Example: with 5 selected and 5 qualifying, a plain success message is shown;
                // with 5 selected and 3 qualifying, the summary branch runs with 3 succeeded and 2
                // failed.
                if (allSelectedIds.size() == processingBills.size()) {
                    String successStr = ResManager.loadKDString("终止成功。",
                            "BatchChangeGradeLevelList_3",
                            "tdc-tjga-formplugin",
                            new Object[0]);
                    this.getView().showSuccessNotification(successStr);
                    getView().invokeOperation("refresh");
                } else if (allSelectedIds.size() > processingBills.size()) {
                    // Qualifying ids go into a set so each selected row can be checked quickly;
                    // each row not in the set gets its own message naming its bill number.
                    Set<Long> processingIds = processingBills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                    List<String> errorMsgs = new ArrayList<>(16);
                    for (ListSelectedRow row : selectedRows) {
                        if (processingIds.contains(row.getPrimaryKeyValue())) {
                            continue;
                        }
                        String errorStr = ResManager.loadKDString("{0}：仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。",
                                "BatchChangeGradeLevelList_5",
                                "tdc-tjga-formplugin",
                                row.getBillNo());
                        errorMsgs.add(errorStr);
                    }

                    // The title placeholders are the total, the qualifying count and their
                    // difference; the list holds one line per non-qualifying bill.
                    String title = ResManager.loadKDString("共{0}条数据，终止成功{1}条，失败{2}条。",
                            "BatchChangeGradeLevelList_4",
                            "tdc-tjga-formplugin",
                            allSelectedIds.size(), processingBills.size(), allSelectedIds.size() - processingBills.size());
                    new TjgaFormService().showBosOperationResult(title, errorMsgs, this);
                    // The list is refreshed after either message so the grid shows the new bill
                    // states.
                    getView().invokeOperation("refresh");
                }
            }
        }
    }
}
