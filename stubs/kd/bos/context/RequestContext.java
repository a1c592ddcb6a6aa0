// Stand-in for the platform's RequestContext: the current user.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /** The host program's part: who is signed in. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
