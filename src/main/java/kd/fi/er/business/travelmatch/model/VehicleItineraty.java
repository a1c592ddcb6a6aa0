package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;

/**
 * Held in a TravelRecord's list of vehicle itineraries for the trip's date range; travel matching reads nothing else of it.
 */
public class VehicleItineraty implements Serializable {

	private static final long serialVersionUID = 1L;
}
