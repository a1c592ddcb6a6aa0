// One short example: does the host program's part (puts orgs, a user, grants, settings and bills into the
// platform stand-in and signs the user in), then runs each job of the library and prints what it answers.
package kd.fi.er.example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.trip.dao.CheckingDetailDao;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel.OperationType;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderType;
import kd.fi.er.business.trip.model.AbstractOrderModel.ProductType;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * Every step runs on one thread against one data store, so the order in main matters: putData
 * comes before the permission calls and newBatch, and the upload switch is set only after the
 * first upload check.
 */
public class ErExample {

    /**
     * Org and user ids: Head Co, Sales under it, Closed Co switched off, Branch Co, and the user
     * Zhang San; the grants, the special rule and the bills refer to these.
     */
    public static final long COMPANY = 100L, DEPT = 101L, DISABLED = 102L, BRANCH = 103L, USER = 7L;

    /**
     * The permission item of both grants in putData, passed again to each permission call that
     * takes an item.
     */
    public static final String QUERY_ITEM = "47150e89000000ac";

    /**
     * Declares Exception so the checked TripException from generateData passes out unhandled.
     */
    public static void main(String[] args) throws Exception {
        // The traveller name is wrapped in an ArrayList, giving a list that can grow, which
        // Arrays.asList alone is not.
        TravelRecord record = new TravelRecord(1, null, null, "Shanghai", "Beijing", 1L, new ArrayList<>(Arrays.asList("Zhang San")));
        record.setStartDateStr("2026-03-02 08:00:00");
        record.setEndDateStr("2026-03-05 09:00:00");
        record.addHotelBill(new HotelBill());
        record.addInvoiceSerialNo("INV-0001");
        record.getTo().getfromInvoices().add("TICKET-OUT-1");
        System.out.println(record);
        // The trip runs from 08:00 on its first day to 09:00 on its fourth; the three probes fall
        // mid-trip, later on the end day than the end time, and half an hour into the day after.
        System.out.println("in period 2026-03-03 12:00: " + record.isDateInTravelPeriod(date("2026-03-03 12:00:00")));
        System.out.println("in period 2026-03-05 23:30: " + record.isDateInTravelPeriod(date("2026-03-05 23:30:00")));
        System.out.println("in period 2026-03-06 00:30: " + record.isDateInTravelPeriod(date("2026-03-06 00:30:00")));
        // Both checks read the same destination object: first with a ticket only in its
        // fromInvoices list, then with one added to its toInvoices list too.
        System.out.println("Beijing complete with only the outbound ticket: " + record.getTo().isComplete());
        record.getTo().gettoInvoices().add("TICKET-BACK-1");
        System.out.println("Beijing complete with the return ticket: " + record.getTo().isComplete());

        // putData clears everything and signs the user in, so each permission call below sees only
        // the grants made there.
        putData();
        // The trip application grant names only Head Co and Sales, while the daily application
        // grant has a null org list, which the labels call the all-org grant; meal applications
        // have no grant at all.
        System.out.println("\norgs, partial grant: " + ErPermissionServiceHelper.getOrgListWithQueryPerm("em", "er_tripreqbill"));
        System.out.println("orgs, all-org grant: " + ErPermissionServiceHelper.getOrgListWithPerm("em", "er_dailyapplybill", QUERY_ITEM));
        System.out.println("orgs (XK), all-org grant: " + ErPermissionServiceHelper.getOrgListWithPermForXK("em", "er_dailyapplybill", QUERY_ITEM));
        System.out.println("companies, partial grant: " + ErPermissionServiceHelper.getCompanyListWithQueryPerm("em", "er_tripreqbill"));
        System.out.println("companies, all-org grant: " + ErPermissionServiceHelper.getCompanyListWithPerm("em", "er_dailyapplybill", QUERY_ITEM));
        System.out.println("companies, no grant: " + ErPermissionServiceHelper.getCompanyListWithPerm("em", "er_mealapplybill", QUERY_ITEM));
        System.out.println("companies by perm, partial / all-org grant: " + ErPermissionServiceHelper.getCompanyListByPerm("em", "er_tripreqbill", QUERY_ITEM)
                + " / " + ErPermissionServiceHelper.getCompanyListByPerm("em", "er_dailyapplybill", QUERY_ITEM));
        // setOrgFilterByPerm adds its filters to this list, which the query applies to all
        // er_tripreqbill rows: TR-001 lies in Sales and Head Co, which the grant covers, TR-002 in
        // Branch Co, which it does not.
        List<QFilter> filters = new ArrayList<>();
        ErPermissionServiceHelper.setOrgFilterByPerm(filters, null, null, "er_tripreqbill", null);
        System.out.print("travel applications that the org filter finds:");
        QueryServiceHelper.query("er_tripreqbill", "billno", filters.toArray(new QFilter[0])).forEach(row -> System.out.print(" " + row.getString("billno")));
        // The special rule admits company 100: TR-001 (id 5001) has company 100, TR-002 (id 5002)
        // has company 103.
        System.out.println("\noperate TR-001 (inside the special rule): " + ErPermissionServiceHelper.checkOperateAuth("er_tripreqbill", 5001L));
        System.out.println("operate TR-002 (outside the special rule): " + ErPermissionServiceHelper.checkOperateAuth("er_tripreqbill", 5002L));
        System.out.println("operate a daily application (no special rule): " + ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 1L));
        // Runs before the switch is set, so this call shows the check with the switch unset;
        // against the allowed .pdf and .jpg, the later names differ in case, in extension and in
        // having none.
        System.out.println("upload run.exe, switch off: " + ErPermissionServiceHelper.checkUploadFileTypeAuth("run.exe"));
        setting(ErPermissionServiceHelper.SPECIAL_DATAPERM_CHECK_SWITCH, "true");
        System.out.println("upload Report.PDF / run.exe / README, switch on: " + ErPermissionServiceHelper.checkUploadFileTypeAuth("Report.PDF")
                + " / " + ErPermissionServiceHelper.checkUploadFileTypeAuth("run.exe") + " / " + ErPermissionServiceHelper.checkUploadFileTypeAuth("README"));

