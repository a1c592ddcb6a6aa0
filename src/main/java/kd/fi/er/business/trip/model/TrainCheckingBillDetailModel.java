/*
 * Train settlement detail, saved as er_traincheckingbill; beyond the shared fields it adds only
 * the change fee.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

import kd.fi.er.business.trip.annotation.KDTripEntity;

@KDTripEntity(name = "er_traincheckingbill")
public class TrainCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    /** The change fee. */
    public BigDecimal endorsementamount;
}
