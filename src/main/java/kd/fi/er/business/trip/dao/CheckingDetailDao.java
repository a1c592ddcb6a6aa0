package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;

/**
 * Receives the settlement details of the plane, train, vehicle and meal checking forms: one
 * instance for each form, as the DAO of the bills is taken from the first model it is given.
 */
public class CheckingDetailDao extends AbstractCheckingDetailDao {

    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel,
            List<Map<String, String>> invoiceSetByOperation) {
        // Nothing to add: the taxes and rates of these four forms are all worked out by generateData.
    }

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingBillModel, DynamicObject checkingDynamic) {
        // Nothing to add: each form's own fields are copied from its model by generateData.
    }
}
