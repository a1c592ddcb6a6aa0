/*
 * Works out which organizations or companies the current user may act on for a given app, entity
 * and permission item, and runs single-record permission checks. Most org lookups go through
 * getOrgResultWithPerm, which resolves the app id from appNum, asks PermissionServiceHelper for
 * the user's permitted orgs and logs the answer. Each public caller then either returns the
 * permitted ids, expands an all-org grant into a query over bos_org, or turns the ids into a
 * QFilter. The special data permission check and the upload file type check are both gated by the
 * same SPECIAL_DATAPERM_CHECK_SWITCH key, but with different defaults.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.enums.BillAppEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 费控权限服务类
 * <li>
 * <ul>
 * get系：获取基础数据
 * </ul>
 * <ul>
 * set系：设置基础数据
 * </ul>
 * <ul>
 * check系：常用于进行基础数据和值的判断
 * </ul>
 * </li>
 *
 */
public class ErPermissionServiceHelper {

    private static final Log logger = LogFactory.getLog(ReimburseControlUtils.class);

    /**
     * Passed as the algo key to QueryServiceHelper.queryDataSet in both org-listing methods.
     */
    private static final String ALGO = ErPermissionServiceHelper.class.getName();

    /**
     * 特殊数据权限开关
     */
    public static final String SPECIAL_DATAPERM_CHECK_SWITCH = "openapi_special_dataperm_check";

    /**
     * 获取当前用户对指定实体具有查询权限且启用的业务单元ID列表.
     *
     * @param appNum 应用编码
     * @param entityId 不可为null
     */
    @SdkDeprecated
    public static List<Long> getOrgListWithQueryPerm(String appNum, String entityId) {
        // Delegates with a fixed permission item id; setOrgFilterByPerm falls back to the same id
        // when permItemId is null.
        return getOrgListWithPerm(appNum, entityId, "47150e89000000ac");
    }

    /**
     * 获取当前用户对指定实体的指定操作具有权限且启用的业务单元ID列表.
     *
     * @param appNum 应用编码
     * @param entityId 不可为null
     * @return 如果没有权限包含结果集为空
     */
    @SdkDeprecated
    public static List<Long> getOrgListWithPerm(String appNum, String entityId, String permItemId) {
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
        // With an all-org grant the result's id list is not used; every bos_org row with enable =
        // "1" is read instead.
        if (orgsResult.hasAllOrgPerm()) {
            QFilter filter = new QFilter("enable", "=", "1");
            List<Long> result = new ArrayList<>();
            // The DataSet is opened in try-with-resources so it is closed once the rows have been
            // copied into the list.
            try (DataSet ds =
                QueryServiceHelper.queryDataSet(ALGO, "bos_org", "id", new QFilter[] {filter}, null)) {
                for (Row row : ds) {
                    result.add(row.getLong("id"));
                }
            }
            return result;
        }
        // Without an all-org grant the permitted ids are returned as given; this branch applies no
        // enable filter.
        return orgsResult.getHasPermOrgs();
    }


