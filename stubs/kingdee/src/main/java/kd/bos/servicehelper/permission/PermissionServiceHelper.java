// Stand-in of the Kingdee Cosmic platform: role members from the perm_userrole records in the store ("user", "role").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class PermissionServiceHelper {

    /** The ids of the users holding the role, in the order the records were stored. */
    public static List<Long> getUsersByRoleNum(String roleNumber) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject row : Query.find("perm_userrole", new QFilter[]{new QFilter("role.number", "=", roleNumber)}, null)) {
            long userId = row.getLong("user.id");
            if (!userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
