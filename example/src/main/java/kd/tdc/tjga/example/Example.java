/*
 * The start: saves a small set of records in the host stand-in's store, then does the host's part
 * for each job (opens the project's forms, fires the import and export hooks) and plays the user's
 * clicks and typing through the project's plugins, printing what each job produced.
 */
package kd.tdc.tjga.example;

import static kd.tdc.tjga.example.Records.row;
import static kd.tdc.tjga.example.Records.rows;
import static kd.tdc.tjga.example.Records.save;

import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.Store;
import kd.hr.expt.core.TemplateExportHost;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.core.EntryImportHost;
import kd.tdc.tjga.formplugin.web.exam.arrange.BatchExamArrangeEntryImportPlugin;
import kd.tdc.tjga.formplugin.web.exam.arrange.ExamArrangeTplExportPlugin;
import kd.tdc.tjga.formplugin.web.nomination.EmployeeEntryListDataProvider;
import kd.tdc.tjga.formplugin.web.quickchange.BatchChangeGradeLevelImport;

/**
 * Walks through the project's plugins in one run. It seeds records with Records.save, then drives
 * each form and import through the host classes and prints what came back. Later sections reuse
 * the records, views and current user set up earlier, so the sections must run in this order.
 */
public class Example {

    /**
     * Seeding comes first because every lookUp, import run and form open below reads the records
     * saved here. The jobs then run in a fixed order: exam import, template export, application
     * bill forms, nomination list, batch import, list termination and the batch-write dialog.
     */
    public static void main(String[] args) {
        DynamicObject admin = save("bos_user", "number", "U001", "name", "张管理", "isforbidden", false, "enable", true);
        DynamicObject reviewer = save("bos_user", "number", "U002", "name", "李评委", "isforbidden", false, "enable", true);
        DynamicObject decider = save("bos_user", "number", "U003", "name", "王决策", "isforbidden", false, "enable", true);
        // U004 is the only user saved with enable false. The second exam row names it in its
        // examiner list ("U002,U004") to exercise a disabled account.
        save("bos_user", "number", "U004", "name", "赵停用", "isforbidden", false, "enable", false);
        // The current user is the admin. JobAssessApplicationService.batchTermination stamps this
        // id as terminaterid, and admin is also the arrangement handler and the user given the
        // tjga_batchjob permission below.
        RequestContext.get().setCurrUserId(admin.getLong("id"));
        DynamicObject org = save("bos_org", "number", "O01", "name", "华东人力", "viewtype", "21");
        // P01 has planstatus "1" and P02 has "0". The two look-ups at the start of the exam import
        // compare these plans.
        DynamicObject plan = save("tjga_assessplan", "number", "P01", "name", "2026年度任职资格评定", "planstatus", "1");
        save("tjga_assessplan", "number", "P02", "name", "草稿计划", "planstatus", "0");
        // The arrays have six slots so that index i matches person number E00i for i = 1..5. Slot
        // 0 is never filled, and names[0] is never read.
        DynamicObject[] persons = new DynamicObject[6];
        DynamicObject[] employees = new DynamicObject[6];
        DynamicObject[] talentFiles = new DynamicObject[6];
        String[] names = {"", "陈一", "周二", "吴三", "郑四", "冯五"};
        for (int i = 1; i <= 5; i++) {
            persons[i] = save("hrpi_person", "number", "E00" + i, "name", names[i]);
            // Only E002's employee gets empstatus "0". Every other employee gets "1".
            employees[i] = save("hrpi_employee", "person", persons[i], "empstatus", i == 2 ? "0" : "1");
            // Each talent file carries the same number E00i as its person, together with the
            // person, the employee and the one org.
            talentFiles[i] = save("tdcs_talentfile", "number", "E00" + i, "name", names[i], "person", persons[i],
                    "employee", employees[i], "company", org, "adminorg", org, "org", org, "datastatus", "1",
                    "iscurrentversion", "1", "isprimary", "1");
        }

        // grade and level schemes; a grade's id is the id of its row in its scheme
        DynamicObject gradeScm = save("hbjm_jobgradescmhr", "name", "管理职等", "status", "C", "enable", "1",
                "initstatus", "2", "iscurrentversion", "1", "datastatus", "1", "entryentity", rows(
                        row("id", 501L, "jobgrade_name", "G1", "jobgrade_seq", 1), row("id", 502L, "jobgrade_name", "G2", "jobgrade_seq", 2),
                        row("id", 503L, "jobgrade_name", "G3", "jobgrade_seq", 3)));
        // This second grade scheme also has a grade named G1 (row id 601). That makes the "G1"
        // look-up on the batch import match two grades.
        DynamicObject otherGradeScm = save("hbjm_jobgradescmhr", "name", "专业职等", "status", "C", "enable", "1",
                "initstatus", "2", "iscurrentversion", "1", "datastatus", "1", "entryentity", rows(
                        row("id", 601L, "jobgrade_name", "G1", "jobgrade_seq", 1)));
        DynamicObject levelScm = save("hbjm_joblevelscmhr", "name", "管理职级", "status", "C", "enable", "1",
                "initstatus", "2", "iscurrentversion", "1", "datastatus", "1", "entryentity", rows(
                        row("id", 701L, "joblevel_name", "L1", "joblevel_seq", 1), row("id", 702L, "joblevel_name", "L2", "joblevel_seq", 2)));
        // Each grade or level record reuses the id of its scheme row. This matters because
        // BatchChangeGradeLevelFormService.getGradeOrLevelRangeIds matches the job's low and high
        // ids against the scheme's row ids.
        DynamicObject g1 = save("hbjm_jobgradehr", "id", 501L, "name", "G1", "jobgradescm", gradeScm, "jobgradeseq", 1);
        DynamicObject g2 = save("hbjm_jobgradehr", "id", 502L, "name", "G2", "jobgradescm", gradeScm, "jobgradeseq", 2);
        save("hbjm_jobgradehr", "id", 503L, "name", "G3", "jobgradescm", gradeScm, "jobgradeseq", 3);
        save("hbjm_jobgradehr", "id", 601L, "name", "G1", "jobgradescm", otherGradeScm, "jobgradeseq", 1);
        DynamicObject l1 = save("hbjm_joblevelhr", "id", 701L, "name", "L1", "joblevelscm", levelScm, "joblevelseq", 1);
        DynamicObject l2 = save("hbjm_joblevelhr", "id", 702L, "name", "L2", "joblevelscm", levelScm, "joblevelseq", 2);
        DynamicObject jobScm = save("hbjm_jobscmhr", "name", "管理序列", "enable", "1");
        // The job spans grades G1..G2 and levels L1..L2. Traced through getGradeOrLevelRangeIds:
        // the low seq is 1 (row 501) and the high seq is 2 (row 502), so the grade range is [501,
        // 502] and G3 (seq 3) falls outside. getJobGradeOrLevelScm follows
        // lowjobgrade.jobgradescm.id and lands on gradeScm.
        DynamicObject job = save("hbjm_jobhr", "number", "J01", "name", "人力经理", "status", "C", "enable", "1",
                "initstatus", "2", "iscurrentversion", "1", "datastatus", "1", "jobscm", jobScm,
                "lowjobgrade", g1, "highjobgrade", g2, "lowjoblevel", l1, "highjoblevel", l2,
                "jobseq", save("hbjm_jobseqhr", "name", "管理"), "jobfamily", save("hbjm_jobfamilyhr", "name", "人力"));

        // Arrangements handled by the current user, their application bills and promotion entries
        DynamicObject committee = save("tdcs_certcommittee", "number", "C01", "name", "评委团一");
        // The committee has three members. M01 has isemp "1". M02 has isemp "0" and is linked
        // through a ctteeper record to the reviewer user. M03 has isemp "0" and no linked user.
        // The first exam row names all three.
        DynamicObject member1 = save("tdcs_certmemberentry", "boid", committee.getLong("id"), "membernumber", "M01",
                "membername", "孙委员", "name", "孙委员", "userstatus", "1", "isemp", "1");
        save("tdcs_certmemberentry", "boid", committee.getLong("id"), "membernumber", "M02", "membername", "钱委员",
                "name", "钱委员", "userstatus", "1", "isemp", "0", "ctteeper", save("tdcs_ctteeper", "bosuser", reviewer));
        save("tdcs_certmemberentry", "boid", committee.getLong("id"), "membernumber", "M03", "membername", "外部委员",
                "name", "外部委员", "userstatus", "1", "isemp", "0");
        // JA-001 has assessstatus "2" and two review rows with examstatus "1" and "0". JA-002 has
        // assessstatus "1" and no review rows. The form, terminate and submit sections compare
        // these two bills.
        DynamicObject processingBill = save("tjga_jobassessapply", "billno", "JA-001", "org", org, "submiter", admin,
                "submittime", Date.valueOf("2026-11-02"), "assessstatus", "2", "assessnode", "3", "approvalstatus", "10",
                "reviewevaluateentry", rows(row("exammem", member1, "examstatus", "1"), row("examsysuser", reviewer, "examstatus", "0")),
                "resoluteuser", decider);
        DynamicObject waitingBill = save("tjga_jobassessapply", "billno", "JA-002", "org", org, "submiter", admin,
                "assessstatus", "1");
        // One promotion entry is shared by every arrangement. It supplies the applied job, grade
        // and level of each.
        DynamicObject promoEntry = save("tjga_promoentry", "supjob", job, "supjobgrade", g2, "supjoblevel", l2);
        // Arrangements exist only for persons 1, 2, 4 and 5, so E003 has none. Their statuses come
        // from arrangeStatus: "1", "3", "2" and "1". Only person 1 (JA-001) and person 4 (JA-002)
        // are linked to a bill.
        DynamicObject[] arranges = new DynamicObject[6];
        String[] arrangeStatus = {"", "1", "3", "", "2", "1"};
        for (int i : new int[] {1, 2, 4, 5}) {
            arranges[i] = save("tjga_examschedule", "assessplan", plan, "person", persons[i], "examinestatus", arrangeStatus[i],
                    "promoentry", promoEntry, "talentfileid", talentFiles[i], "assessapply", i == 1 ? processingBill : i == 4 ? waitingBill : null,
                    "arrangehandlers", rows(row("fbasedataid", admin)));
        }

        System.out.println("== exam arrangement import: plan look-up narrowed to planstatus 1");
        // No form view is passed to this host, unlike the batch import host, which gets the open
        // bill.
        EntryImportHost examImport = new EntryImportHost(new BatchExamArrangeEntryImportPlugin(), null);
        System.out.println("P01 -> " + examImport.lookUp("assessplan_ipt", "tjga_assessplan", "P01"));
        System.out.println("P02 (draft) -> " + examImport.lookUp("assessplan_ipt", "tjga_assessplan", "P02"));

        System.out.println("== exam arrangement import: row checks and filled ids");
        // Each row holds plan, person, committee, examiner numbers and decider. Row 1 uses a
        // committee, so members and the decider are given by member number and name. Row 2 has no
        // committee and gives user numbers. Rows 3-7 test E002 (employee status "0"), E003 (no
        // arrangement), the draft plan P02, and E005 twice.
        String[][] examRows = {{"P01", "E001", "C01", "M01,M02,M03", "孙委员"}, {"P01", "E004", null, "U002,U004", "U003"},
            {"P01", "E002", null, null, null}, {"P01", "E003", null, null, null}, {"P02", "E001", null, null, null},
            {"P01", "E005", null, null, null}, {"P01", "E005", null, null, null}};
        List<ImportBillData> examData = new ArrayList<>();
        // Row i is given import index i+1. printRow later finds that row's errors by the same
        // index.
        for (int i = 0; i < examRows.length; i++) {
            String[] cells = examRows[i];
            JSONObject row = new JSONObject();
            row.put("assessplan_ipt", examImport.lookUp("assessplan_ipt", "tjga_assessplan", cells[0]));
            row.put("person_ipt", examImport.lookUp("person_ipt", "hrpi_person", cells[1]));
            row.put("cergroup", cells[2] == null ? null : examImport.lookUp("cergroup", "tdcs_certcommittee", cells[2]));
            row.put("examer_number_ipt", cells[3]);
            // Without a committee the decider cell goes under resoer_number_ipt. With a committee
            // it goes under resoer_name_ipt.
            row.put(cells[2] == null ? "resoer_number_ipt" : "resoer_name_ipt", cells[4]);
            examData.add(importRow(i + 1, "examerentity", row));
        }
        ImportLog examLog = examImport.run(examData);
        // The keys printed here (arrangeinfo_entry, talentfileid, all_examer_entry, examinermul or
        // bos_examinermul, all_resoer_entry) are read from the same row objects after run.
        // Whatever the import filled in shows up here.
        for (ImportBillData data : examData) {
            JSONObject row = data.getData().getJSONObject("examerentity");
            printRow(examLog, data, "arrangement " + row.getJSONObject("arrangeinfo_entry") + ", talent file "
                    + row.getJSONObject("talentfileid") + ", reviewers " + row.get("all_examer_entry") + " "
                    + (row.containsKey("examinermul") ? row.get("examinermul") : row.get("bos_examinermul"))
                    + ", decider " + row.get("all_resoer_entry"));
        }

        System.out.println("== exam arrangement template export");
        // The export covers the two arrangements that are linked to bills and lists the column
        // keys to fill. Each result row maps a column position to a cell holding "key" and "val".
        List<Map<Integer, Map<String, Object>>> tplRows = TemplateExportHost.export(new ExamArrangeTplExportPlugin(),
                "tjga_examschedule", Arrays.asList(arranges[1].getLong("id"), arranges[4].getLong("id")), "personname_ept",
                "personnumber_ept", "applyposition_ept", "applygrade_ept", "applyjoblevel_ept", "company_ept",
                "examer_txt_ept", "resoer_txt_ept");
        tplRows.forEach(tplRow -> System.out.println(tplRow.values().stream().map(cell -> cell.get("key") + "=" + cell.get("val"))
                .collect(Collectors.joining(", "))));

        System.out.println("== job assessment application: opening the bills");
        // Both bills are opened before any operation, so the termination and submit sections below
        // act on these same views.
        FormView processingView = openBill(processingBill);
        FormView waitingView = openBill(waitingBill);
        for (FormView view : new FormView[] {processingView, waitingView}) {
            EntryGrid grid = view.getControl("reviewevaluateentry");
            System.out.println(((Label) view.getControl("card_billno")).getText() + " | " + ((Label) view.getControl("card_org_name")).getText()
                    + " | " + ((Label) view.getControl("card_submiter_name")).getText() + " | status " + view.getStatus()
                    + " | terminate " + view.isVisible("terminate_bill") + " | flow chart " + view.isVisible("bar_viewflowchart")
                    + " | review panels " + view.isVisible("reviewpanel") + " | no-data " + view.isVisible("nodatapanel")
                    + "\n  " + ((Label) view.getControl("arrangereviewflex")).getText());
            // For each review row, the visibility of the first packed item of the grid's row is
            // printed under the label "viewdetails". JA-002 has no review rows, so this loop
            // prints nothing for it.
            for (int i = 0; i < view.getModel().getEntryEntity("reviewevaluateentry").size(); i++) {
                System.out.println("  review row " + (i + 1) + " viewdetails shown: " + grid.getPackedItems(i).get(0).isVisible());
            }
        }

        System.out.println("== job assessment application: terminate");
        // JA-002's reason dialog is closed without OK. The stored status is then printed to show
        // what that left behind.
        waitingView.invokeOperation("terminate_bill");
        waitingView.getChild().close();
        System.out.println("JA-002 reason dialog closed without OK -> status " + stored(waitingBill).getString("assessstatus"));
        processingView.invokeOperation("terminate_bill");
        FormView reasonDialog = processingView.getChild();
        // OK is pressed first with the reason empty, then again after a reason is set. The outputs
        // of the two presses can be compared.
        reasonDialog.invokeOperation("ok");
        System.out.println("OK with no reason -> " + reasonDialog.getNotifications());
        reasonDialog.getModel().setValue("reason", "员工主动撤回申请");
        reasonDialog.invokeOperation("ok");
        System.out.println("JA-001 after OK -> status " + stored(processingBill).getString("assessstatus") + ", reason "
                + stored(processingBill).getString("terreason") + ", terminate shown " + processingView.isVisible("terminate_bill"));
        // JA-001 has already been terminated here, so this shows how a second terminate on the
        // same bill is handled.
        processingView.invokeOperation("terminate_bill");
        System.out.println("terminate again -> " + processingView.getNotifications());

        System.out.println("== job assessment application: flow chart and submit");
        // Chart and submit are both tried on JA-002, whose JA-002 terminate dialog was closed
        // without OK.
        waitingView.invokeOperation("viewchart");
        System.out.println("viewchart opens " + waitingView.getChild().getFormShowParameter().getFormId() + " for bill "
                + waitingView.getChild().getFormShowParameter().getPkId());
        waitingView.invokeOperation("submit");
        System.out.println("after submit flow chart shown " + waitingView.isVisible("bar_viewflowchart"));

        System.out.println("== nomination entry list");
        // N01 points at plan P01 through lastassessol and N02 points at no plan. The provider's
        // nopushreason can then be compared across the two.
        save("tjga_nominationentry", "number", "N01", "lastassessol", plan);
        save("tjga_nominationentry", "number", "N02");
        EmployeeEntryListDataProvider provider = new EmployeeEntryListDataProvider();
        provider.setEntityId("tjga_nominationentry");
        provider.getData(0, 20).forEach(row -> System.out.println(row.getString("number") + " nopushreason: " + row.getString("nopushreason")));

        System.out.println("== batch grade/level import into bill BJ-001");
        // The admin, who is the current user, is given a permission record on tjga_batchjob before
        // the batch import runs.
        save("perm_orgperm", "user", admin, "entitynum", "tjga_batchjob");
        // Only E001's employee has a current job record, starting at G1/L1 on the same job.
        // BatchChangeGradeLevelApplication.queryEmpJobInfo therefore returns no entry for the
        // other employees.
        save("hrpi_empjobrel", "employee", employees[1], "iscurrentversion", "1", "hrbu", org, "job", job,
                "jobgradescm", gradeScm, "jobgrade", g1, "joblevelscm", levelScm, "joblevel", l1, "jobscm", jobScm,
                "startdate", Date.valueOf("2025-01-01"), "jobseq", job.get("jobseq"), "jobfamily", job.get("jobfamily"));
        // BJ-000 already holds E003's talent file with adjuststatus "1". getProcessingDataErrorMsg
        // searches for exactly this case: another bill (different billno) still holding the
        // employee with a waiting row.
        DynamicObject busyBill = save("tjga_batchjob", "billno", "BJ-000", "org", org, "billstatus", "B",
                "changeentry", rows(row("talentfileentry", talentFiles[3], "adjuststatus", "1")));
        DynamicObject newBill = save("tjga_batchjob", "billno", "BJ-001", "org", org, "billstatus", "A");
        FormShowParameter billParameter = new FormShowParameter();
        billParameter.setFormId("tjga_batchjob");
        billParameter.setPkId(newBill.getLong("id"));
        // The import host gets this open view of BJ-001, and imported rows are read back from its
        // changeentry below.
        FormView batchBillView = FormView.open(billParameter);
        EntryImportHost batchImport = new EntryImportHost(new BatchChangeGradeLevelImport(), batchBillView);
        System.out.println("grade G1 (named in two schemes) -> " + batchImport.lookUp("jobgrade", "hbjm_jobgradehr", "G1"));
        List<ImportBillData> batchData = new ArrayList<>();
        // The third row has a blank employee number. The other three rows name E001, E002 and
        // E003, and every row targets J01 with G2 and L2.
        String[] numbers = {"E001", "E002", "", "E003"};
        for (int i = 0; i < numbers.length; i++) {
            JSONObject row = new JSONObject();
            row.put("number", numbers[i]);
            row.put("hrbu", batchImport.lookUp("hrbu", "bos_org", "O01"));
            row.put("job", batchImport.lookUp("job", "hbjm_jobhr", "J01"));
            row.put("jobgrade", batchImport.lookUp("jobgrade", "hbjm_jobgradehr", "G2"));
            row.put("joblevel", batchImport.lookUp("joblevel", "hbjm_joblevelhr", "L2"));
            row.put("changeeffdate", Date.valueOf("2026-12-31"));
            batchData.add(importRow(i + 1, "changeentry", row));
        }
        ImportLog batchLog = batchImport.run(batchData);
        batchData.forEach(data -> printRow(batchLog, data, "filled"));
        // Each bill row prints the talent file, then the "before" job, grade and level (b*
        // fields), then the "after" job, grade scheme, grade and level.
        for (DynamicObject row : batchBillView.getModel().getEntryEntity("changeentry")) {
            System.out.println("bill row " + row.getString("number") + ": talent file " + row.getString("talentfileentry.number")
                    + ", from " + row.getString("bjob.name") + " " + row.getString("bjobgrade.name") + "/" + row.getString("bjoblevel.name")
                    + " (" + row.getString("bseqfamclass") + ") to " + row.getString("job.name") + " " + row.getString("jobgradescm.name")
                    + " " + row.getString("jobgrade.name") + "/" + row.getString("joblevel.name") + " (" + row.getString("seqfamclass") + ")");
        }

        System.out.println("== batch grade/level bill list: terminate");
        FormView listView = FormView.openList("tjga_batchjob");
        // The first terminate selects only BJ-001, which has billstatus "A". The second selects
        // BJ-001 together with BJ-000. getProcessingBills keeps only ids whose status is in
        // PROCESSING_BILL_STATUS and that have a row still waiting.
        listView.setSelectedRows(newBill.getLong("id"));
        listView.invokeOperation("terminate_list");
        listView.setSelectedRows(newBill.getLong("id"), busyBill.getLong("id"));
        listView.invokeOperation("terminate_list");
        listView.getChild().getModel().setValue("reason", "方案调整");
        listView.getChild().invokeOperation("ok");
        listView.getNotifications().forEach(System.out::println);
        // BJ-000 is read back from the store, so the printed reason and adjuststatus are what was
        // saved.
        System.out.println("BJ-000 stored: reason " + stored(busyBill).getString("terreason") + ", adjust status "
                + stored(busyBill).getDynamicObjectCollection("changeentry").get(0).getString("adjuststatus"));

        System.out.println("== batch-write dialog");
        FormShowParameter writeParameter = new FormShowParameter();
        writeParameter.setFormId("tjga_batchwrite");
        FormView writeView = FormView.open(writeParameter);
        // OK is pressed once with nothing filled and once after a job and grade are set.
        writeView.invokeOperation("ok");
        System.out.println("OK with nothing filled -> " + writeView.getNotifications());
        writeView.getModel().setValue("job", job.getLong("id"));
        System.out.println("job J01 -> grade scheme " + writeView.getModel().getValue("jobgradescm.name") + " enabled "
                + writeView.isEnable("jobgradescm") + ", level scheme " + writeView.getModel().getValue("joblevelscm.name")
                + " enabled " + writeView.isEnable("joblevelscm"));
        // For job J01, getGradeOrLevelRangeIds gives grade row ids 501 and 502. G3 (seq 3) lies
        // outside the job's range.
        System.out.println("grade picker offers " + ((BasedataEdit) writeView.getControl("jobgrade")).click().stream()
                .map(grade -> grade.getString("name")).collect(Collectors.toList()));
        writeView.getModel().setValue("jobgrade", g2.getLong("id"));
        writeView.invokeOperation("ok");
        System.out.println("returned to parent: " + writeView.getReturnData());
    }