    /**
     * 获取当前用户对指定实体的指定操作具有权限且启用的业务单元ID列表.(校控专用)
     *
     * @param appNum 应用编码
     * @param entityId 不可为null
     * @return 如果没有权限包含结果集为空
     */
    public static List<Long> getOrgListWithPermForXK(String appNum, String entityId,
                                                     String permItemId) {
        // Unlike getOrgListWithPerm, this does not go through getOrgResultWithPerm: it passes the
        // literal "10" together with appNum straight to the permission service and logs nothing.
        HasPermOrgResult orgsResult =
            PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID().longValue(),
                "10", appNum, entityId, permItemId);
        if (orgsResult.hasAllOrgPerm()) {
            QFilter filter = new QFilter("enable", "=", "1");
            List<Long> result = new ArrayList<>();
            try (DataSet ds =
                     QueryServiceHelper.queryDataSet(ALGO, "bos_org", "id", new QFilter[]{filter}, null)) {
                for (Row row: ds) {
                    result.add(row.getLong("id"));
                }
            }
            return result;
        }
        return orgsResult.getHasPermOrgs();
    }


    /**
     * 获取当前用户对指定实体具有查询权限且启用的公司ID列表.
     * 针对含财务组织属性的实体，使用过滤合并放入一条sql中处理方式
     *
     * @param appNum 应用编码
     * @param entityId 不可为null
     * @return 如果没有权限包含结果集为空
     */
    @Deprecated
    public static List<Long> getCompanyListWithQueryPerm(String appNum, String entityId) {
        return getCompanyListWithPerm(appNum, entityId, "47150e89000000ac");
    }

    /**
     * 获取当前用户对指定实体的指定操作具有权限且启用的公司ID列表.
     * 针对含财务组织属性的实体，使用过滤合并放入一条sql中处理方式
     *
     * @param appNum 应用编码
     * @param entityId 不可为null
     * @return 如果没有权限包含结果集为空
     */
    @Deprecated
    public static List<Long> getCompanyListWithPerm(String appNum, String entityId,
                                                    String permItemId) {
        QFilter orgFilter = null;
        List<Long> companyIds = Lists.newArrayList();
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
        boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
        // Only a partial grant needs an id restriction; with an all-org grant orgFilter stays null
        // and only the company filter is built.
        if (!isHasAllOrgPerm) {
            List<Long> orgsList = orgsResult.getHasPermOrgs();
            // An empty permitted list returns the empty result at once, without querying bos_org.
            if (orgsList.isEmpty()) {
                logger.warn("当前用户对" + entityId + "有查询权限的公司为空");
                return companyIds;
            }
            orgFilter = new QFilter("id", "in", orgsList);
        }
        // The company pattern filter and the permitted-id filter are sent in one query, so only
        // permitted orgs that are also companies come back.
        DynamicObject[] companyDOs = QueryServiceHelper
                .query("bos_org", "id", new QFilter[]{getCompanyFilter(), orgFilter})
                .toArray(new DynamicObject[0]);
        if (companyDOs.length <= 0) {
            logger.warn("当前用户对" + entityId + "有查询权限的公司为空");
            return companyIds;
        }
        // Company ids are collected in query order, and the full rows are logged at info level.
        companyIds = Arrays.stream(companyDOs).map(company -> company.getLong("id")).collect(
                Collectors.toList());
        logger.info("当前用户对" + entityId + "有查询权限的公司为:" + SerializationUtils.toJsonString(companyDOs));
        return companyIds;
    }


    /**
     * 获取当前用户对指定实体的指定操作具有权限且启用的公司ID列表.
     * 针对含财务组织属性的实体，使用过滤合并放入一条sql中处理方式,无法获取权限可能原因<br>
     * 1. 拥有全组织权限，直接返回空列表,由调用侧自行处理<br>
     * 2. 没有任何财务组织权限
     *
     * @see ErPermissionServiceHelper#getCompanyListWithPerm(String, String, String)
     */
    @Deprecated
    public static List<Long> getCompanyListByPerm(String appNum, String entityId,
                                                  String permItemId) {
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
        boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
        // The permitted ids are returned without the company pattern filter used by
        // getCompanyListWithPerm.
        if (!isHasAllOrgPerm) {
            return orgsResult.getHasPermOrgs();
        } else {
            return new ArrayList<Long>(0);
        }
    }


    /**
     * 设置不具有权限的企业实体过滤条件. <br>
     * <li>
     * 例1：多选基础资料过滤，后续使用方式为：</br>DynamicObjectCollection orgList =
     * XXXX.getDynamicObjectCollection("entryentity"); orgList.removeIf(new Predicate<DynamicObject>(){
     * </br>@Override</br>public boolean test(DynamicObject t) { List<QFilter> filters = new
     * ArrayList<>();</br>ErPermissionServiceHelper.setOrgFilterByPerm(filters, "org", null, null,
     * null);</br>long orgId = ((DynamicObject) t).getLong("org_id");</br>if(orgId == 0) return false;
     * </br>filters.add(new QFilter("id","=",orgId));</br>return !QueryServiceHelper.exists("bos_org",
     * filters.toArray(new QFilter[] {}));</br>}</br>});
     * </li>
     * <li>
     * 例2：主基础资料组织字段过滤，后续使用方式（注意两者的区别）：</br>DynamicObject orgObj =
     * XXXX.getDynamicObject("org"); List<QFilter> filters = new ArrayList<>();
     * </br>ErPermissionServiceHelper.setOrgFilterByPerm(filters, "id", null, null, null);
     * </br>if(!QueryServiceHelper.exists("bos_org", filters.toArray(new
     * QFilter[] {}))) {</br>XXXX.set("org", null); </br>}</br>
     * </li>
     *
     * @param qFilters 过滤条件列表，为null时不处理
     * @param orgFilterField 企业实体id字段，为空时默认为“company”，用于其他的则直接id
     * @param appNum 为空时默认为em
     * @param entityNum 实体标识
     * @param permItemId 为null时默认为查询权限项
     */
    @SdkDeprecated
    public static void setOrgFilterByPerm(List<QFilter> qFilters, String orgFilterField,
                                          String appNum, String entityNum, String permItemId) {
        // A null list means there is nothing to append to, so the method returns before any
        // permission lookup.
        if (qFilters == null) {
            return;
        }
        if (permItemId == null) {
            permItemId = "47150e89000000ac";
        }
        // Defaults example: with appNum null, orgFilterField "" and permItemId null, the lookup
        // runs with "em" and the fixed permission item id, and any filter is built on "company".
        if (appNum == null || appNum.isEmpty()) {
            appNum = "em";
        }
        if (orgFilterField == null || orgFilterField.isEmpty()) {
            orgFilterField = "company";
        }
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityNum, permItemId);
        // No filter is added for an all-org grant; otherwise an "in" filter on the permitted ids
        // is appended to the caller's list, even when that list is empty.
        if (!orgsResult.hasAllOrgPerm()) {
            List<Long> orgsList = orgsResult.getHasPermOrgs();
            qFilters.add(new QFilter(orgFilterField, "in", orgsList.toArray(new Long[0])));
        }
    }


    private static HasPermOrgResult getOrgResultWithPerm(String appNum, String entityId,
                                                         String permItemId) {
        // appNum is resolved to its app id through AppMetadataCache before the permission call.
        String appId = AppMetadataCache.getAppInfo(appNum).getAppId();
        Long userId = CommonServiceHelper.getCurrentUserID();
        HasPermOrgResult orgsResult =
                PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        // Every lookup logs the user, app, entity, permission item, the all-org flag and the
        // permitted ids as JSON.
        logger.info(
                String.format("当前用户:%s,对应用:%s,实体:%s,权限项id:%s,是否具有全部组织权限:%s,具有权限的组织为:%s",
                        userId, appNum, entityId, permItemId, orgsResult.hasAllOrgPerm(),
                        SerializationUtils.toJsonString(orgsResult.getHasPermOrgs())));
        return orgsResult;
    }


    /**
     * Used only by getCompanyListWithPerm, where it is combined with the permitted-id filter in a
     * single bos_org query.
     */
    private static QFilter getCompanyFilter() {
        return new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});
    }


    /**
     * 特殊数据权限校验，单据id是否在当前用户的特殊权限范围内
     *
     * @param entityId 实体标识
     * @param billId   单据id
     * @return true-通过，否则不通过（如果数据权限开关被关闭则直接返回true通过，建议在调用侧加上关开判断，对于不处理的异常会有告警信息）
     */
    public static boolean checkOperateAuth(String entityId, Object billId) {
        // The switch defaults to true here, so the check runs unless the key is explicitly
        // configured as false.
        if (!ErStdConfig.isValueTrue(SPECIAL_DATAPERM_CHECK_SWITCH, true)) {
            // 数据权限配置为关闭的直接返回通过
            return true;
        }
        // Incomplete arguments fail the check with a warning, not an exception.
        if (StringUtils.isEmpty(entityId) || billId == null) {
            logger.warn("特殊数据权限校验参数不完整，entityId=" + entityId + ",billId=" + billId);
            return false;
        }
        QFilter specialFilter = getSpecialDataPermissionFilter(entityId);
        // A null filter from getSpecialDataPermissionFilter lets the bill through without a query.
        if (specialFilter == null) {
            return true;
        }
        // Passes only when a row of the entity matches both the special permission filter and the
        // given id.
        boolean canOperate = QueryServiceHelper.exists(entityId, new QFilter[]{specialFilter,
                QFilter.of("id=?", billId)});
        if (!canOperate) {
            logger.info("单据不在当前用户特殊数据权限范围内，entityId=" + entityId + ",billId=" + billId);
        }
        return canOperate;
    }


    public static QFilter getSpecialDataPermissionFilter(String entityId) {
        String appId = BillAppEnum.getAppKeyByEntityId(entityId);
        // An unmatched entity is only warned about; the empty app id is still passed on to
        // PermissionFilterUtil.
        if (StringUtils.isEmpty(appId)) {
            logger.warn("未能根据实体标识匹配到应用ID，entityId=" + entityId);
        }
        ITimeService timeService = ServiceFactory.getService(ITimeService.class);
        IUserService userService = ServiceFactory.getService(IUserService.class);
        // The filter is always built for the "view" action, whatever operation the caller is
        // checking.
        return PermissionFilterUtil.getSpecialDataPermissionFilter(appId, entityId, "view", timeService, userService);
    }

    /**
     * 方法用于判断授权：上传文件的类型
     *
     * @param fileName 文件名
     * @return true-通过，否则不通过，虽开关默认为不开启，但也建议控制文件的上传，对于不处理的异常会有告警信息）
     */
    public static boolean checkUploadFileTypeAuth(String fileName) {
        // The switch key is shared with checkOperateAuth, but here it defaults to false, so type
        // checking is off unless configured on.
        if (!ErStdConfig.isValueTrue(SPECIAL_DATAPERM_CHECK_SWITCH, false)) {
            // 数据权限配置为关闭的直接返回通过
            return true;
        }
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        // Example: "Report.PDF" is lowercased to "report.pdf"; the last dot is at index 6, so the
        // suffix is ".pdf". "a.tar.gz" yields ".gz", and a name with no dot fails.
        String lower = fileName.toLowerCase();
        int dotIdx = lower.lastIndexOf('.');
        if (dotIdx < 0) {
            return false;
        }
        String suffix = lower.substring(dotIdx);
        // The suffix keeps its leading dot and is lowercase, so it can only match allowed entries
        // written the same way.
        boolean authorized = ErStdConfig.getUploadAllowedExtensions().contains(suffix);
        if (!authorized) {
            logger.warn("上传文件类型未授权，已拦截，fileName=" + fileName + ",suffix=" + suffix);
        }
        return authorized;
    }

}
