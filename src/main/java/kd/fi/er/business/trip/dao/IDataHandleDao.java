package kd.fi.er.business.trip.dao;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * Turns the business data received from a travel supplier into the project's bills, one model at a
 * time, against the data of the batch already loaded.
 */
public interface IDataHandleDao {

    void setExistDataModel(ExistDataModel existData);

    void generateData(IDataModel dataModel) throws TripException;
}
