/*
 * Checks the permission helper on the example's data, which every test puts in place first.
 * Expected lists are compared with assertEquals, so their order counts too. The tests cover four
 * areas: the org and company lists for each bill entity, the QFilter added to a caller's filter
 * list, the operate check on a bill id, and the upload file-type check. The last two depend on
 * SPECIAL_DATAPERM_CHECK_SWITCH. With the example's initial settings, the operate check follows
 * its special rule but upload names are not checked.
 */
package kd.fi.er.business.servicehelper;

import static kd.fi.er.business.servicehelper.ErPermissionServiceHelper.SPECIAL_DATAPERM_CHECK_SWITCH;
import static kd.fi.er.example.ErExample.BRANCH;
import static kd.fi.er.example.ErExample.COMPANY;
import static kd.fi.er.example.ErExample.DEPT;
import static kd.fi.er.example.ErExample.QUERY_ITEM;
import static kd.fi.er.example.ErExample.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.example.ErExample;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * On the example's data: travel applications (er_tripreqbill) granted on Head Co and Sales, daily
 * applications on all orgs, meal applications on none.
 */
class ErPermissionServiceHelperTest {

    @BeforeEach
    void putData() {
        // Every expectation below rests on this data, so each test starts from the same grants,
        // bills and settings.
        ErExample.putData();
    }

    @Test
    void orgListsGiveTheGrantedIdsOrEveryEnabledOrg() {
        // Travel applications are granted on two orgs, so exactly those two come back, Head Co
        // before Sales.
        assertEquals(Arrays.asList(COMPANY, DEPT), ErPermissionServiceHelper.getOrgListWithQueryPerm("em", "er_tripreqbill"));
        // Daily applications are granted on all orgs, so all three enabled orgs come back.
        assertEquals(Arrays.asList(COMPANY, DEPT, BRANCH), ErPermissionServiceHelper.getOrgListWithPerm("em", "er_dailyapplybill", QUERY_ITEM));
        // The XK variant gives the same lists as the plain ones for both a partly granted and a
        // fully granted entity.
        assertEquals(Arrays.asList(COMPANY, DEPT), ErPermissionServiceHelper.getOrgListWithPermForXK("em", "er_tripreqbill", QUERY_ITEM));
        assertEquals(Arrays.asList(COMPANY, DEPT, BRANCH), ErPermissionServiceHelper.getOrgListWithPermForXK("em", "er_dailyapplybill", QUERY_ITEM));
    }

    @Test
    void companyListsKeepOnlyPermittedCompanies() {
        // Of the two orgs granted for travel applications, only Head Co is kept; Sales is a
        // department, not a company.
        assertEquals(Arrays.asList(COMPANY), ErPermissionServiceHelper.getCompanyListWithQueryPerm("em", "er_tripreqbill"));
        List<Long> all = ErPermissionServiceHelper.getCompanyListWithPerm("em", "er_dailyapplybill", QUERY_ITEM);
        // contains is used instead of equality, so neither order nor duplicates are checked, only
        // that both companies are in and the department is out.
        assertTrue(all.contains(COMPANY) && all.contains(BRANCH) && !all.contains(DEPT));
        assertTrue(ErPermissionServiceHelper.getCompanyListWithPerm("em", "er_mealapplybill", QUERY_ITEM).isEmpty());
        // getCompanyListByPerm behaves differently: it keeps the granted department. For daily
        // applications, which are granted on all orgs, it gives an empty list rather than every
        // company.
        assertEquals(Arrays.asList(COMPANY, DEPT), ErPermissionServiceHelper.getCompanyListByPerm("em", "er_tripreqbill", QUERY_ITEM));
        assertTrue(ErPermissionServiceHelper.getCompanyListByPerm("em", "er_dailyapplybill", QUERY_ITEM).isEmpty());
    }

    @Test
    void orgFilterTakesItsDefaultsAndIsAddedOnlyWithoutAllOrgGrant() {
        List<QFilter> filters = new ArrayList<>();
        // A blank field name and a null app and permission item still add exactly one filter,
        // built from the helper's defaults.
        ErPermissionServiceHelper.setOrgFilterByPerm(filters, "", null, "er_tripreqbill", null);
        assertEquals(1, filters.size());
        List<String> found = new ArrayList<>();
        // Running that filter against the travel applications leaves only TR-001.
        QueryServiceHelper.query("er_tripreqbill", "billno", filters.toArray(new QFilter[0])).forEach(row -> found.add(row.getString("billno")));
        assertEquals(Arrays.asList("TR-001"), found);
        // Daily applications are granted on all orgs, so no second filter is added and the list
        // keeps its single entry.
        ErPermissionServiceHelper.setOrgFilterByPerm(filters, "id", "em", "er_dailyapplybill", QUERY_ITEM);
        assertEquals(1, filters.size());
        // A null filter list must not throw; the test only passes if this call returns normally.
        ErPermissionServiceHelper.setOrgFilterByPerm(null, "", null, "er_tripreqbill", null);
    }

    @Test
    void operateAuthFollowsTheSpecialRuleWhileSwitchedOn() {
        // While the switch is on, travel application 5001 passes and 5002 fails. Daily
        // applications, granted on all orgs, let 5002 through.
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_tripreqbill", 5001L));
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("er_tripreqbill", 5002L));
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_dailyapplybill", 5002L));
        // A blank entity or a null id gives false without a lookup result.
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("", 5001L));
        assertFalse(ErPermissionServiceHelper.checkOperateAuth("er_tripreqbill", null));
        setting(SPECIAL_DATAPERM_CHECK_SWITCH, "false");
        // With the switch off, the special rule no longer refuses 5002.
        assertTrue(ErPermissionServiceHelper.checkOperateAuth("er_tripreqbill", 5002L));
    }

    @Test
    void uploadFileTypeIsCheckedOnlyWhileSwitchedOn() {
        // Before the switch is turned on, even an executable name passes.
        assertTrue(ErPermissionServiceHelper.checkUploadFileTypeAuth("run.exe"));
        setting(SPECIAL_DATAPERM_CHECK_SWITCH, "true");
        // The upper-case suffix passes, so the comparison ignores case.
        assertTrue(ErPermissionServiceHelper.checkUploadFileTypeAuth("Report.PDF"));
        assertFalse(ErPermissionServiceHelper.checkUploadFileTypeAuth("run.exe"));
        // A name with no suffix, or an empty name, is refused.
        assertFalse(ErPermissionServiceHelper.checkUploadFileTypeAuth("README"));
        assertFalse(ErPermissionServiceHelper.checkUploadFileTypeAuth(""));
    }
}