        // Both DAOs share one batch, so the orders, applications, invoice settings and id pools
        // loaded once serve both details, and the bills each DAO records land in the same maps; a
        // second DAO is needed because each takes its form from the first model it gets.
        CheckingBillExistDataModel batch = newBatch();
        CheckingDetailDao planeDao = new CheckingDetailDao();
        planeDao.setExistDataModel(batch);
        planeDao.generateData(planeModel());
        CheckingDetailDao trainDao = new CheckingDetailDao();
        trainDao.setExistDataModel(batch);
        trainDao.generateData(trainModel());
        // For each order number, prints the form's checking bill and then the combined checking
        // bill recorded under it in the batch.
        for (String orderNum : new String[] {"P-1001", "T-2001"}) {
            print(batch.checkingbillDetailMapping.get(orderNum));
            print(batch.allCheckingBillDynamicMapping.get(orderNum));
        }
    }

    /** Starts anew: the orgs, the user signed in, the app and its grants, a special rule, settings and a supplier. */
    public static void putData() {
        // Clearing the store and ending the cached action keeps values from an earlier run, or
        // loaded earlier on this thread, out of this one.
        DataStore.clear();
        ActionLocalCache.remove();
        // Stored as text; CommonServiceHelper.getCurrentUserID parses it back with Long.valueOf,
        // so it must be a decimal number.
        RequestContext.get().setUserId(String.valueOf(USER));
        // Head Co, Closed Co and Branch Co get the company pattern, and Sales gets the department
        // pattern with Head Co as its parent.
        DynamicObject companyPattern = save(row("bos_orgpattern", "id", 1L, "number", "company", "patterntype", "1"));
        DynamicObject deptPattern = save(row("bos_orgpattern", "id", 4L, "number", "department", "patterntype", "4"));
        DynamicObject company = save(row("bos_org", "id", COMPANY, "name", "Head Co", "enable", "1", "orgpattern", companyPattern));
        DynamicObject dept = save(row("bos_org", "id", DEPT, "name", "Sales", "enable", "1", "orgpattern", deptPattern, "parent", company));
        save(row("bos_org", "id", DISABLED, "name", "Closed Co", "enable", "0", "orgpattern", companyPattern));
        DynamicObject branch = save(row("bos_org", "id", BRANCH, "name", "Branch Co", "enable", "1", "orgpattern", companyPattern));
        // The user's dept is Sales, which CommonServiceHelper.getUserMap returns under org.
        save(row("bos_user", "id", USER, "name", "Zhang San", "dept", dept));
        save(row("bos_costcenter", "id", 301L, "name", "Sales CC", "dept", dept));
        save(row("bd_currency", "id", 1L, "number", "CNY"));
        // The permission calls name the app em; this maps it to app-em, the app the grants are
        // made in.
        DataStore.putApp("em", "app-em");
        DataStore.grant(USER, "app-em", "er_tripreqbill", QUERY_ITEM, Arrays.asList(COMPANY, DEPT));
        DataStore.grant(USER, "app-em", "er_dailyapplybill", QUERY_ITEM, null);
        // The rule's key is the user id as text, and its filter admits bills whose company is 100.
        DataStore.putSpecialRule("er_tripreqbill", String.valueOf(USER), new QFilter("company", "=", COMPANY));
        setting(ErStdConfig.UPLOAD_ALLOWED_EXTENSIONS, ".pdf,.jpg");

        // The number XIECHENG matches the server that detail sets on every model and the number
        // newBatch looks up; the checking currency is USD with id 2, while CNY holds id 1.
        DynamicObject supplier = row("er_biz_info", "id", 1L, "number", "XIECHENG",
                "checkingcurrency", save(row("bd_currency", "id", 2L, "number", "USD")));
        // Columns are operationtype, serviceitem, deductrate and isdeductible; operation 2, the
        // plane detail's OP2, has three rows, operation 1, the train detail's OP1, has three, and
        // each item name is one Serviceitem.getItem knows.
        String[][] invoiceRows = {{"2", "TICKET", "0.09", "true"}, {"2", "SERVICE", "0.06", "true"}, {"2", "TICKREFUND", "0.09", "true"},
            {"1", "TICKET", "0.09", "true"}, {"1", "CHANGEFEE", "0.06", "true"}, {"1", "SERVICE", "0.06", "true"}};
        for (String[] invoiceRow : invoiceRows) {
            supplier.getDynamicObjectCollection("invoiceentry").add(row("er_biz_info_invoiceentry", "operationtype", invoiceRow[0],
                    "serviceitem", invoiceRow[1], "deductrate", invoiceRow[2], "isdeductible", invoiceRow[3]));
        }
        // Saved only after its invoice rows are added.
        save(supplier);
        // TR-001's header is charged to Head Co, but its trip entry, id 11, to Branch Co; the
        // plane order's tripid points at this entry.
        DynamicObject travel = row("er_tripreqbill", "id", 5001L, "billno", "TR-001", "org", dept, "company", company,
                "costcompany", company, "costdept", dept);
        travel.getDynamicObjectCollection("tripentry").add(row("er_tripreqbill_tripentry", "id", 11L, "entrycostcompany", branch, "entrycostdept", dept));
        save(travel);
        save(row("er_tripreqbill", "id", 5002L, "billno", "TR-002", "org", branch, "company", branch, "costcompany", branch, "costdept", branch));
    }

    /** What the receiving program loads before the first detail: orders, applications, invoice settings and ids. */
    public static CheckingBillExistDataModel newBatch() {
        CheckingBillExistDataModel batch = new CheckingBillExistDataModel();
        // Needs putData to have run, as the supplier and the applications are read back from the
        // store.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter("number", "=", "XIECHENG").toArray());
        for (DynamicObject invoiceRow : supplier.getDynamicObjectCollection("invoiceentry")) {
            Map<String, String> setting = new HashMap<>();
            // Only these three columns are copied, the ones the batch's setting rows hold;
            // isdeductible is left out.
            for (String field : new String[] {"operationtype", "serviceitem", "deductrate"}) {
                setting.put(field, invoiceRow.getString(field));
            }
            batch.getInvoiceSetting().add(setting);
        }
        // An empty filter array picks every er_tripreqbill row, so TR-001 and TR-002 are keyed by
        // bill number, the value the plane detail carries in oabillnum.
        for (DynamicObject travel : DataStore.find("er_tripreqbill", new QFilter[0])) {
            batch.getReqbillMapping().put(travel.getString("billno"), travel);
        }
        batch.orderDetailMapping.put("P-1001", row("er_planebill", "id", 801L, "ordernum", "P-1001", "reimbursestatus", "B",
                "downloadlink", "files/P-1001.pdf", "tripid", 11L));
        batch.orderDetailMapping.put("T-2001", row("er_trainbill", "id", 802L, "ordernum", "T-2001", "trainticketnum", "G101"));
        String[] forms = {"er_planecheckingbill", "er_traincheckingbill", "er_vehiclecheckingbill", "er_mealcheckingbill"};
        // Each form gets three ids, its block 100 past the one before: plane 9001 to 9003, train
        // 9101 to 9103, vehicle 9201 to 9203, meal 9301 to 9303; index 0 makes a form's first new
        // bill take its first id.
        for (int i = 0; i < forms.length; i++) {
            long first = 9001L + 100 * i;
            batch.idsMap.put(forms[i], new Long[] {first, first + 1, first + 2});
            batch.idIndexMap.put(forms[i], 0);
        }
        return batch;
    }

    /** A XIECHENG settlement detail of the user's, product A, order type T. */
    public static <T extends AbstractCheckingBillDetailModel> T detail(T model, String orderNum, OperationType operationType, String totalAmount) {
        // The model comes back with its own type, so callers set form fields without a cast; for
        // P-1001 the uniqueId becomes XIECHENG-P-1001 and the booker is user 7.
        model.ordernum = orderNum;
        model.server = "XIECHENG";
        model.checkingbillnum = "CB-202603";
        model.productType = ProductType.A;
        model.operationType = operationType;
        model.orderType = OrderType.T;
        model.totalamount = new BigDecimal(totalAmount);
        model.sourcebookedid = USER;
        model.uniqueId = "XIECHENG-" + orderNum;
        return model;
    }

    /** A ticket with fuel (operation 2) on travel application TR-001. */
    public static PlaneCheckingBillDetailModel planeModel() {
        // Ticket 1000, fuel 100, airport 50, assurance 30 and service fee 20 add up to the total
        // of 1200.
        PlaneCheckingBillDetailModel plane = detail(new PlaneCheckingBillDetailModel(), "P-1001", OperationType.OP2, "1200");
        plane.servicefee = new BigDecimal("20");
        plane.ticketprice = new BigDecimal("1000");
        plane.fuelprice = new BigDecimal("100");
        plane.airportprice = new BigDecimal("50");
        plane.assuranceamount = new BigDecimal("30");
        plane.oabillnum = "TR-001";
        plane.happendDate = date("2026-03-02 08:00:00");
        return plane;
    }

    /** A ticket with a change fee, booked by the user with no application. */
    public static TrainCheckingBillDetailModel trainModel() {
        // The train model has no ticket price field, so only the total 553, service fee 5 and
        // change fee 10 are set, and no oabillnum ties it to an application.
        TrainCheckingBillDetailModel train = detail(new TrainCheckingBillDetailModel(), "T-2001", OperationType.OP1, "553");
        train.servicefee = new BigDecimal("5");
        train.endorsementamount = new BigDecimal("10");
        train.happendDate = date("2026-03-05 09:00:00");
        return train;
    }

    /** Sets a setting of the project, in place when it is there. */
    public static void setting(String key, String value) {
        // Only the first matching row is changed; the first call for a key, as with the switch in
        // main, saves a new row instead.
        List<DynamicObject> rows = DataStore.find("er_stdconfig", new QFilter("key", "=", key).toArray());
        if (rows.isEmpty()) {
            save(row("er_stdconfig", "key", key, "value", value));
        } else {
            rows.get(0).set("value", value);
        }
    }

    public static DynamicObject row(String entity, Object... namesAndValues) {
        // Takes names and values in pairs; each name must be a String, and an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(DynamicObject row) {
        // Returns the row it saved so a save can sit inside another row's values, as with the
        // supplier's currency.
        DataStore.save(row);
        return row;
    }

    public static Date date(String text) {
        try {
            // A new formatter for each call, since SimpleDateFormat keeps state while parsing;
            // text is read in the default time zone, and a bad text becomes an unchecked
            // IllegalArgumentException so the model builders need no throws clause.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void print(DynamicObject bill) {
        // Prints the bill's entity name, then each property with a non-null value, so only what
        // was filled in shows.
        StringBuilder text = new StringBuilder("\n").append(bill.getDataEntityType().getName()).append(':');
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            if (bill.get(property.getName()) != null) {
                text.append(' ').append(property.getName()).append('=').append(bill.get(property.getName()));
            }
        }
        System.out.println(text);
    }
}
