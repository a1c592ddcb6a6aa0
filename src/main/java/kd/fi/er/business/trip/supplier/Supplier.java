package kd.fi.er.business.trip.supplier;

/**
 * Travel suppliers with rules of their own; a model's server is the supplier's name.
 */
public enum Supplier {
    CHAILVYIHAO, XIECHENG
}
