package kd.fi.er.business.trip.model;

/**
 * A vehicle order.
 */
public class VehicleOrderModel extends AbstractOrderModel {

    /** The order's status as er_vehiclebill stores it. */
    public enum OrderStatus {
        F;

        public String getKey() {
            return name();
        }
    }
}
