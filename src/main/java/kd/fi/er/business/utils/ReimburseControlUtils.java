package kd.fi.er.business.utils;

/**
 * Reimbursement control; the permission helper logs under this class's name.
 */
public class ReimburseControlUtils {
}
