package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The current user and the users' departments.
 */
public class CommonServiceHelper {

    public static Long getCurrentUserID() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /**
     * The user's id and, under "org", the user's department; null when there is no such user.
     */
    public static Map<String, Object> getUserMap(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter("id", "=", userId).toArray());
        if (user == null) {
            return null;
        }
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("id", user.getPkValue());
        userMap.put("org", user.getDynamicObject("dept"));
        return userMap;
    }
}
