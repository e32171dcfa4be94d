/*
 * Opens job assessment bills in FormView and checks which labels, panels, buttons and form status
 * follow from each stored status. It then drives the terminate, flow chart and submit operations
 * and the batch termination service, reading results back from the store. Each test clears the
 * store and sets admin as the current user, so terminaterid is compared with admin's id. A bill
 * must be saved before it is opened, since open passes only its id. stored re-reads the stored
 * record, which lets a test change a bill behind an open view.
 */
package kd.tdc.tjga;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.example.Records.row;
import static kd.tdc.tjga.example.Records.rows;
import static kd.tdc.tjga.example.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.Store;
import kd.tdc.tjga.business.application.jobassessapply.JobAssessApplicationService;
import kd.tdc.tjga.formplugin.web.nomination.EmployeeEntryListDataProvider;

class JobAssessApplyTest {

    private static final String BILL = "tjga_jobassessapply";

    private DynamicObject admin;

    @BeforeEach
    void setUp() {
        Store.clear();
        admin = save("bos_user", "number", "U001", "name", "张管理");
        RequestContext.get().setCurrUserId(admin.getLong("id"));
    }

    private static FormView open(DynamicObject bill) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(bill.getLong("id"));
        return FormView.open(parameter);
    }

    private static DynamicObject stored(DynamicObject bill) {
        return Store.get(BILL, bill.getLong("id"));
    }

    /**
     * Casts the control to Label, so the key must name a label control.
     */
    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void openingBillShowsCardPanelsAndReviewRecord() {
        // A bill in status 2 at node 3 with a member review row (examstatus 1) and a user review
        // row (examstatus 0). The card shows the submit time to the minute, and the review summary
        // joins reviewers in row order.
        DynamicObject bill = save(BILL, "billno", "JA-001", "org", save("bos_org", "name", "华东人力"), "submiter", admin,
                "submittime", Date.valueOf("2026-11-02"), "assessstatus", "2", "assessnode", "3", "reviewevaluateentry", rows(
                row("exammem", save("tdcs_certmemberentry", "name", "孙委员"), "examstatus", "1"),
                row("examsysuser", save("bos_user", "name", "李评委"), "examstatus", "0")),
                "resoluteuser", save("bos_user", "name", "王决策"));
        // A schedule pointing at this bill; the bill in panelsAndButtonsFollowStatus has none, and
        // its summary shows blank fields.
        save("tjga_examschedule", "assessapply", bill, "examinestatus", "1");
        FormView view = open(bill);
        assertEquals(asList("JA-001", "华东人力", "张管理", "U001", "2026-11-02 00:00"), asList(text(view, "card_billno"),
                text(view, "card_org_name"), text(view, "card_submiter_name"), text(view, "card_submiter_number"),
                text(view, "card_submittime")));
        assertEquals("评审状态：待安排；评审委员：孙委员,李评委；决策人：王决策", text(view, "arrangereviewflex"));
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertTrue(view.isVisible("terminate_bill") && view.isVisible("bar_viewflowchart"));
        assertTrue(view.isVisible("reviewpanel") && view.isVisible("deciderpanel"));
        assertFalse(view.isVisible("nodatapanel") || view.isVisible("datareviewpanel"));
        EntryGrid grid = view.getControl("reviewevaluateentry");
        // The first packed item of grid row 0 is visible and that of row 1 hidden; the two rows
        // differ in examstatus and in member versus user.
        assertTrue(grid.getPackedItems(0).get(0).isVisible());
        assertFalse(grid.getPackedItems(1).get(0).isVisible());
    }

    @Test
    void panelsAndButtonsFollowStatus() {
        // Status 1 opens editable, with termination shown but no flow chart and only the no-data
        // panel.
        FormView waiting = open(save(BILL, "assessstatus", "1"));
        assertEquals(OperationStatus.EDIT, waiting.getStatus());
        assertTrue(waiting.isVisible("terminate_bill"));
        assertFalse(waiting.isVisible("bar_viewflowchart"));
        assertFalse(waiting.isVisible("reviewpanel") || waiting.isVisible("deciderpanel"));
        assertTrue(waiting.isVisible("nodatapanel"));
        assertEquals("评审状态：；评审委员：；决策人：", text(waiting, "arrangereviewflex"));
        FormView rechecked = open(save(BILL, "assessstatus", "2", "recheckres", "1"));
        assertTrue(rechecked.isVisible("datareviewpanel"));
        assertFalse(rechecked.isVisible("nodatapanel"));
        // At node 6, termination is hidden when approvalstatus is 20 and shown when it is 10.
        assertFalse(open(save(BILL, "assessstatus", "2", "assessnode", "6", "approvalstatus", "20")).isVisible("terminate_bill"));
        assertTrue(open(save(BILL, "assessstatus", "2", "assessnode", "6", "approvalstatus", "10")).isVisible("terminate_bill"));
        FormView terminated = open(save(BILL, "assessstatus", "4"));
        assertFalse(terminated.isVisible("terminate_bill"));
        assertEquals(OperationStatus.VIEW, terminated.getStatus());
    }

    @Test
    void terminateAsksReasonThenTerminates() {
        // The dialog is opened twice. The first time it is closed, and the bill stays in status 2.
        // The second time, OK without a reason only posts a message, and OK with a reason stores
        // status 4, the reason, the current user and a time.
        DynamicObject bill = save(BILL, "billno", "JA-001", "assessstatus", "2", "assessnode", "3");
        FormView view = open(bill);
        view.invokeOperation("terminate_bill");
        assertEquals("tjga_terminationapply", view.getChild().getFormShowParameter().getFormId());
        assertEquals(asList(bill.get("id")), view.getChild().getFormShowParameter().getCustomParams().get("billIdList"));
        view.getChild().close();
        assertEquals("2", stored(bill).getString("assessstatus"));
        view.invokeOperation("terminate_bill");
        FormView dialog = view.getChild();
        dialog.invokeOperation("ok");
        assertEquals(asList("message: 请填写终止原因。"), dialog.getNotifications());
        assertEquals("2", stored(bill).getString("assessstatus"));
        dialog.getModel().setValue("reason", "员工撤回");
        dialog.invokeOperation("ok");
        DynamicObject terminated = stored(bill);
        assertEquals("4", terminated.getString("assessstatus"));
        assertEquals("员工撤回", terminated.getString("terreason"));
        assertEquals(admin.getLong("id"), terminated.getLong("terminaterid"));
        assertNotNull(terminated.get("terminatetime"));
        // The open view hides the button after termination without being reopened.
        assertFalse(view.isVisible("terminate_bill"));
    }

    @Test
    void terminateRechecksStoredStatus() {
        DynamicObject changed = save(BILL, "billno", "JA-001", "assessstatus", "2");
        DynamicObject approving = save(BILL, "billno", "JA-002", "assessstatus", "1");
        FormView changedView = open(changed);
        FormView approvingView = open(approving);
        // Both views are opened before the stored records change, yet each terminate reports the
        // new state and opens no dialog. The stale-status error covers status 4, and the
        // in-approval error, naming the bill number, covers node 6 with approvalstatus 20.
        stored(changed).set("assessstatus", "4");
        stored(approving).set("assessnode", "6");
        stored(approving).set("approvalstatus", "20");
        changedView.invokeOperation("terminate_bill");
        approvingView.invokeOperation("terminate_bill");
        assertEquals(asList("error: 操作失败，该单据评定状态已更新，请重新打开页面。"), changedView.getNotifications());
        assertEquals(asList("error: “JA-002”已在审批中，不可终止。"), approvingView.getNotifications());
        assertNull(changedView.getChild());
        assertNull(approvingView.getChild());
    }

    @Test
    void flowChartAndSubmit() {
        DynamicObject bill = save(BILL, "billno", "JA-001", "assessstatus", "1");
        FormView view = open(bill);
        // viewchart opens wf_flowchart for this bill's id.
        view.invokeOperation("viewchart");
        assertEquals("wf_flowchart", view.getChild().getFormShowParameter().getFormId());
        assertEquals(bill.getLong("id"), view.getChild().getFormShowParameter().getPkId());
        // The flow chart button, hidden on a status-1 bill, becomes visible after submit on the
        // same open view.
        view.invokeOperation("submit");
        assertTrue(view.isVisible("bar_viewflowchart"));
    }

    @Test
    void batchTerminationEndsEveryBill() {
        save(BILL, "assessstatus", "2");
        save(BILL, "assessstatus", "1");
        // A status-2 bill and a status-1 bill both end in status 4, with the given reason and
        // admin as terminaterid.
        JobAssessApplicationService.batchTermination(Store.query(BILL), "计划取消");
        for (DynamicObject bill : Store.query(BILL)) {
            assertEquals("4", bill.getString("assessstatus"));
            assertEquals("计划取消", bill.getString("terreason"));
            assertEquals(admin.getLong("id"), bill.getLong("terminaterid"));
        }
    }

    @Test
    void nominationListTellsWhereEntryWasAssessed() {
        DynamicObject plan = save("tjga_assessplan", "name", "年度评定");
        save("tjga_nominationentry", "number", "N01");
        save("tjga_nominationentry", "number", "N02", "lastassessol", plan);
        ListDataProvider provider = new EmployeeEntryListDataProvider();
        provider.setEntityId("tjga_nominationentry");
        // Results come in store order from the first page of 20. N01, with no lastassessol, gets
        // an empty reason, while N02 gets a message naming its plan.
        assertEquals(asList("", "已在年度评定中，不可下发"), provider.getData(0, 20).stream()
                .map(entry -> entry.getString("nopushreason")).collect(Collectors.toList()));
    }
}
