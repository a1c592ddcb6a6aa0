package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Data access for one form.
 */
public interface IErDao {

    /** A new empty object of the form. */
    DynamicObject getEmptyDynamicObject();
}