    /**
     * The row goes under the entry name, and index serves as both the start and end row. The sheet
     * name "sheet1" must match the one printRow reads.
     */
    private static ImportBillData importRow(int index, String entryName, JSONObject row) {
        JSONObject data = new JSONObject();
        data.put(entryName, row);
        return new ImportBillData("sheet1", index, index, data);
    }

    private static void printRow(ImportLog log, ImportBillData data, String filled) {
        // If the sheet has no errors at all, the empty default map makes get return null, and the
        // row prints the given text instead of errors.
        ImportRowErrorLog errors = log.getRowErrors().getOrDefault("sheet1", new ConcurrentHashMap<>()).get(data.getStartIndex());
        System.out.println("row " + data.getStartIndex() + ": " + (errors == null ? filled : errors.getErrors()));
    }

    /**
     * Opens the tjga_jobassessapply form on the given bill's id.
     */
    private static FormView openBill(DynamicObject bill) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_jobassessapply");
        parameter.setPkId(bill.getLong("id"));
        return FormView.open(parameter);
    }

    /**
     * Looks the record up again by entity name and id, so the printout reflects the store rather
     * than the example's own object.
     */
    private static DynamicObject stored(DynamicObject record) {
        return Store.get(record.getDynamicObjectType().getName(), record.getLong("id"));
    }
}
