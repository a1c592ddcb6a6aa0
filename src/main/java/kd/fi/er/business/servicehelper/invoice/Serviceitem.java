package kd.fi.er.business.servicehelper.invoice;

/**
 * The service item of an invoice setting row, stored by its name.
 */
public enum Serviceitem {
    TICKET, ITINERARY, SERVICE, TICKREFUND, CHANGEFEE;

    /** The item of that name; null for an unknown value. */
    public static Serviceitem getItem(String value) {
        for (Serviceitem item : values()) {
            if (item.name().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
