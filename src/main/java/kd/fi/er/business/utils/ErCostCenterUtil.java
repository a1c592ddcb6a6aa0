package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ErCostCenterUtil {

    /** The cost centre (bos_costcenter) of the department; null when it has none. */
    public static DynamicObject getCostCenterByCostDept(Long deptId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", new QFilter("dept", "=", deptId).toArray());
    }
}
