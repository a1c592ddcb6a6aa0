package kd.fi.er.business.trip.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data of a batch of settlement details, filled by the receiving program before the first
 * detail and kept up to date by the checking-detail DAO.
 */
public class CheckingBillExistDataModel extends ExistDataModel {

    /** Checking bills by order number. */
    public Map<String, DynamicObject> checkingbillDetailMapping = new HashMap<>();

    /** Order details by order number. */
    public Map<String, DynamicObject> orderDetailMapping = new HashMap<>();

    /** Combined checking bills (er_allcheckingbill) by order number. */
    public Map<String, DynamicObject> allCheckingBillDynamicMapping = new HashMap<>();

    /** Combined orders by order number. */
    public Map<String, DynamicObject> allOrderBillMapping = new HashMap<>();

    /** Ids taken in advance for new bills, by form. */
    public Map<String, Long[]> idsMap = new HashMap<>();

    /** By form, the index in idsMap of the next id to use. */
    public Map<String, Integer> idIndexMap = new HashMap<>();

    private final List<Map<String, String>> invoiceSetting = new ArrayList<>();

    private final Map<String, DynamicObject> reqbillMapping = new HashMap<>();

    private final Map<String, DynamicObject> dailyApplybillMapping = new HashMap<>();

    private final Map<String, DynamicObject> dailyVehicleBillMapping = new HashMap<>();

    private final Map<String, DynamicObject> mealApplyBillMapping = new HashMap<>();

    /** Invoice setting rows: operationtype, serviceitem and deductrate (a fraction, such as 0.09). */
    public List<Map<String, String>> getInvoiceSetting() {
        return invoiceSetting;
    }

    /** Travel applications by bill number. */
    public Map<String, DynamicObject> getReqbillMapping() {
        return reqbillMapping;
    }

    /** Daily applications by bill number. */
    public Map<String, DynamicObject> getDailyApplybillMapping() {
        return dailyApplybillMapping;
    }

    /** Daily vehicle applications by bill number. */
    public Map<String, DynamicObject> getDailyVehicleBillMapping() {
        return dailyVehicleBillMapping;
    }

    /** Meal applications by bill number. */
    public Map<String, DynamicObject> getMealApplyBillMapping() {
        return mealApplyBillMapping;
    }
}
