package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Org lookups shared by the bills.
 */
public class CoreBaseBillServiceHelper {

    /**
     * The accounting org of a department: the company it belongs to, null when none. The flag is
     * passed by the callers as true and changes nothing here.
     */
    public static Long getAccountOrgId(Long deptId, boolean flag) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        return company == null ? null : (Long) company.get("id");
    }
}
