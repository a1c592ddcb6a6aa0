package kd.fi.er.business.trip.exception;

/**
 * Received travel data that cannot be saved.
 */
public class TripException extends Exception {

    private static final long serialVersionUID = 1L;

    public TripException(String message) {
        super(message);
    }
}
