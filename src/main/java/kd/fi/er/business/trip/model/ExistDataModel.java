package kd.fi.er.business.trip.model;

/**
 * The data already loaded for a batch of received data, handed to its DAO.
 */
public abstract class ExistDataModel {
}
