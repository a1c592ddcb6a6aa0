// Stand-in for the platform's database and permission store: the rows of each entity, the apps, the
// permission grants and the special data permission rules that the host program puts in.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Keeps rows, app ids, grants and special rules in static maps that the whole process shares until
 * clear() empties them; save() files each row under its entity type's name, find() returns that
 * entity's rows meeting every non-null filter, and getGrant() answers an unknown key with no orgs
 * instead of null.
 */
public class DataStore {

    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();

    private static final Map<String, String> APP_IDS = new HashMap<>();

    private static final Map<String, HasPermOrgResult> GRANTS = new HashMap<>();

    private static final Map<String, QFilter> RULES = new HashMap<>();

    public static void clear() {
        ROWS.clear();
        APP_IDS.clear();
        GRANTS.clear();
        RULES.clear();
    }

    public static void save(DynamicObject... rows) {
        for (DynamicObject row : rows) {
            ROWS.computeIfAbsent(row.getDataEntityType().getName(), name -> new ArrayList<>()).add(row);
        }
    }

    /** The stored rows of the entity that meet every filter; a null filter is skipped. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(entity, new ArrayList<>())) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter == null || filter.matches(row);
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    public static void putApp(String appNum, String appId) {
        APP_IDS.put(appNum, appId);
    }

    public static String getAppId(String appNum) {
        return APP_IDS.get(appNum);
    }

    /** orgIds null grants every org. */
    public static void grant(long userId, String appId, String entityId, String permItemId, List<Long> orgIds) {
        GRANTS.put(grantKey(userId, appId, entityId, permItemId),
                new HasPermOrgResult(orgIds == null, orgIds == null ? new ArrayList<>() : orgIds));
    }

    public static HasPermOrgResult getGrant(long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult grant = GRANTS.get(grantKey(userId, appId, entityId, permItemId));
        return grant != null ? grant : new HasPermOrgResult(false, new ArrayList<>());
    }

    private static String grantKey(long userId, String appId, String entityId, String permItemId) {
        return userId + "/" + appId + "/" + entityId + "/" + permItemId;
    }

    public static void putSpecialRule(String entityId, String userId, QFilter rule) {
        RULES.put(entityId + "/" + userId, rule);
    }

    public static QFilter getSpecialRule(String entityId, String userId) {
        return RULES.get(entityId + "/" + userId);
    }
}
