/*
 * Checks CheckingDetailDao turning plane, train, vehicle and meal detail models into checking bill
 * rows. Each model is handed to a new dao that shares one batch model. The dao writes a detail row
 * keyed by order number into checkingbillDetailMapping, plus a summary row into
 * allCheckingBillDynamicMapping. The tests trace tax amounts taken from tax-inclusive prices and
 * invoice settings, and org, company, settlement and cost centre taken from the application or the
 * booker. They also cover confirmed bills, settings that change the rules, and refused models.
 */
package kd.fi.er.business.trip.dao;

import static kd.fi.er.example.ErExample.BRANCH;
import static kd.fi.er.example.ErExample.COMPANY;
import static kd.fi.er.example.ErExample.DEPT;
import static kd.fi.er.example.ErExample.date;
import static kd.fi.er.example.ErExample.detail;
import static kd.fi.er.example.ErExample.row;
import static kd.fi.er.example.ErExample.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel.OperationType;
import kd.fi.er.business.trip.model.AbstractOrderModel.ProductType;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.example.ErExample;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * On the example's data: the XIECHENG invoice settings (ticket 9%, service and change fee 6%),
 * travel application TR-001 of Head Co whose trip row 11 is paid by Branch Co, and the booker in
 * the Sales department of Head Co.
 */
class CheckingDetailDaoTest {

    /**
     * A new batch for each test; rows built in one test never reach another. Within a test, rows
     * from earlier calls stay in its mappings.
     */
    private CheckingBillExistDataModel batch;

    @BeforeEach
    void putData() {
        ErExample.putData();
        batch = ErExample.newBatch();
    }

    /**
     * Because every dao shares the batch, a second call with the same order number reaches the row
     * made by the first. Returns null when the dao puts no row in for that order number.
     */
    private DynamicObject receive(AbstractCheckingBillDetailModel model) throws TripException {
        CheckingDetailDao dao = new CheckingDetailDao();
        dao.setExistDataModel(batch);
        dao.generateData(model);
        return batch.checkingbillDetailMapping.get(model.getOrderNum());
    }

    /**
     * Compares amounts regardless of scale. For example, 1000.00 strips to 1E+3, which
     * toPlainString prints as "1000"; 90.830 gives "90.83".
     */
    private static String amount(DynamicObject bill, String name) {
        return bill.getBigDecimal(name).stripTrailingZeros().toPlainString();
    }

    private static Long id(DynamicObject bill, String name) {
        // Accepts either a referenced row or a Long, so both compare with the example's Long ids.
        return ErCommonUtils.getPk(bill.get(name));
    }

    private static DynamicObject org(long id) {
        // Loads an org row to put into test rows as a reference value.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter("id", "=", id).toArray());
    }

    @Test
    void planeBillMatchedThroughItsTravelApplicationsTripRow() throws Exception {
        // The plane model points at TR-001, so org, company and settlement come from that
        // application and its trip row.
        DynamicObject bill = receive(ErExample.planeModel());
        assertEquals("7", bill.get("creator"));
        assertEquals("A", bill.get("billstatus"));
        assertEquals("0", bill.get("hasinvoice"));
        assertEquals("B", bill.get("reimbursestatus"));
        assertEquals("files/P-1001.pdf", bill.get("downloadlink"));
        assertEquals("1000", amount(bill, "ticketprice"));
        assertEquals("A/2/T/er_planecheckingbill/CB-202603/2026.03", String.join("/", bill.getString("producttype"),
                bill.getString("operationtype"), bill.getString("ordertype"), bill.getString("formid"), bill.getString("checkingbillnum"), bill.getString("period")));
        assertEquals("1200", amount(bill, "settlementamount"));
        assertEquals(Boolean.TRUE, bill.get("isdeductible"));
        // (1000 ticket + 100 fuel) at 9%, 20 service at 6%
        assertEquals("90.83", amount(bill, "orderamounttax"));
        assertEquals("9", amount(bill, "orderdeductrate"));
        assertEquals("1.13", amount(bill, "serviceamounttax"));
        assertEquals("6", amount(bill, "servicedeductrate"));
        assertEquals("91.96", amount(bill, "totaltax"));
        assertEquals(2L, id(bill, "currency"));
        // Org and company follow Head Co's application. settlemain is Branch Co because trip row
        // 11 is paid by Branch Co, while settledept stays the Sales department.
        assertEquals(DEPT, id(bill, "org"));
        assertEquals(COMPANY, id(bill, "company"));
        assertEquals(BRANCH, id(bill, "settlemain"));
        assertEquals(DEPT, id(bill, "settledept"));
        // The summary row for P-1001 points back to the detail row through its pk 9001 and form
        // id. Here its uniqueid is the server and order number joined by a dash, and it repeats
        // the detail's total tax and settlement company.
        DynamicObject all = batch.allCheckingBillDynamicMapping.get("P-1001");
        assertEquals(9001L, bill.getPkValue());
        assertEquals(9001L, all.get("checkingid"));
        assertEquals("er_planecheckingbill", all.get("checkingformid"));
        assertEquals("XIECHENG-P-1001", all.get("uniqueid"));
        assertEquals("91.96", amount(all, "totaltax"));
        assertEquals(BRANCH, id(all, "settlemain"));
    }

