package kd.fi.er.business.dao.factory;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.IErDao;

public class ErDaoFactory {

    /** The data access of the form formId. */
    public static IErDao getInstance(String formId) {
        return () -> BusinessDataServiceHelper.newDynamicObject(formId);
    }
}
