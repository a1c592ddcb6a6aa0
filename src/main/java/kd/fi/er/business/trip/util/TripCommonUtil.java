package kd.fi.er.business.trip.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TripCommonUtil {

    /**
     * The supplier's invoice setting for the operation: the first of its er_biz_info invoice rows
     * with that operationtype, each value as text; empty when there is none.
     */
    public static Map<String, String> getInvoiceInfoByOperation(String server, String operationKey) {
        Map<String, String> invoiceSet = new HashMap<>();
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter("number", "=", server).toArray());
        if (bizInfo != null) {
            for (DynamicObject row : bizInfo.getDynamicObjectCollection("invoiceentry")) {
                if (operationKey.equals(row.getString("operationtype"))) {
                    for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                        invoiceSet.put(property.getName(), row.getString(property.getName()));
                    }
                    break;
                }
            }
        }
        return invoiceSet;
    }
}