    @Test
    void trainBillWithoutApplicationTakesTheBookersDepartment() throws Exception {
        // With no application, org, company, settlement and cost centre all come from the booker's
        // Sales department of Head Co.
        DynamicObject bill = receive(ErExample.trainModel());
        // 548 at 9% plus the change fee 10 at the change-fee rate 6%
        assertEquals("45.82", amount(bill, "orderamounttax"));
        assertEquals("46.1", amount(bill, "totaltax"));
        assertEquals("A", bill.get("reimbursestatus"));
        assertEquals("G101", bill.get("trainticketnum"));
        assertEquals(DEPT, id(bill, "org"));
        assertEquals(COMPANY, id(bill, "company"));
        assertEquals(DEPT, id(bill, "settledept"));
        assertEquals(COMPANY, id(bill, "settlemain"));
        assertEquals(301L, id(bill, "std_costcenter"));
    }

    @Test
    void changeFeeTakesTheTicketRateWithoutAChangeFeeRateOrRow() throws Exception {
        // A CHANGEFEE rate of 0 falls back to the ticket rate: 10 × 0.09 / 1.09 = 0.8257 gives
        // 0.83, and 45.25 + 0.83 = 46.08.
        batch.getInvoiceSetting().stream().filter(row -> "CHANGEFEE".equals(row.get("serviceitem"))).forEach(row -> row.put("deductrate", "0.00"));
        assertEquals("46.08", amount(receive(ErExample.trainModel()), "orderamounttax"));
        // Removing the CHANGEFEE row altogether gives the same fallback and the same 46.08.
        batch.getInvoiceSetting().removeIf(row -> "CHANGEFEE".equals(row.get("serviceitem")));
        assertEquals("46.08", amount(receive(ErExample.trainModel()), "orderamounttax"));
    }

    @Test
    void confirmedBillIsLeftAsItIsUnlessConfirmedDataMayChange() throws Exception {
        // The returned row is the one held in the batch, so marking it C here is what the second
        // call finds.
        receive(ErExample.planeModel()).set("billstatus", "C");
        PlaneCheckingBillDetailModel changed = ErExample.planeModel();
        changed.totalamount = new BigDecimal("1500");
        // The confirmed row keeps its 1200 even though the new model says 1500.
        assertEquals("1200", amount(receive(changed), "settlementamount"));
        setting("confirmed_data_modified", "true");
        // With confirmed_data_modified on, the same confirmed row is overwritten with 1500.
        assertEquals("1500", amount(receive(changed), "settlementamount"));
    }

    @Test
    void xiechengBTypePlaneAndTrainBillsHaveNoOrderTax() throws Exception {
        PlaneCheckingBillDetailModel plane = ErExample.planeModel();
        plane.productType = ProductType.B;
        TrainCheckingBillDetailModel train = ErExample.trainModel();
        train.productType = ProductType.B;
        // Product type B under XIECHENG drops the order tax, so the plane's total is only the 1.13
        // service tax and the train's order tax is 0.
        assertEquals("1.13", amount(receive(plane), "totaltax"));
        assertEquals("0", amount(receive(train), "orderamounttax"));
    }

    @Test
    void planeDigitalInvoiceAddsTheEndorsementAmount() throws Exception {
        PlaneCheckingBillDetailModel typed = ErExample.planeModel();
        // Billing type 28 adds the endorsement to the ticket: 1050 × 0.09 / 1.09 = 86.697 gives
        // 86.70, and 100 fuel gives 8.26, so 94.96.
        typed.pricebillingtype = "28";
        typed.endorsementamount = new BigDecimal("50");
        // 1050 ticket and 100 fuel, each at 9%
        assertEquals("94.96", amount(receive(typed), "orderamounttax"));
        // With no billing type on the model, a default invoice type of 1 gives the same treatment.
        setting("defaultvalue_for_invoicetype", "1");
        PlaneCheckingBillDetailModel blank = ErExample.planeModel();
        // A new order number makes a separate row rather than updating P-1001's.
        blank.ordernum = "P-1002";
        blank.endorsementamount = new BigDecimal("50");
        assertEquals("94.96", amount(receive(blank), "orderamounttax"));
    }

