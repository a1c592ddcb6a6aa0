package kd.fi.er.common.enums;

/**
 * The app of each bill entity of the project.
 */
public enum BillAppEnum {
    TRIPREQBILL("er_tripreqbill"),
    DAILYAPPLYBILL("er_dailyapplybill"),
    DAILYVEHICLEBILL("er_dailyvehiclebill"),
    MEALAPPLYBILL("er_mealapplybill"),
    PLANEBILL("er_planebill"),
    TRAINBILL("er_trainbill"),
    VEHICLEBILL("er_vehiclebill"),
    MEALBILL("er_mealbill"),
    PLANECHECKINGBILL("er_planecheckingbill"),
    TRAINCHECKINGBILL("er_traincheckingbill"),
    VEHICLECHECKINGBILL("er_vehiclecheckingbill"),
    MEALCHECKINGBILL("er_mealcheckingbill"),
    ALLCHECKINGBILL("er_allcheckingbill");

    /** The project's bills all belong to this app. */
    private static final String APP_KEY = "er";

    private final String entityId;

    BillAppEnum(String entityId) {
        this.entityId = entityId;
    }

    /** The app key of the bill entity; null for an entity that is not one of the project's bills. */
    public static String getAppKeyByEntityId(String entityId) {
        for (BillAppEnum bill : values()) {
            if (bill.entityId.equals(entityId)) {
                return APP_KEY;
            }
        }
        return null;
    }
}
