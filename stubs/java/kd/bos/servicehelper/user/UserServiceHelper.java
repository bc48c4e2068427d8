package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in of the Cosmic platform's UserServiceHelper (not Kingdee code): reads the users (bos_user) through
 * the data API. A user's departments are the rows of its entry "entryentity": "dpt" (a bos_org) and
 * "ispartjob" (true for a part-time post); the main org is the first department that is not part-time.
 */
public final class UserServiceHelper {

    private static final String USER_FIELDS = "id,name,number,phone,entryentity.dpt,entryentity.ispartjob";

    private UserServiceHelper() {
    }

    /** id, name, number and phone of the user; empty when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = loadUser(userId);
        if (user != null) {
            info.put("id", user.getLong("id"));
            info.put("name", user.getString("name"));
            info.put("number", user.getString("number"));
            info.put("phone", user.getString("phone"));
        }
        return info;
    }

    /** The pks of the orgs (departments) the user belongs to, in entry order. */
    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : departments(userId)) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt != null && !orgIds.contains(dpt.getLong("id"))) {
                orgIds.add(dpt.getLong("id"));
            }
        }
        return orgIds;
    }

    /** The pk of the user's main org (first department that is not a part-time post), or 0. */
    public static long getUserMainOrgId(long userId) {
        for (DynamicObject row : departments(userId)) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt != null && !Boolean.TRUE.equals(row.get("ispartjob"))) {
                return dpt.getLong("id");
            }
        }
        return 0L;
    }

    private static List<DynamicObject> departments(long userId) {
        DynamicObject user = loadUser(userId);
        if (user == null || user.getDynamicObjectCollection("entryentity") == null) {
            return new ArrayList<>();
        }
        return user.getDynamicObjectCollection("entryentity");
    }

    private static DynamicObject loadUser(long userId) {
        return BusinessDataServiceHelper.loadSingle("bos_user", USER_FIELDS,
                new QFilter[]{new QFilter("id", "=", userId)});
    }
}