    @Test
    void vehicleAndMealBillsMatchTheirOwnApplications() throws Exception {
        // Applications are looked up in the batch by bill number, which the models carry as
        // oabillnum.
        batch.getDailyVehicleBillMapping().put("DV-001", row("er_dailyvehiclebill", "billno", "DV-001", "org", org(BRANCH), "costcompany", org(BRANCH)));
        batch.getMealApplyBillMapping().put("MA-001", row("er_mealapplybill", "billno", "MA-001", "org", org(COMPANY), "costcompany", org(COMPANY)));
        VehicleCheckingBillDetailModel vehicle = detail(new VehicleCheckingBillDetailModel(), "V-3001", OperationType.OP1, "35");
        // CHAILVYIHAO gets no order tax from the rates, which leaves a vehicle bill's rate at 0
        vehicle.server = "CHAILVYIHAO";
        vehicle.oabillnum = "DV-001";
        vehicle.billPeriod = date("2026-04-01 00:00:00");
        DynamicObject vehicleBill = receive(vehicle);
        assertEquals("0", amount(vehicleBill, "orderdeductrate"));
        // The vehicle application's org and cost company are both Branch Co, so settlemain follows
        // it.
        assertEquals(BRANCH, id(vehicleBill, "settlemain"));
        MealCheckingBillDetailModel meal = detail(new MealCheckingBillDetailModel(), "M-4001", OperationType.OP1, "109");
        meal.oabillnum = "MA-001";
        DynamicObject mealBill = receive(meal);
        // The meal bill under the default server gets the 9% rate and Head Co from its own
        // application.
        assertEquals("9", amount(mealBill, "orderdeductrate"));
        assertEquals(COMPANY, id(mealBill, "settlemain"));
    }

    @Test
    void mustInputDropsBillsWithoutApplicationExceptVehicleBills() throws Exception {
        // With this setting on, a bill without an application is dropped: no detail row and no
        // summary row, and receive gives null.
        setting("trip_sync_orderbill_isverify_mustinput", "true");
        receive(ErExample.trainModel());
        assertFalse(batch.checkingbillDetailMapping.containsKey("T-2001"));
        assertFalse(batch.allCheckingBillDynamicMapping.containsKey("T-2001"));
        VehicleCheckingBillDetailModel vehicle = detail(new VehicleCheckingBillDetailModel(), "V-3001", OperationType.OP1, "35");
        // A vehicle bill without an application is still kept under the same setting.
        assertTrue(receive(vehicle) != null && batch.allCheckingBillDynamicMapping.containsKey("V-3001"));
    }

    @Test
    void chailvyihaoWithPriceAndTaxSeparatedTakesItsOwnFigures() throws Exception {
        // The setting key is read exactly as written; with it on, CHAILVYIHAO amounts come from
        // the model's own fields.
        setting("ttrip_Price&Tax_Separated", "true");
        PlaneCheckingBillDetailModel plane = ErExample.planeModel();
        plane.server = "CHAILVYIHAO";
        plane.refundamount = new BigDecimal("109");
        plane.serveOughtPayMoney = new BigDecimal("88");
        plane.receiptMoneyTotal = new BigDecimal("0.065");
        plane.serveReceiptMoney = new BigDecimal("1");
        plane.serveActualPayMoney = new BigDecimal("0.06");
        plane.billPeriod = date("2026-04-01 00:00:00");
        DynamicObject bill = receive(plane);
        // Total tax 98 is the sum 88 + 1 + 9 of order, service and refund tax. The refund tax
        // matches 109 × 0.09 / 1.09 = 9.
        assertEquals("88/6/1/6/9/98", String.join("/", amount(bill, "orderamounttax"), amount(bill, "orderdeductrate"),
                amount(bill, "serviceamounttax"), amount(bill, "servicedeductrate"), amount(bill, "refundamounttax"), amount(bill, "totaltax")));
        assertEquals(Boolean.TRUE, bill.get("isdeductible"));
        // The period is formatted from billPeriod as year and month, so 1 April 2026 gives
        // 2026.04.
        assertEquals("2026.04", bill.get("period"));
    }

    @Test
    void modelThatIsNotACheckingDetailIsRefused() {
        CheckingDetailDao dao = new CheckingDetailDao();
        dao.setExistDataModel(batch);
        // A model that is not a checking detail throws TripException and leaves the batch
        // untouched.
        assertThrows(TripException.class, () -> dao.generateData(new IDataModel() {
        }));
        assertTrue(batch.checkingbillDetailMapping.isEmpty());
    }

    @Test
    void accountOrgComesFromTheTravellersDepartmentOnlyWithoutApplication() {
        CheckingDetailDao dao = new CheckingDetailDao();
        dao.setExistDataModel(batch);
        DynamicObject traveller = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter("id", "=", ErExample.USER).toArray());
        DynamicObject bill = row("er_traincheckingbill", "settledept", org(BRANCH));
        // Without an application number, the settledept already on the row stays Branch Co.
        // Settlement company and cost centre come from the traveller's side: Head Co and 301.
        dao.handleAccountOrg(traveller, bill);
        assertEquals(BRANCH, id(bill, "settledept"));
        assertEquals(COMPANY, id(bill, "settlemain"));
        assertEquals(301L, id(bill, "std_costcenter"));
        DynamicObject withApplication = row("er_traincheckingbill", "oabillnum", "TR-001");
        // With an application number, the method sets neither settledept nor settlemain, so both
        // stay null.
        dao.handleAccountOrg(traveller, withApplication);
        assertNull(withApplication.get("settledept"));
        assertNull(withApplication.get("settlemain"));
    }
}
