/* Stand-in for the host platform: the workflow service; the flow chart opens as form wf_flowchart for the bill. */
package kd.bos.servicehelper.workflow;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;

public class WorkflowServiceHelper {

    public static void viewFlowchart(String pageId, Object businessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_flowchart");
        parameter.setPkId(businessKey);
        SessionManager.getCurrent().getViewNoPlugin(pageId).showForm(parameter);
    }
}
