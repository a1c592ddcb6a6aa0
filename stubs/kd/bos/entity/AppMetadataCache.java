// Stand-in for the platform's AppMetadataCache: the apps kept in the DataStore, null for an unknown number.
package kd.bos.entity;

import kd.bos.servicehelper.DataStore;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNum) {
        String appId = DataStore.getAppId(appNum);
        return appId == null ? null : new AppInfo(appId);
    }
}
