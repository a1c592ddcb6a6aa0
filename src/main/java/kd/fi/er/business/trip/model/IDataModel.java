package kd.fi.er.business.trip.model;

/**
 * One piece of business data received from a travel supplier.
 */
public interface IDataModel {
}
