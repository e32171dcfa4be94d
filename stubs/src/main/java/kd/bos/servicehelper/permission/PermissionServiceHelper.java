/* Stand-in for the host platform: org permissions, read from perm_orgperm records (user, entitynum, org; no org = all orgs). */
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject[] grants = Store.query("perm_orgperm", new QFilter("user", "=", userId),
                new QFilter("entitynum", "=", entityNum));
        List<Long> orgIds = Arrays.stream(grants).map(grant -> grant.getLong("org.id")).collect(Collectors.toList());
        return new HasPermOrgResult(orgIds.contains(0L), orgIds);
    }
}
