package kd.bos.context;

import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.stub.Settings;

/**
 * Stand-in of the Cosmic platform's RequestContext (not Kingdee code): who is working, and in which org.
 * The signed-in user and org come from the scenario (settings "user" and "org"); background work carries
 * the context of the thread that started it (see {@link kd.bos.stub.Background}).
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** 当前线程的上下文；没有时按场景设置的登录用户和组织建立。 */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context != null) {
            return context;
        }
        return new RequestContext(parseLong(Settings.get("user")), parseLong(Settings.get("org")));
    }

    /** Stand-in hook: binds a context to the current thread (null unbinds); used by background work. */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    /** 用户名称取自 bos_user 的 name。 */
    public String getUserName() {
        Object name = UserServiceHelper.getUserInfoByID(userId).get("name");
        return name == null ? "" : name.toString();
    }

    public long getOrgId() {
        return orgId;
    }

    private static long parseLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }
}
