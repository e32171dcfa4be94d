/*
 * Tests the terminate flow of the batch grade/level change list on an in-memory Store: bills are
 * selected on a list form, terminate_list is invoked, a reason is typed into the child dialog and
 * ok is pressed. Each test checks the list's notifications, the saved terreason and each employee
 * row's adjuststatus read back from the Store. A further test calls the two queries of
 * BatchChangeGradeLevelFormService directly. setUp empties the Store and sets a current user
 * before each test, so the tests share no records.
 */
package kd.tdc.tjga;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.example.Records.row;
import static kd.tdc.tjga.example.Records.rows;
import static kd.tdc.tjga.example.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.tdc.tjga.business.formservice.BatchChangeGradeLevelFormService;

class BatchChangeListTest {

    /**
     * Expected verbatim for every bill that cannot be terminated, both as one failure line of a
     * mixed result and as the single error when no bill qualifies.
     */
    private static final String ONLY = "仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。";

    private DynamicObject file;

    /** A terminate operation that the host refuses, as when a bill changed after it was selected. */
    public static class RefusedTerminateOp extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            throw new IllegalStateException("单据状态已更新。");
        }
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(save("bos_user", "name", "张管理").getLong("id"));
        file = save("tdcs_talentfile", "number", "E001");
    }

    /**
     * fileAndStatus holds pairs of talent file and adjust status, so bill("BJ-002", "B", file,
     * "1", file, "2") gives two rows with statuses 1 and 2; an odd trailing element is dropped by
     * the integer division.
     */
    private static DynamicObject bill(String billno, String status, Object... fileAndStatus) {
        DynamicObject[] entry = new DynamicObject[fileAndStatus.length / 2];
        for (int i = 0; i < entry.length; i++) {
            entry[i] = row("talentfileentry", fileAndStatus[2 * i], "adjuststatus", fileAndStatus[2 * i + 1]);
        }
        return save("tjga_batchjob", "billno", billno, "billstatus", status, "changeentry", rows(entry));
    }

    /**
     * A null reason stops after terminate_list, leaving any dialog open for the caller to close or
     * inspect.
     */
    private static FormView terminate(String listForm, String reason, DynamicObject... bills) {
        FormView list = FormView.openList(listForm);
        list.setSelectedRows(Arrays.stream(bills).map(bill -> bill.get("id")).toArray());
        list.invokeOperation("terminate_list");
        if (reason != null) {
            list.getChild().getModel().setValue("reason", reason);
            list.getChild().invokeOperation("ok");
        }
        return list;
    }

    /**
     * Reads from the Store by id, so it sees what the operation saved rather than the object the
     * test built.
     */
    private static List<String> adjust(DynamicObject bill) {
        return Store.get("tjga_batchjob", bill.getLong("id")).getDynamicObjectCollection("changeentry").stream()
                .map(row -> row.getString("adjuststatus")).collect(Collectors.toList());
    }

    private static String reason(DynamicObject bill) {
        return Store.get("tjga_batchjob", bill.getLong("id")).getString("terreason");
    }

    @Test
    void listTerminatesTheTerminableBillsOfTheSelection() {
        DynamicObject draft = bill("BJ-001", "A", file, "1");
        DynamicObject submitted = bill("BJ-002", "B", file, "1", file, "2");
        FormView list = terminate("tjga_batchjob", "方案调整", draft, submitted);
        // Status A is not a processing status, so BJ-001 fails with its bill number and only
        // BJ-002 is terminated.
        assertEquals(asList("result: 共2条数据，终止成功1条，失败1条。\n  BJ-001：" + ONLY), list.getNotifications());
        assertEquals("方案调整", reason(submitted));
        // Only the row still to adjust ("1") becomes terminated ("3"); the row in status 2 keeps
        // its value.
        assertEquals(asList("3", "2"), adjust(submitted));
        assertNull(reason(draft));
        assertEquals(asList("1"), adjust(draft));
    }

    @Test
    void listBlocksNoneAndReportsAll() {
        DynamicObject draft = bill("BJ-001", "A", file, "1");
        DynamicObject adjusted = bill("BJ-002", "B", file, "2");
        FormView blocked = terminate("tjga_batchjob", null, draft, adjusted);
        // When no selected bill qualifies, the error is shown and no reason dialog is opened.
        assertEquals(asList("error: " + ONLY), blocked.getNotifications());
        assertNull(blocked.getChild());
        DynamicObject resubmit = bill("BJ-003", "G", file, "1");
        DynamicObject approved = bill("BJ-004", "C", file, "1");
        FormView cancelled = terminate("tjga_batchjob", null, resubmit, approved);
        cancelled.getChild().close();
        // Closing the dialog without ok neither reports nor saves anything.
        assertEquals(asList(), cancelled.getNotifications());
        FormView refused = terminate("tjga_batchjob_refused", "撤销", resubmit, approved);
        assertEquals(asList("result: 单据状态已更新。"), refused.getNotifications());
        // The refused operation leaves the stored rows unchanged, so the same two bills can still
        // be terminated afterwards.
        assertEquals(asList("1"), adjust(resubmit));
        FormView all = terminate("tjga_batchjob", "撤销", resubmit, approved);
        assertEquals(asList("success: 终止成功。"), all.getNotifications());
        assertEquals(asList("撤销", "撤销"), asList(reason(resubmit), reason(approved)));
        assertEquals(asList("3", "3"), asList(adjust(resubmit).get(0), adjust(approved).get(0)));
    }

    @Test
    void processingBillsAndBusyEmployees() {
        // Expected result: BJ-G (status G, a row still to adjust) and BJ-D (status D, rows 2 and
        // 1) are returned in that order. BJ-A fails on its status, and BJ-X has no row in status
        // 1. BJ-Y qualifies but is not among the ids passed.
        List<DynamicObject> bills = asList(bill("BJ-G", "G", file, "1"), bill("BJ-D", "D", file, "2", file, "1"),
                bill("BJ-A", "A", file, "1"), bill("BJ-X", "B", file, "2", file, "3"));
        bill("BJ-Y", "B", file, "1");
        BatchChangeGradeLevelFormService service = new BatchChangeGradeLevelFormService();
        assertEquals(asList("BJ-G", "BJ-D"), service.getProcessingBills(bills.stream().map(bill -> bill.getLong("id"))
                .collect(Collectors.toList())).stream().map(bill -> bill.getString("billno")).collect(Collectors.toList()));
        DynamicObject busy = save("tdcs_talentfile"), adjusted = save("tdcs_talentfile");
        DynamicObject draft = save("tdcs_talentfile"), own = save("tdcs_talentfile");
        // Only busy is reported. Adjusted's row is in status 2, draft's bill is in status A, and
        // own's row belongs to BJ-3, the bill number passed as the one being edited. The result
        // maps the file id to a message that names the blocking bill.
        bill("BJ-1", "B", busy, "1", adjusted, "2", file, "1");
        bill("BJ-2", "A", draft, "1");
        bill("BJ-3", "D", own, "1");
        assertEquals(Collections.singletonMap(busy.get("id"), "该员工在单据“BJ-1”中调整职级职等，处理完成前不可重复调整。"),
                service.getProcessingDataErrorMsg(Stream.of(busy, adjusted, draft, own).map(f -> f.getLong("id"))
                        .collect(Collectors.toList()), "BJ-3"));
    }
}
