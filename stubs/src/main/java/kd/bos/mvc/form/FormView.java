/*
 * Stand-in for the host platform: a shown form or list, built from the form metadata in
 * /form/<formId>.json (entity, plugins, listPlugins, base-data fields with their entities, labels,
 * grids with their operation columns, operation plugins). It fires the plugins' events in the
 * host's order and records what the plugins show, so a caller can read it back.
 */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class FormView implements IListView {

    private static int pageCount;

    private final String pageId = "page" + (++pageCount);

    private final FormShowParameter parameter;

    private final boolean list;

    private final JSONObject metadata;

    private final String entity;

    private final DataModel model;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enable = new HashMap<>();

    private final List<String> notifications = new ArrayList<>();

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private OperationStatus status = OperationStatus.EDIT;

    private FormView child;

    private Object returnData;

    private FormView(FormShowParameter parameter, boolean list) {
        this.parameter = parameter;
        this.list = list;
        metadata = readMetadata(parameter.getFormId());
        entity = metadata.containsKey("entity") ? metadata.getString("entity") : parameter.getFormId();
        JSONObject fields = section("fields");
        model = new DataModel(entity, fields, this);
        fields.keySet().forEach(key -> controls.put(key, new BasedataEdit(key, fields.getString(key))));
        metadata.getJSONArray("labels").forEach(key -> controls.put((String) key, new Label((String) key)));
        JSONObject grids = section("grids");
        grids.keySet().forEach(key -> controls.put(key, new EntryGrid(key, toMap(grids.getJSONObject(key)))));
        for (Object pluginClass : metadata.getJSONArray(list ? "listPlugins" : "plugins")) {
            AbstractFormPlugin plugin = newInstance((String) pluginClass);
            plugin.setView(this);
            plugins.add(plugin);
        }
        SessionManager.getCurrent().addView(this);
    }

    /** Opens a form for the parameter's record (a new one without pkId): initialize, registerListener, bind. */
    public static FormView open(FormShowParameter parameter) {
        return show(parameter, false);
    }

    public static FormView openList(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return show(parameter, true);
    }

    private static FormView show(FormShowParameter parameter, boolean list) {
        FormView view = new FormView(parameter, list);
        view.model.load(parameter.getPkId());
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(plugin -> plugin.registerListener(new EventObject(view)));
        view.bindData();
        return view;
    }

    private void bindData() {
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        controls.values().stream().filter(control -> control instanceof EntryGrid)
                .forEach(grid -> ((EntryGrid) grid).bindData(model.getEntryEntity(grid.getKey())));
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    void propertyChanged(String key, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[] {new ChangeData(newValue)});
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    /**
     * beforeDoOperation, then unless cancelled the host's part (refresh reloads and binds again,
     * save and submit store the record) and the operation's plugins on the form's record or the
     * list's selected records (an exception of one fails the operation with its message), then
     * afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        // Only refresh, save and submit do any host work here, and save or submit stores the
        // record with no validation, unlike the platform, whose operations run their configured
        // validators first.
        if ("refresh".equals(operateKey)) {
            model.load(model.getDataEntity().getPkValue());
            bindData();
        } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            Store.save(model.getDataEntity());
        }
        JSONArray operationPlugins = section("operations").getJSONArray(operateKey);
        if (operationPlugins != null) {
            DynamicObject[] records = list ? selectedRows.stream()
                    .map(row -> Store.query(entity, new QFilter("id", "=", row.getPrimaryKeyValue()))[0])
                    .toArray(DynamicObject[]::new) : new DynamicObject[] {model.getDataEntity()};
            for (Object pluginClass : operationPlugins) {
                AbstractOperationServicePlugIn plugin = newInstance((String) pluginClass);
                plugin.setOption(option);
                try {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(records));
                } catch (RuntimeException e) {
                    result.setSuccess(false);
                    result.setMessage(e.getMessage());
                }
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public void showForm(FormShowParameter childParameter) {
        // The child opens at once and its open style is ignored, while the platform shows it in
        // the client in the chosen style, such as modal or a new tab.
        child = show(childParameter, false);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closing calls back the plugin of the form's CloseCallBack with the returned data. */
    @Override
    public void close() {
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** Selects list rows by primary key; each row carries its record's billno. */
    public void setSelectedRows(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            DynamicObject record = Store.get(entity, pkId);
            selectedRows.add(new ListSelectedRow(pkId, record == null ? null : record.getString("billno")));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /**
     * Visibility and enablement are only recorded here for isVisible and isEnable to read back,
     * while the platform sends them to the client.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /**
     * Shown texts are only appended to the list read by getNotifications, while the platform
     * displays them to the user.
     */
    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder text = new StringBuilder("result: " + result.getMessage());
        result.getDetails().forEach(detail -> text.append("\n  ").append(detail));
        notifications.add(text.toString());
    }

    /** What the plugins showed, in order ("error: ", "success: ", "message: ", "result: "). */
    public List<String> getNotifications() {
        return notifications;
    }

    /** The form this one showed last. */
    public FormView getChild() {
        return child;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * The body is empty here, while the platform sends the control's current data to the client.
     */
    @Override
    public void updateView(String key) {
    }

    private JSONObject section(String name) {
        return metadata.containsKey(name) ? metadata.getJSONObject(name) : new JSONObject();
    }

    private static Map<String, List<String>> toMap(JSONObject columns) {
        Map<String, List<String>> map = new HashMap<>();
        columns.keySet().forEach(key -> map.put(key, columns.getJSONArray(key).toJavaList(String.class)));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Metadata comes from a classpath JSON file, and a missing file gives a form with no fields,
     * controls or plugins, while the platform builds forms from their designed metadata.
     */
    private static JSONObject readMetadata(String formId) {
        URL url = FormView.class.getResource("/form/" + formId + ".json");
        try {
            JSONObject metadata = url == null ? new JSONObject() : JSON.parseObject(Resources.toString(url, StandardCharsets.UTF_8));
            metadata.putIfAbsent("labels", new JSONArray());
            metadata.putIfAbsent("plugins", new JSONArray());
            metadata.putIfAbsent("listPlugins", new JSONArray());
            return metadata;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
