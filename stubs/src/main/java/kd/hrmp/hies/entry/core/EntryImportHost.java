/*
 * Stand-in for the host platform: the entry import engine. It fires an import plugin's hooks in
 * the host's order: look-ups (beforeQueryRefBd, query, afterQueryRefBd), beforeInitValidator, every
 * registered validator over the rows with one ImportLog, back-fill of the rows without errors into
 * the form, afterBackFillData.
 */
package kd.hrmp.hies.entry.core;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.DataModel;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class EntryImportHost {

    private final HREntryImportPlugin plugin;

    /** The form the rows are written back into; none for an import without back-fill. */
    private final IFormView view;

    public EntryImportHost(HREntryImportPlugin plugin, IFormView view) {
        this.plugin = plugin;
        this.view = view;
    }

    /** Resolves a typed number or name; exactly one match gives {id, number, name, $basedataentity}, else null. */
    public JSONObject lookUp(String fieldId, String baseDataName, String numberOrName) {
        BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(baseDataName, fieldId, new QFilter[0]);
        plugin.beforeQueryRefBd(before);
        List<QFilter> filters = before.arrayToList(before.getFilters());
        filters.add(new QFilter("number", "=", numberOrName).or(new QFilter("name", "=", numberOrName)));
        AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(baseDataName,
                Store.query(baseDataName, filters.toArray(new QFilter[0])));
        plugin.afterQueryRefBd(after);
        if (after.getDatas().length != 1) {
            return null;
        }
        DynamicObject found = after.getDatas()[0];
        JSONObject reference = new JSONObject();
        reference.put("id", found.getLong("id"));
        reference.put("number", found.getString("number"));
        reference.put("name", found.getString("name"));
        reference.put("$basedataentity", baseDataName);
        return reference;
    }

    public ImportLog run(List<ImportBillData> rows) {
        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(validatorArgs);
        ImportLog importLog = new ImportLog();
        for (AbstractEntryValidateHandler validator : validatorArgs.getValidators()) {
            validator.validate(rows, importLog);
        }
        if (view == null) {
            return importLog;
        }
        DataModel model = (DataModel) view.getModel();
        for (ImportBillData row : rows) {
            if (importLog.getRowErrors().getOrDefault(row.getSheetName(), new ConcurrentHashMap<>())
                    .containsKey(row.getStartIndex())) {
                continue;
            }
            for (Map.Entry<String, Object> entry : row.getData().entrySet()) {
                DynamicObject entryRow = model.getEntryEntity(entry.getKey()).addNew();
                ((JSONObject) entry.getValue()).forEach((key, value) -> entryRow.set(key, value instanceof JSONObject
                        ? model.resolve(key, ((JSONObject) value).getLong("id")) : value));
            }
        }
        plugin.afterBackFillData(new AfterBackFillDataEventArgs(view));
        return importLog;
    }
}
