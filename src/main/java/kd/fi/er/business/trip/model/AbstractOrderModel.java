package kd.fi.er.business.trip.model;

/**
 * A travel order received from a supplier, with the codes that orders and checking bills store.
 */
public abstract class AbstractOrderModel {

    /** The supplier's product class. */
    public enum ProductType {
        A, B;

        public String getKey() {
            return name();
        }
    }

    /**
     * The supplier's operation code; the checking-detail DAO takes the base of the order tax by
     * code (2, 4, 6 and any other).
     */
    public enum OperationType {
        OP1("1"), OP2("2"), OP4("4"), OP6("6");

        private final String key;

        OperationType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** T, or G for an order under a parent order. */
    public enum OrderType {
        T, G;

        public String getKey() {
            return name();
        }
    }

    /** Whether the trip is on business: stored as isbusiness. */
    public enum OrderNatrue {
        PRIVATE("0"), BUSINESS("1");

        private final String key;

        OrderNatrue(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
