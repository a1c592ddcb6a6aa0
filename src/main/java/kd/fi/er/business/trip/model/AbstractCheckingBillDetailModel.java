package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One settlement detail received from a travel supplier. The checking-detail DAO copies each
 * field that is set into the bill's property of the same name; the camel-case fields have no
 * such property and are read through the getters.
 */
public abstract class AbstractCheckingBillDetailModel implements IDataModel {

    /** The order number: the key between orders, checking bills and the batch's maps. */
    public String ordernum;

    /** The supplier's name. */
    public String server;

    public String checkingbillnum;

    public BigDecimal totalamount;

    public BigDecimal servicefee;

    public BigDecimal refundamount;

    /** The number of the application bill that the trip was made under. */
    public String oabillnum;

    /** The booker's user id. */
    public Long sourcebookedid;

    public String settlemain;

    public String settledept;

    public AbstractOrderModel.ProductType productType;

    public AbstractOrderModel.OperationType operationType;

    public AbstractOrderModel.OrderType orderType;

    public AbstractOrderModel.OrderNatrue orderNatrue;

    public Date happendDate;

    public Date billPeriod;

    public String uniqueId;

    /** The supplier's own tax figures: order tax, order rate, service tax, service rate. */
    public BigDecimal serveOughtPayMoney;

    public BigDecimal receiptMoneyTotal;

    public BigDecimal serveReceiptMoney;

    public BigDecimal serveActualPayMoney;

    public String getOrderNum() {
        return ordernum;
    }

    public String getServer() {
        return server;
    }

    public String getCheckingbillnum() {
        return checkingbillnum;
    }

    public BigDecimal getTotalAmount() {
        return totalamount;
    }

    public String getSettlemain() {
        return settlemain;
    }

    public void setSettlemain(String settlemain) {
        this.settlemain = settlemain;
    }

    public String getSettledept() {
        return settledept;
    }

    public AbstractOrderModel.ProductType getProductType() {
        return productType;
    }

    public AbstractOrderModel.OperationType getOperationType() {
        return operationType;
    }

    public AbstractOrderModel.OrderType getOrderType() {
        return orderType;
    }

    public AbstractOrderModel.OrderNatrue getOrderNatrue() {
        return orderNatrue;
    }

    public Date getHappendDate() {
        return happendDate;
    }

    public Date getBillPeriod() {
        return billPeriod;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public BigDecimal getServeOughtPayMoney() {
        return serveOughtPayMoney;
    }

    public BigDecimal getReceiptMoneyTotal() {
        return receiptMoneyTotal;
    }

    public BigDecimal getServeReceiptMoney() {
        return serveReceiptMoney;
    }

    public BigDecimal getServeActualPayMoney() {
        return serveActualPayMoney;
    }
}
