// Stand-in for the platform's AppInfo: an app's id.
package kd.bos.entity;

public class AppInfo {

    private final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
