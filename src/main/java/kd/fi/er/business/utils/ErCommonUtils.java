package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    /** The id of a DynamicObject, or a Long as it is; null for anything else. */
    public static Long getPk(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        return obj instanceof Long ? (Long) obj : null;
    }
}
