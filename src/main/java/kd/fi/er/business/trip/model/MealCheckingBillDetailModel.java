/*
 * Meal settlement detail, saved as er_mealcheckingbill, with only the shared fields.
 */
package kd.fi.er.business.trip.model;

import kd.fi.er.business.trip.annotation.KDTripEntity;

@KDTripEntity(name = "er_mealcheckingbill")
public class MealCheckingBillDetailModel extends AbstractCheckingBillDetailModel {
}
