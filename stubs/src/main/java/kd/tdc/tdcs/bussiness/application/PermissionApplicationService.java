/* Stand-in for the host platform: the current user's org permission as a filter on an org field. */
package kd.tdc.tdcs.bussiness.application;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionApplicationService {

    public static QFilter bosOrgQFilter(String appId, String entityNum, String permItemId, String orgField) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNum, permItemId);
        return result.hasAllOrgPerm() ? new QFilter("1", "=", 1) : new QFilter(orgField, "in", result.getHasPermOrgs());
    }
}
