package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

import kd.fi.er.business.trip.annotation.KDTripEntity;

@KDTripEntity(name = "er_planecheckingbill")
public class PlaneCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    public BigDecimal ticketprice;

    public BigDecimal fuelprice;

    public BigDecimal airportprice;

    public BigDecimal assuranceamount;

    /** The invoice type; 28 is the digital air e-ticket itinerary. */
    public String pricebillingtype;

    /** The change fee. */
    public BigDecimal endorsementamount;

    public String parentordernum;
}
