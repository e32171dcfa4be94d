/*
 * Tests the entry import of the batch grade/level change bill: BatchChangeGradeLevelImport run by
 * an EntryImportHost against the bill page BJ-001. It also tests the business-unit data rule of
 * PermissionFormService and the tjga_batchwrite dialog. setUp builds a user with org permission on
 * O01, two grade schemes, a level scheme, a job scheme and job J01, then opens the bill and binds
 * the host to it. line() builds an import row whose default cells are all valid. ids() and
 * errors() read back what the import changed or reported.
 */
package kd.tdc.tjga;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.example.Records.row;
import static kd.tdc.tjga.example.Records.rows;
import static kd.tdc.tjga.example.Records.save;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.core.EntryImportHost;
import kd.tdc.tjga.business.formservice.PermissionFormService;
import kd.tdc.tjga.formplugin.web.quickchange.BatchChangeGradeLevelImport;

class BatchChangeTest {

    /**
     * Key/value pairs that active() puts in front of the caller's own pairs. Tests change one of
     * them afterwards, such as enable 0 or iscurrentversion 0, to make a record fall out of the
     * lookups.
     */
    private static final Object[] ACTIVE = {"status", "C", "enable", "1", "initstatus", "2", "iscurrentversion", "1",
        "datastatus", "1"};

    private DynamicObject admin, org, gradeScm, levelScm, jobScm, job;

    private FormView billView;

    private EntryImportHost host;

