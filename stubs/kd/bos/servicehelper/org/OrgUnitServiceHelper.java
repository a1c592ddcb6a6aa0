// Stand-in for the platform's OrgUnitServiceHelper: finds an org's company among the bos_org rows.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** The id of the first org, from this one up its parents, whose pattern type is 1 or 2; null when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter("id", "=", orgId).toArray());
        for (; org != null; org = org.getDynamicObject("parent")) {
            DynamicObject pattern = org.getDynamicObject("orgpattern");
            if (pattern != null && ("1".equals(pattern.getString("patterntype")) || "2".equals(pattern.getString("patterntype")))) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                return company;
            }
        }
        return null;
    }
}
