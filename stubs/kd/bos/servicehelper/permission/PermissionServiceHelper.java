// Stand-in for the platform's PermissionServiceHelper: answers from the grants kept in the DataStore.
package kd.bos.servicehelper.permission;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DataStore;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        return DataStore.getGrant(userId, appId, entityId, permItemId);
    }

    /** The org view "10" is the only one the stand-in keeps; the app is given by its number. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appNum, String entityId,
            String permItemId) {
        return getAllPermOrgs(userId, AppMetadataCache.getAppInfo(appNum).getAppId(), entityId, permItemId);
    }
}
