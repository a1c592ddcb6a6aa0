// Stand-in for the platform's PermissionFilterUtil: the special data permission rule kept in the DataStore
// for the entity and the current user, null when there is none.
package kd.bos.entity.filter;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.DataStore;

public class PermissionFilterUtil {

    public static QFilter getSpecialDataPermissionFilter(String appId, String entityId, String action,
            ITimeService timeService, IUserService userService) {
        return DataStore.getSpecialRule(entityId, RequestContext.get().getUserId());
    }
}