    @BeforeEach
    void setUp() {
        Store.clear();
        admin = save("bos_user", "name", "张管理");
        RequestContext.get().setCurrUserId(admin.getLong("id"));
        org = save("bos_org", "number", "O01", "name", "华东人力", "viewtype", "21");
        save("perm_orgperm", "user", admin, "entitynum", "tjga_batchjob", "org", org);
        // Grade items of 管理职等 get ids 501 to 503 (G1 to G3), and the single G1 of 专业职等 gets 601.
        // Level items of 管理职级 get ids 701 to 703.
        gradeScm = scheme("hbjm_jobgradescmhr", "jobgrade", "管理职等", 501, "G1", "G2", "G3");
        scheme("hbjm_jobgradescmhr", "jobgrade", "专业职等", 601, "G1");
        levelScm = scheme("hbjm_joblevelscmhr", "joblevel", "管理职级", 701, "L1", "L2", "L3");
        jobScm = save("hbjm_jobscmhr", "name", "管理序列", "enable", "1");
        // J01 allows grades 501 to 502 and levels 701 to 702, which the batch-write dialog offers
        // as G1/G2 and L1/L2.
        job = save("hbjm_jobhr", active("number", "J01", "name", "人力经理", "jobscm", jobScm, "lowjobgrade", grade(501),
                "highjobgrade", grade(502), "lowjoblevel", level(701), "highjoblevel", level(702),
                "jobseq", save("hbjm_jobseqhr", "name", "管理"), "jobfamily", save("hbjm_jobfamilyhr", "name", "人力")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_batchjob");
        parameter.setPkId(save("tjga_batchjob", "billno", "BJ-001", "org", org, "billstatus", "A").get("id"));
        billView = FormView.open(parameter);
        // The import reaches this page through the session key tjga_batchjob_pageid, which
        // withoutBillPage clears in order to run with no bill page.
        host = new EntryImportHost(new BatchChangeGradeLevelImport(), billView);
    }

    private static Object[] active(Object... keyValues) {
        return Stream.concat(Arrays.stream(ACTIVE), Arrays.stream(keyValues)).toArray();
    }

    /**
     * Each entry row carries id firstId + i and seq i + 1. The same items are also saved as
     * standalone hbjm_<kind>hr records with the same ids, so grade(id) and level(id) find them.
     * For example, firstId 501 with G1, G2, G3 gives ids 501, 502, 503 with seq 1 to 3.
     */
    private static DynamicObject scheme(String entity, String kind, String name, long firstId, String... items) {
        DynamicObject[] entry = new DynamicObject[items.length];
        for (int i = 0; i < items.length; i++) {
            entry[i] = row("id", firstId + i, kind + "_name", items[i], kind + "_seq", i + 1);
        }
        DynamicObject scheme = save(entity, active("name", name, "entryentity", rows(entry)));
        for (int i = 0; i < items.length; i++) {
            save("hbjm_" + kind + "hr", "id", firstId + i, "name", items[i], kind + "scm", scheme, kind + "seq", i + 1);
        }
        return scheme;
    }

    private static DynamicObject grade(long id) {
        return Store.get("hbjm_jobgradehr", id);
    }

    private static DynamicObject level(long id) {
        return Store.get("hbjm_joblevelhr", id);
    }

    /**
     * Gives the employee a current job relation at J01 with grade 501 and level 701 from
     * 2025-01-01, plus a current primary talent file in O01. fileValues come after these defaults;
     * employeeChecks uses them to set datastatus 0, another org or a null employee.
     */
    private DynamicObject employee(String number, String empStatus, Object... fileValues) {
        DynamicObject person = save("hrpi_person", "number", number);
        DynamicObject employee = save("hrpi_employee", "person", person, "empstatus", empStatus);
        save("hrpi_empjobrel", "employee", employee, "iscurrentversion", "1", "hrbu", org, "job", job, "jobgradescm", gradeScm,
                "jobgrade", grade(501), "joblevelscm", levelScm, "joblevel", level(701), "jobscm", jobScm,
                "startdate", Date.valueOf("2025-01-01"), "jobseq", job.get("jobseq"), "jobfamily", job.get("jobfamily"));
        return save("tdcs_talentfile", Stream.concat(Stream.of("number", number, "person", person, "employee", employee,
                "org", org, "datastatus", "1", "iscurrentversion", "1", "isprimary", "1"), Arrays.stream(fileValues)).toArray());
    }

    /**
     * Each row defaults to O01, J01, G2, L2 and a future effective date. Cells are put afterwards,
     * so a pair replaces a default key, and a null value clears it. The sheet name "s" is the one
     * errors() looks up.
     */
    private ImportBillData line(int index, String number, Object... cells) {
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("hrbu", host.lookUp("hrbu", "bos_org", "O01"));
        data.put("job", host.lookUp("job", "hbjm_jobhr", "J01"));
        data.put("jobgrade", host.lookUp("jobgrade", "hbjm_jobgradehr", "G2"));
        data.put("joblevel", host.lookUp("joblevel", "hbjm_joblevelhr", "L2"));
        data.put("changeeffdate", Date.valueOf("2026-12-31"));
        for (int i = 0; i < cells.length; i += 2) {
            data.put((String) cells[i], cells[i + 1]);
        }
        JSONObject entry = new JSONObject();
        entry.put("changeentry", data);
        return new ImportBillData("s", index, index, entry);
    }

    /**
     * A hand-built reference for values a lookup would not return, such as grade 601 from the
     * other scheme, or id 0 with a name.
     */
    private static JSONObject ref(long id, String name) {
        JSONObject ref = new JSONObject();
        ref.put("id", id);
        ref.put("name", name);
        return ref;
    }

    private static JSONObject json(ImportBillData line) {
        return line.getData().getJSONObject("changeentry");
    }

    /**
     * A reference that is missing or cleared reads as 0, so cleared fields compare as 0L.
     */
    private static List<Long> ids(ImportBillData line, String... keys) {
        return Arrays.stream(keys).map(key -> json(line).getJSONObject(key))
                .map(value -> value == null ? 0L : value.getLongValue("id")).collect(Collectors.toList());
    }

    /**
     * Errors are keyed by sheet and then row index; a row with no entry yields an empty list.
     */
    private static List<String> errors(ImportLog log, int index) {
        ImportRowErrorLog rowLog = log.getRowErrors().getOrDefault("s", new ConcurrentHashMap<>()).get(index);
        return rowLog == null ? asList() : rowLog.getErrors();
    }

    @Test
    void lookUpsFilterSchemesAndValidatorsUseBillPage() {
        // The disabled grade scheme and the non-current level scheme hide their items, so G9 and
        // L9 resolve to null. G1 is expected to resolve to 501, not to 601.
        scheme("hbjm_jobgradescmhr", "jobgrade", "停用职等", 801, "G9").set("enable", "0");
        scheme("hbjm_joblevelscmhr", "joblevel", "旧职级", 901, "L9").set("iscurrentversion", "0");
        assertEquals(501L, host.lookUp("jobgrade", "hbjm_jobgradehr", "G1").getLongValue("id"));
        assertNull(host.lookUp("jobgrade", "hbjm_jobgradehr", "G9"));
        assertNull(host.lookUp("joblevel", "hbjm_joblevelhr", "L9"));
        DynamicObject file = employee("E001", "1");
        assertTrue(host.run(asList(line(1, "E001"))).getRowErrors().isEmpty());
        DynamicObject billRow = billView.getModel().getEntryEntity("changeentry").get(0);
        // The import fills the bill row with the bill number of the open page, the talent file
        // found for E001 and the default grade G2 (502).
        assertEquals("BJ-001", billRow.getString("billnoentry"));
        assertEquals(file.get("id"), billRow.get("talentfileentry.id"));
        assertEquals(502L, billRow.get("jobgrade.id"));
    }

    @Test
    void withoutBillPageNothingIsCheckedAndBackFillDropsForeignGrades() {
        SessionManager.getCurrent().put("tjga_batchjob_pageid", null);
        long otherLevels = scheme("hbjm_joblevelscmhr", "joblevel", "专业职级", 901, "L1").getLong("id");
        // With no bill page, even the unknown numbers E999 and E998 pass. Row 1's grade 601 is not
        // in the 管理职等 scheme it names, so it is dropped, while level 701 stays. Row 2 keeps 601
        // because it names no grade scheme, but its default level L2 (702) is dropped because it
        // is not in 专业职级.
        ImportLog log = host.run(asList(line(1, "E999", "jobgradescm", ref(gradeScm.getLong("id"), null),
                "jobgrade", ref(601, "G1"), "joblevelscm", ref(levelScm.getLong("id"), null), "joblevel", ref(701, "L1")),
                line(2, "E998", "jobgrade", ref(601, "G1"), "joblevelscm", ref(otherLevels, null))));
        assertTrue(log.getRowErrors().isEmpty());
        List<DynamicObject> billRows = billView.getModel().getEntryEntity("changeentry");
        assertEquals(asList(null, 701L, 601L, null), asList(billRows.get(0).get("jobgrade.id"),
                billRows.get(0).get("joblevel.id"), billRows.get(1).get("jobgrade.id"), billRows.get(1).get("joblevel.id")));
    }

    @Test
    void employeeChecks() {
        DynamicObject good = employee("E001", "1");
        employee("E002", "1", "datastatus", "0");
        employee("E003", "1", "org", save("bos_org", "name", "华南人力", "viewtype", "21"));
        DynamicObject outOfRule = employee("E004", "1");
        employee("E005", "1", "employee", null);
        employee("E006", "1");
        employee("E007", "0");
        DynamicObject busy = employee("E008", "1");
        employee("E009", "1", "org", save("bos_org", "name", "华北人力", "viewtype", "21"));
        DynamicObject inScope = employee("E009", "1");
        // Data-rule grants are saved for every talent file except outOfRule's. This puts E004
        // outside the rule, whereas with no grant at all the user would be unrestricted.
        Arrays.stream(Store.query("tdcs_talentfile")).filter(file -> file.getLong("id") != outOfRule.getLong("id"))
                .forEach(file -> save("perm_datarule", "user", admin, "entitynum", "tjga_batchjob", "propkey", "talentfile",
                        "dataid", file.get("id")));
        save("tjga_batchjob", "billno", "BJ-000", "billstatus", "B",
                "changeentry", rows(row("talentfileentry", busy, "adjuststatus", "1")));
        // Expected errors in order: an empty number and E999 are wrong numbers. E002 (datastatus
        // 0), E003 (an org without permission) and E004 (no grant) are out of scope. E005 lacks an
        // employee. Both E006 rows are duplicates. E007 has left. E008 is still to adjust in
        // BJ-000. E009 passes.
        String[] numbers = {"E001", "", "E999", "E002", "E003", "E004", "E005", "E006", "E006", "E007", "E008", "E009"};
        List<ImportBillData> lines = new ArrayList<>();
        for (int i = 0; i < numbers.length; i++) {
            lines.add(line(i + 1, numbers[i]));
        }
        ImportLog log = host.run(lines);
        String wrong = "请确认员工工号填写正确。";
        String scope = "确认该员工存在生效中的人才档案并且在你的管理权限范围内。";
        String repeated = "表格中有当前员工重复的批量职级职等数据，请重新确认。";
        List<String> expected = asList(null, wrong, wrong, scope, scope, scope, "人才档案的自然人或企业人信息异常。", repeated,
                repeated, "当前员工已经离职无法继续调整职级职等。", "该员工在单据“BJ-000”中调整职级职等，处理完成前不可重复调整。", null);
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(expected.get(i) == null ? asList() : asList(expected.get(i)), errors(log, i + 1));
        }
        // A row that passes gets the ids of the current talent file, person, employee and job
        // relation in its b-prefixed fields.
        assertEquals(asList(good.getLong("id"), good.getLong("person.id"), good.getLong("employee.id"), org.getLong("id"),
                job.getLong("id"), gradeScm.getLong("id"), 501L, levelScm.getLong("id"), 701L, jobScm.getLong("id")),
                ids(lines.get(0), "talentfileentry", "person", "employee", "bhrbu", "bjob", "bjobgradescm", "bjobgrade",
                        "bjoblevelscm", "bjoblevel", "bjobscm"));
        // The expected seqfamclass joins the sequence and family names of J01 and uses "-" for the
        // third part.
        assertEquals(asList(Date.valueOf("2025-01-01"), "管理/人力/-", "BJ-001"), asList(json(lines.get(0)).getDate("startdate"),
                json(lines.get(0)).get("bseqfamclass"), json(lines.get(0)).get("billnoentry")));
        assertNull(json(lines.get(1)).get("seqfamclass"));
        // Of E009's two files, the one in O01 is chosen.
        assertEquals(asList(inScope.getLong("id"), inScope.getLong("person.id")), ids(lines.get(11), "talentfileentry", "person"));
        // A run in which every line is wrong still reports each line.
        ImportLog allWrong = host.run(asList(line(1, "X01"), line(2, "")));
        assertEquals(asList(asList(wrong), asList(wrong)), asList(errors(allWrong, 1), errors(allWrong, 2)));
    }

    @Test
    void dataChecksClearWhatIsOutOfScope() {
        save("bos_org", "number", "O09", "name", "外部", "viewtype", "10");
        scheme("hbjm_joblevelscmhr", "joblevel", "旧职级", 901, "L1").set("status", "B");
        save("hbjm_jobhr", active("number", "J02", "name", "专员", "jobscm", jobScm));
        save("hbjm_jobhr", active("number", "J03", "jobscm", jobScm, "createorg", save("bos_org", "viewtype", "21")));
        save("hbjm_jobhr", active("number", "J04", "jobscm", save("hbjm_jobscmhr", "enable", "0")));
        save("hbjm_jobgradescmhr", active("name", "外部职等", "createorg", save("bos_org", "viewtype", "21")));
        for (int i = 1; i <= 9; i++) {
            employee("E00" + i, "1");
        }
        JSONObject j02 = host.lookUp("job", "hbjm_jobhr", "J02");
        // Values outside what the user or job allows are cleared without an error. Row 1's grade
        // scheme becomes J01's scheme, its grade becomes 501 and its level L9 becomes 0. Row 3's
        // ref with id 0 and name G3 becomes 503, the G3 of 管理职等. Row 4 (org O09), row 8 (org
        // cleared) and row 2's disabled level scheme clear every field from the first out-of-scope
        // one on.
        List<ImportBillData> lines = asList(
                line(1, "E001", "jobgradescm", host.lookUp("jobgradescm", "hbjm_jobgradescmhr", "专业职等"),
                        "jobgrade", ref(601, "G1"), "joblevel", ref(702, "L9")),
                line(2, "E002", "job", j02, "joblevelscm", host.lookUp("joblevelscm", "hbjm_joblevelscmhr", "旧职级"),
                        "changeeffdate", Date.valueOf("2025-01-01")),
                line(3, "E003", "job", j02, "jobgradescm", host.lookUp("jobgradescm", "hbjm_jobgradescmhr", "管理职等"),
                        "jobgrade", ref(0, "G3")),
                line(4, "E004", "hrbu", host.lookUp("hrbu", "bos_org", "O09")),
                line(5, "E005", "job", host.lookUp("job", "hbjm_jobhr", "J03")),
                line(6, "E006", "job", host.lookUp("job", "hbjm_jobhr", "J04")),
                line(7, "E007", "job", null), line(8, "E008", "hrbu", null),
                line(9, "E009", "job", j02, "jobgradescm", host.lookUp("jobgradescm", "hbjm_jobgradescmhr", "外部职等")));
        assertTrue(host.run(lines).getRowErrors().isEmpty());
        long o = org.getLong("id");
        long g = gradeScm.getLong("id");
        long j2 = j02.getLongValue("id");
        List<Long> none = asList(0L, 0L, 0L, 0L, 0L, 0L);
        List<Long> unit = asList(o, 0L, 0L, 0L, 0L, 0L);
        List<Long> job2 = asList(o, j2, 0L, 0L, 0L, 0L);
        List<List<Long>> expected = asList(asList(o, job.getLong("id"), g, 501L, levelScm.getLong("id"), 0L), job2,
                asList(o, j2, g, 503L, 0L, 0L), none, unit, unit, unit, none, job2);
        for (int i = 0; i < lines.size(); i++) {
            assertEquals(expected.get(i), ids(lines.get(i), "hrbu", "job", "jobgradescm", "jobgrade", "joblevelscm", "joblevel"));
        }
        // A row that passes keeps its effective date, and its seqfamclass comes from J01.
        assertEquals(asList("管理/人力/-", Date.valueOf("2026-12-31")), asList(json(lines.get(0)).get("seqfamclass"),
                json(lines.get(0)).getDate("changeeffdate")));
        // J02 has no sequence or family, which gives "-/-/-"; its effective date of 2025-01-01 is
        // cleared.
        assertEquals(asList("-/-/-", null), asList(json(lines.get(1)).get("seqfamclass"),
                json(lines.get(1)).get("changeeffdate")));
    }

    @Test
    void dataRulesOfBusinessUnits() {
        // With no grant, the rule is the always-true filter whose property is "1".
        assertEquals("1", new PermissionFormService().getDataRuleForBdProp("tjga_batchjob", "hrbu").getProperty());
        DynamicObject org2 = save("bos_org", "number", "O02", "viewtype", "21");
        save("perm_datarule", "user", admin, "entitynum", "tjga_batchjob", "propkey", "hrbu", "dataid", org2.get("id"));
        save("perm_datarule", "user", admin, "entitynum", "tjga_batchjob", "propkey", "job", "dataid", org.get("id"));
        // Only the admin's grants on hrbu count, so the hrbu rule allows O02 alone; the job grant
        // and the other user's grant do not affect it.
        save("perm_datarule", "user", save("bos_user"), "entitynum", "tjga_batchjob", "propkey", "hrbu", "dataid", org.get("id"));
        employee("E001", "1");
        employee("E002", "1");
        List<ImportBillData> lines = asList(line(1, "E001"), line(2, "E002", "hrbu", host.lookUp("hrbu", "bos_org", "O02")));
        host.run(lines);
        // Row 1's default org O01 is outside the rule, so its org is cleared together with its
        // job.
        assertEquals(asList(0L, 0L), ids(lines.get(0), "hrbu", "job"));
        assertEquals(asList(org2.getLong("id"), job.getLong("id")), ids(lines.get(1), "hrbu", "job"));
    }

    private static FormView openBatchWrite(Object[] returned) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_batchwrite");
        // The close callback stores the returned data, so returned[0] stays null when the dialog
        // returns nothing.
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned[0] = e.getReturnData();
            }
        }, "batchwrite"));
        return FormView.open(parameter);
    }

    private static List<String> offered(FormView view, String key) {
        return ((BasedataEdit) view.getControl(key)).click().stream().map(item -> item.getString("name"))
                .collect(Collectors.toList());
    }

    @Test
    void batchWriteReturnsFilledValues() {
        Object[] returned = new Object[1];
        FormView dialog = openBatchWrite(returned);
        // OK with no field filled shows a message and returns nothing.
        dialog.invokeOperation("ok");
        assertEquals(asList("message: 请至少填写一项调整信息。"), dialog.getNotifications());
        assertNull(returned[0]);
        dialog.getModel().setValue("job", job.get("id"));
        assertEquals(asList(gradeScm.get("id"), levelScm.get("id")), asList(dialog.getModel().getValue("jobgradescm.id"),
                dialog.getModel().getValue("joblevelscm.id")));
        // Choosing J01 fills both schemes from the job and locks them. Only grades and levels
        // inside the job's range are offered.
        assertFalse(dialog.isEnable("jobgradescm") || dialog.isEnable("joblevelscm"));
        assertEquals(asList("G1", "G2"), offered(dialog, "jobgrade"));
        assertEquals(asList("L1", "L2"), offered(dialog, "joblevel"));
        dialog.getModel().setValue("jobgrade", 502L);
        dialog.invokeOperation("ok");
        // Only filled fields are returned, so joblevel, which was left empty, is absent.
        assertEquals(ImmutableMap.of("job", job.get("id"), "seqfamclass", "管理/人力/-", "jobgradescm", gradeScm.get("id"),
                "jobgrade", 502L, "joblevelscm", levelScm.get("id")), returned[0]);
    }

    @Test
    void batchWriteRangesAndLocks() {
        FormView dialog = openBatchWrite(new Object[1]);
        // Without a job, no grades are offered.
        assertEquals(asList(), offered(dialog, "jobgrade"));
        // This job has a grade range but no level range, so only the grade scheme is locked.
        dialog.getModel().setValue("job", save("hbjm_jobhr", "lowjobgrade", grade(502), "highjobgrade", grade(601)).get("id"));
        assertEquals(asList("G2", "G3"), offered(dialog, "jobgrade"));
        assertFalse(dialog.isEnable("jobgradescm"));
        assertTrue(dialog.isEnable("joblevelscm"));
        // A job without ranges unlocks the grade scheme and clears it; picking 管理职等 by hand then
        // offers all three grades.
        dialog.getModel().setValue("job", save("hbjm_jobhr", "name", "专员").get("id"));
        assertTrue(dialog.isEnable("jobgradescm"));
        assertNull(dialog.getModel().getValue("jobgradescm"));
        dialog.getModel().setValue("jobgradescm", gradeScm.get("id"));
        assertEquals(asList("G1", "G2", "G3"), offered(dialog, "jobgrade"));
    }
}
