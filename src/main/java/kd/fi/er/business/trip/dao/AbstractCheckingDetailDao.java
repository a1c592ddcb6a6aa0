/*
 * Turns one incoming settlement-detail model from a travel-service supplier into a checking-bill
 * DynamicObject, then mirrors that bill into the combined checking-bill entity. generateData is
 * the entry point. It finds or creates the bill by order number in the shared
 * CheckingBillExistDataModel and copies in order and model fields. It then derives deductible
 * taxes and rates from the invoice settings and sets the currency. Subclasses add form-specific
 * data and tax adjustments, organisation and cost fields are resolved from a matching application
 * bill or the booker's department, and the combined bill is filled last. setExistDataModel must be
 * called before generateData, because every step reads and writes the maps held by that model.
 */
package kd.fi.er.business.trip.dao;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 出差集成-业务数据接收-对账保存第二步：处理明细信息
 */
public abstract class AbstractCheckingDetailDao implements IDataHandleDao {
	private static final Log logger = LogFactory.getLog(AbstractCheckingDetailDao.class);
	//根据订单类型不同而构造
	private IErDao checingDetailDao = null;
	/**
	 * DAO for the combined er_allcheckingbill form, created lazily in handleAllCheckingBill and
	 * reused afterwards.
	 */
	private IErDao allCheckDao = null;
	/**
	 * Shared state for the batch: maps keyed by order number for existing checking bills, order
	 * details and combined bills, maps keyed by application bill number, and the preallocated id
	 * pool; generateData both reads and writes these maps.
	 */
	protected CheckingBillExistDataModel existData;
	
	@Override
	public void setExistDataModel(ExistDataModel existData) {
		// The cast means only a CheckingBillExistDataModel may be passed; any other ExistDataModel
		// fails here with a ClassCastException.
		this.existData = (CheckingBillExistDataModel)existData;
	}
	
	@Override
	public void generateData(IDataModel dataModel) throws TripException {
		AbstractCheckingBillDetailModel checkingBillModel = null;
		// Only detail models are accepted; anything else fails with a TripException before any
		// shared state is changed.
		if (dataModel instanceof AbstractCheckingBillDetailModel) {
			checkingBillModel = (AbstractCheckingBillDetailModel)dataModel;
		} else {
			throw new TripException(ResManager.loadKDString("对账单类型错误。","AbstractCheckingDetailDao_0", "fi-er-business"));
		}
		Class<?> checkingModelClass = checkingBillModel.getClass();
		// The model class must carry KDTripEntity; its name is the form id used for the DAO, the
		// formid field and the per-form tax rules below.
		KDTripEntity entityName = checkingModelClass.getAnnotation(KDTripEntity.class);
		
		//订单单号在订单，对账单，申请单之间的关联字段
		String orderNum = checkingBillModel.getOrderNum();
		
		if (checingDetailDao == null) {
			// Created on the first call only, so later calls reuse this DAO whatever the class of
			// the model passed in.
			checingDetailDao = ErDaoFactory.getInstance(entityName.name());
		}
		// The order number is the key shared by orders, checking bills and application lookups; a
		// hit means the bill was already loaded and is updated in place.
		DynamicObject checkingDynamic = existData.checkingbillDetailMapping.get(orderNum);
		Date now = new Date();
		// One timestamp and user serve both the creation fields and the modification fields set
		// later.
		String userId = RequestContext.get().getUserId();
		// Only a new bill gets creator, create time, status A, hasinvoice 0 and a reimbursement
		// status in this method, so a bill received again keeps its own values for them.
		if (checkingDynamic == null) {
			checkingDynamic = checingDetailDao.getEmptyDynamicObject();
			checkingDynamic.set("creator", userId);
			checkingDynamic.set("createtime", now);
			checkingDynamic.set("billstatus", "A");
			//每次新保存数据是否开票默认为否
			checkingDynamic.set("hasinvoice", "0");
			// Registered before its fields are filled, so every later step and any caller reading
			// the map work on this same object.
			existData.checkingbillDetailMapping.put(orderNum, checkingDynamic);

			// On creation the reimbursement status, project and cost centre defaults come from the
			// matching order detail; the else branch refreshes only the download links and the
			// train ticket number.
			DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
			//订单接收时，默认报销状态为订单的报销状态
			if (orderDetail != null && !StringUtils.isBlank(orderDetail.getString("reimbursestatus"))) {
				checkingDynamic.set("reimbursestatus", orderDetail.getString("reimbursestatus"));
			}
			//如果默认报销状态为空，默认为报销状态为未报销
			else {
				checkingDynamic.set("reimbursestatus", "A");
			}
			if (orderDetail != null) {
				if (orderDetail.containsProperty("downloadlink")) {
					checkingDynamic.set("downloadlink", orderDetail.getString("downloadlink"));
				}
				if (orderDetail.containsProperty("kddownloadlink")) {
					checkingDynamic.set("kddownloadlink", orderDetail.getString("kddownloadlink"));
				}
				//获取车次冗余字段
				if (orderDetail.containsProperty("trainticketnum")) {
					checkingDynamic.set("trainticketnum", orderDetail.getString("trainticketnum"));
				}
				// Copied only when both entities define the property, because not every order or
				// checking form has project or cost centre fields.
				if (orderDetail.containsProperty("std_project") && checkingDynamic.containsProperty("std_project")) {
					checkingDynamic.set("std_project", orderDetail.get("std_project"));
				}
				if (orderDetail.containsProperty("std_costcenter") && checkingDynamic.containsProperty("std_costcenter")) {
					checkingDynamic.set("std_costcenter", orderDetail.get("std_costcenter"));
				}
				
				
			}
			
		} else {
			// An existing bill still gets its links and train number refreshed from the order on
			// every receive, so a changed order updates them.
			DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
			if (orderDetail != null) {
				if (orderDetail.containsProperty("downloadlink")) {
					checkingDynamic.set("downloadlink", orderDetail.getString("downloadlink"));
				}
				if (orderDetail.containsProperty("kddownloadlink")) {
					checkingDynamic.set("kddownloadlink", orderDetail.getString("kddownloadlink"));
				}
				//获取车次冗余字段
				if (orderDetail.containsProperty("trainticketnum")) {
					checkingDynamic.set("trainticketnum", orderDetail.getString("trainticketnum"));
				}
			}
		}
		
		
		
		
		
		// When this config flag is false, a bill already in status C is left as it is. The method
		// returns before the modifier, model fields or taxes are touched, and the bill is not
		// copied to the combined bill. The log calls such bills audited.
		Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
		
		if(confirmed_data_modified == false && "C".equalsIgnoreCase(checkingDynamic.getString("billstatus"))){
			logger.info(String.format("商旅集成,结算单保存,已审核的结算单,不再重新接收,结算单编号:%s", checkingDynamic.getString("ordernum")));
			return;
		}
		
		
		checkingDynamic.set("modifier", userId);
		checkingDynamic.set("modifytime", now);
		
		//将model的值set到单据中
		TripFieldSetValueUtil.getInstance().HandleAllClassField(checkingDynamic, checkingBillModel, checkingModelClass);
		
		
		//冗余产品类型、业务类型、订单类型、出差性质
		AbstractOrderModel.ProductType productType = checkingBillModel.getProductType();
		// Enum fields are stored by their key; a null enum leaves the value already on the bill
		// untouched.
		if(productType != null) {
			checkingDynamic.set("producttype", productType.getKey());
		}
		
		AbstractOrderModel.OperationType operationType = checkingBillModel.getOperationType();
		if(operationType != null) {
			checkingDynamic.set("operationtype", operationType.getKey());
		}
		if (checkingBillModel.getOrderType() != null) {
			checkingDynamic.set("ordertype", checkingBillModel.getOrderType().getKey());
		}
		if (checkingBillModel.getOrderNatrue() != null) {
			checkingDynamic.set("isbusiness", checkingBillModel.getOrderNatrue().getKey());
		}
		checkingDynamic.set("formid", entityName.name());
		checkingDynamic.set("checkingbillnum", checkingBillModel.getCheckingbillnum());


		//订单总金额冗余为结算金额
		checkingDynamic.set("settlementamount", checkingBillModel.getTotalAmount());

		if (checkingBillModel.getHappendDate() != null) {
			// The period is the happen date formatted as four-digit year, a dot and two-digit
			// month; with no happen date the existing period is kept.
			checkingDynamic.set("period", new SimpleDateFormat("yyyy.MM").format(checkingBillModel.getHappendDate()));
		}

		// Starts empty, so without an operation type the deductible flag below is not touched.
		Map<String, String> invoiceSetMap = Maps.newHashMapWithExpectedSize(16);
		if (operationType != null) {
			 invoiceSetMap = TripCommonUtil.getInvoiceInfoByOperation(checkingBillModel.getServer(), operationType.getKey());
		}

		//同步的抵扣
		if (!invoiceSetMap.isEmpty()) {
			// Boolean.valueOf yields false for any value other than true (ignoring case),
			// including a missing key.
			checkingDynamic.set("isdeductible", Boolean.valueOf(invoiceSetMap.get("isdeductible")));
		}
		
		//税额冗余
		if(existData.getInvoiceSetting() != null && existData.getInvoiceSetting().size()>0){
			// Settings are grouped by their operationtype value so that the rows for this model's
			// operation can be picked out. Each row carries a service item and a deduct rate, and
			// several rows can apply to one operation.
			Map<String, List<Map<String,String>>> invoiceSetting = existData.getInvoiceSetting().stream().collect(Collectors.groupingBy(v->v.get("operationtype")));
			List<Map<String,String>> invoiceSetByOperation = null;
			if (operationType != null) {
				invoiceSetByOperation = invoiceSetting.get(operationType.getKey());
			}
			// Rate-based taxes are computed for every supplier except CHAILVYIHAO, and for
			// CHAILVYIHAO only when ttrip_Price&Tax_Separated is off; otherwise the else-if branch
			// takes the supplier's own tax figures.
			if (invoiceSetByOperation != null
					&& (!Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())
					|| (Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())
					&& !TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated")))) {
					// Rate of the CHANGEFEE row, or zero if there is none; used below for the
					// train change fee.
					BigDecimal changeDeductrate = getChangeDeductrate(invoiceSetByOperation);
				for(Map<String,String> invoiceSet:invoiceSetByOperation){

					// Rows with a missing, zero or negative rate are skipped, so they never write
					// a tax or rate.
					BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
					if(BigDecimal.ZERO.compareTo(deductrate)<0){

						// TICKET and ITINERARY rows set the order tax and rate, SERVICE rows the
						// service-fee tax, and TICKREFUND rows the refund tax. If several rows of
						// the same item have a positive rate, the last one wins.
						Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
						if (Serviceitem.TICKET.equals(serviceItem) || Serviceitem.ITINERARY.equals(serviceItem)) {

							// The taxable base depends on the operation type; see getAmount.
							BigDecimal amount = getAmount(checkingDynamic);
							// For CHAILVYIHAO no order tax is computed in this loop; only the rate
							// fields further down are written.
							if (!Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())) {
								//携程B类产品的火车、机票结算单抵扣税额为0
								if (Supplier.XIECHENG.name().equals(checkingBillModel.getServer())
										&& AbstractOrderModel.ProductType.B == checkingBillModel.getProductType()
										&& ("er_traincheckingbill".equals(entityName.name()) || "er_planecheckingbill".equals(entityName.name()))) {
									checkingDynamic.set("orderamounttax", BigDecimal.ZERO);
								} else {
									//数电化航空运输电子客票行程单集成时，抵扣税额=（票面费用-燃油附加费）/（1+税率）*税率+燃油附加费/（1+税率）*税率
									BigDecimal orderAmountTax;
									// Tax is extracted from a tax-inclusive amount as amount ×
									// rate / (1 + rate), rounded half-up to 2 places. For example,
									// an amount of 109 at rate 0.09 gives 9.81 / 1.09 = 9.00. For
									// a digital invoice the ticket base and the fuel are rounded
									// separately and then summed, which can differ by a cent from
									// rounding the total.
									if ("2".equals(checkingDynamic.getString("operationtype"))
											&& isPlaneDigitalInvoice(checkingDynamic)) {
										BigDecimal fuelprice = checkingDynamic.getBigDecimal("fuelprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("fuelprice");
										BigDecimal ticketBase = amount.subtract(fuelprice);
										orderAmountTax = ticketBase.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP)
												.add(fuelprice.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
									} else {
										orderAmountTax = amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP);
									}
									checkingDynamic.set("orderamounttax", orderAmountTax);

									// Train bills add the tax on the change fee, using the
									// CHANGEFEE rate or, when that is zero, the ticket rate. For
									// example, a change fee of 10 at rate 0.06 adds 0.6 / 1.06 =
									// 0.57.
									if ("er_traincheckingbill".equals(entityName.name())) {
										BigDecimal changeFee = checkingDynamic.getBigDecimal("endorsementamount");

											changeDeductrate = BigDecimal.ZERO.compareTo(changeDeductrate) == 0 ? deductrate : changeDeductrate;
											checkingDynamic.set("orderamounttax", orderAmountTax.add(changeFee.multiply(changeDeductrate).divide(BigDecimal.ONE.add(changeDeductrate), 2, RoundingMode.HALF_UP)));

									}
								}
							}
							//用车结算单抵扣税额为0时抵扣率为0
							if (entityName.name().equals("er_vehiclecheckingbill")) {
								// Vehicle bills show a zero rate when the order tax came out zero,
								// while other forms keep the configured rate. Rates are stored as
								// percentages, so 0.09 becomes 9.00.
								if (checkingDynamic.getBigDecimal("orderamounttax").compareTo(BigDecimal.ZERO) == 0) {
									checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
								} else {
									checkingDynamic.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
								}
							} else {
								checkingDynamic.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
							}
						} else if (Serviceitem.SERVICE.equals(serviceItem)) {

							// Same extraction on servicefee; for example, a fee of 10.6 at rate
							// 0.06 gives 0.636 / 1.06 = 0.60.
							BigDecimal amount = checkingDynamic.getBigDecimal("servicefee");
							checkingDynamic.set("serviceamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
							checkingDynamic.set("servicedeductrate", deductrate.multiply(new BigDecimal(100)));
						} else if (Serviceitem.TICKREFUND.equals(serviceItem)) {
							BigDecimal amount = checkingDynamic.getBigDecimal("refundamount");
							checkingDynamic.set("refundamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
							checkingDynamic.set("refunddeductrate", deductrate.multiply(new BigDecimal(100)));
						}
					}
				}

				// The subclass hook runs after the generic taxes and rates, so it can override or
				// complete them before totaltax is summed.
				calcCheckingTaxAndRate(checkingDynamic, checkingBillModel, invoiceSetByOperation);

				

				// totaltax is the sum of the order, service and refund taxes, each counted as zero
				// when empty.
				Object totalTax = getTotalTax(checkingDynamic);
				checkingDynamic.set("totaltax", totalTax);
			} else if(Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())
					&& TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated")) {
				// With price and tax separated, the CHAILVYIHAO model's own figures are taken
				// directly. The two rate fields are multiplied by 100 and truncated to whole
				// numbers, so 0.065 becomes 6.
				checkingDynamic.set("orderamounttax", checkingBillModel.getServeOughtPayMoney());
				checkingDynamic.set("orderdeductrate", checkingBillModel.getReceiptMoneyTotal().multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN));
				checkingDynamic.set("serviceamounttax", checkingBillModel.getServeReceiptMoney());
				checkingDynamic.set("servicedeductrate", checkingBillModel.getServeActualPayMoney().multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN));
				// In this branch only the refund tax is still derived from the configured rates,
				// with the same formula as above.
				if(null != invoiceSetByOperation) {
					for (Map<String, String> invoiceSet : invoiceSetByOperation) {
						BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
						if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
							Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
							if (Serviceitem.TICKREFUND.equals(serviceItem)) {
								BigDecimal amount = checkingDynamic.getBigDecimal("refundamount");
								checkingDynamic.set("refundamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
								checkingDynamic.set("refunddeductrate", deductrate.multiply(new BigDecimal(100)));
							}
						}
					}
				}
				Object totalTax = getTotalTax(checkingDynamic);
				checkingDynamic.set("totaltax", totalTax);
				// Here isdeductible follows the result: it is true only when the total tax is
				// above zero, replacing any value set from invoiceSetMap.
				if(totalTax instanceof BigDecimal && ((BigDecimal)totalTax).compareTo(BigDecimal.ZERO) > 0) {
					checkingDynamic.set("isdeductible", true);
				}else {
					checkingDynamic.set("isdeductible", false);
				}
			}
		}

		// For CHAILVYIHAO, unless ttrip_period_value is set to false (the default is true), the
		// period comes from the bill period and replaces the one taken from the happen date.
		if(Supplier.CHAILVYIHAO.name().equalsIgnoreCase(checkingBillModel.getServer()) && TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)){
			checkingDynamic.set("period", new SimpleDateFormat("yyyy.MM").format(checkingBillModel.getBillPeriod()));
		}
		
		handleOrderCurrency(checkingDynamic);

		
		//不同表单独有的数据
		handleIndividrualData(checkingBillModel, checkingDynamic);
		
		//原单据编号(申请单编号)在申请单单据里的关联字段，单据类型的所有"原XXX单编号"字段
		handleReqbillRelectedField(checkingDynamic, checkingBillModel);

		// Runs last so that the combined bill copies the fully populated detail, including an id
		// assigned there if the detail had none. A bill dropped above for want of its application
		// gets no combined bill either.
		if (existData.checkingbillDetailMapping.containsKey(orderNum)) {
			handleAllCheckingBill(checkingDynamic, checkingBillModel, orderNum);
		}
	}
	
	//计算结算单金额、抵扣税额、抵扣率
	protected abstract void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel,
			List<Map<String, String>> invoiceSetByOperation);

	/**
	 * Returns the rate of the first CHANGEFEE row, or zero when no such row exists; a row without
	 * a rate also counts as 0.
	 */
	private static BigDecimal getChangeDeductrate(List<Map<String, String>> invoiceSetByOperation) {
		BigDecimal changeDeductrate = BigDecimal.ZERO;
		Optional<Map<String, String>> changeInvoiceSet = invoiceSetByOperation.stream().filter(
				obj -> Serviceitem.CHANGEFEE.equals(Serviceitem.getItem(obj.get("serviceitem")))).findFirst();
		if(changeInvoiceSet.isPresent()){
			changeDeductrate = new BigDecimal(changeInvoiceSet.get().getOrDefault("deductrate","0"));
		}
		return changeDeductrate;
	}

	/**
	 * Resolves org, company, settlement and cost centre from the application bill named by
	 * oabillnum. It tries, in order, the travel application, the daily application, the daily
	 * vehicle application (vehicle bills only) and the meal application (meal bills only),
	 * stopping at the first match. With no match it either falls back to the booker's department
	 * or, when the must-input config is on, drops the bill from the maps (vehicle bills excepted).
	 */
	private void handleReqbillRelectedField(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel) {
		//根据申请单编号匹配申请单
		
		String oabillnum = checkingDynamic.getString("oabillnum");
		
		//一般出差申请单
		DynamicObject reqObject = null;
		if (null != oabillnum && !oabillnum.trim().isEmpty()) {
			reqObject = existData.getReqbillMapping().get(oabillnum);
			if (reqObject != null) {
				firstSetDept(checkingDynamic, checkingBillModel, reqObject);
				//重新选择出差人后,将所选出差人的核算公司、费用承担部门赋值至结算单
				String orderNum = checkingDynamic.getString("ordernum");
				DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
				// Bills with no order detail, or whose order is an er_mealbill, keep the values
				// set by firstSetDept.
				if (orderDetail == null || "er_mealbill".equals(orderDetail.getDataEntityType().getName())) {
					return;
				}
				// Only orders carrying tripid pass it, with the header and entry field name pairs,
				// to setOrgField for settlemain and settledept.
				if (orderDetail.containsProperty("tripid")) {
					Object tripId = orderDetail.get("tripid");
					setOrgField(checkingDynamic, reqObject, tripId, "settlemain", "costcompany", "entrycostcompany");
					setOrgField(checkingDynamic, reqObject, tripId, "settledept", "costdept", "entrycostdept");
				}
				
				// Returns even without tripid, so once a travel application matched the daily,
				// vehicle and meal lookups are never tried.
				return;
			}
		}
		
		
		//检查是否匹配的是日常申请单
		DynamicObject dailyObject = null;
		if (null != oabillnum && !oabillnum.trim().isEmpty()) {
			dailyObject = existData.getDailyApplybillMapping().get(oabillnum);
			if (dailyObject != null) {
				firstSetDept(checkingDynamic, checkingBillModel, dailyObject);
				return;
			}
		}
		
		//检查是否匹配的是日常用车申请单
		DynamicObject vehicleObject = null;
		if (checkingDynamic.getDataEntityType().getName().equals("er_vehiclecheckingbill")) {
			if (null != oabillnum && !oabillnum.trim().isEmpty()) {
				vehicleObject = existData.getDailyVehicleBillMapping().get(oabillnum);
				if (vehicleObject != null) {
					firstSetDept(checkingDynamic, checkingBillModel, vehicleObject);
					return;
				}
			}
		}
		
		//检查是否匹配的是餐补申请单
		DynamicObject mealObject = null;
		if (checkingDynamic.getDataEntityType().getName().equals("er_mealcheckingbill")) {
			if (null != oabillnum && !oabillnum.trim().isEmpty()) {
				mealObject = existData.getMealApplyBillMapping().get(oabillnum);
				if (mealObject != null) {
					firstSetDept(checkingDynamic, checkingBillModel, mealObject);
					return;
				}
			}
		}
		
		
		//申请单必录打开,则不插入申请单必录不通过个订单及结算单
		if(!TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")){
			//订单上无出差人时,使用订单使用人
			if(checkingDynamic.get("sourcebookedid") == null){
				// Without an application bill and without a booker nothing more is set on the
				// bill.
				logger.info("商旅集成,结算单没有出差申请单时,预订人为空.");
				return;
			}else{
				logger.info("sourcebookedid = {}",checkingDynamic.get("sourcebookedid"));
				// A null source bill makes firstSetDept derive the values from the booker's
				// department.
				firstSetDept(checkingDynamic, checkingBillModel, null);
			}
		}else if(TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput") && !checkingDynamic.getDataEntityType().getName().equals("er_vehiclecheckingbill")){
			// Must-input is on and no application bill matched, so the bill is removed from both
			// maps and later lookups in this batch no longer find it; vehicle bills are kept.
			String orderNum = checkingBillModel.getOrderNum();
			existData.checkingbillDetailMapping.remove(orderNum);
			existData.allCheckingBillDynamicMapping.remove(orderNum);
		}
	}

	/**
	 * Sets the bill's field from entryField of the travel application's trip row whose id is
	 * tripId; without such a row, or a value in it, from headField of the application.
	 */
	private void setOrgField(DynamicObject checkingDynamic, DynamicObject reqObject, Object tripId, String field, String headField, String entryField) {
		Object value = null;
		for (DynamicObject trip : reqObject.getDynamicObjectCollection("tripentry")) {
			if (tripId != null && String.valueOf(tripId).equals(String.valueOf(trip.getPkValue()))) {
				value = trip.get(entryField);
				break;
			}
		}
		checkingDynamic.set(field, value != null ? value : reqObject.get(headField));
	}
	
	/**
	 * With a source bill, org, company, settlemain and settledept are copied from it. For
	 * CHAILVYIHAO, settlement values already present are kept and non-null model values are
	 * applied last. Without a source bill, the model values come first and the remaining gaps are
	 * filled from the booker's department.
	 */
	private void firstSetDept(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, DynamicObject dynamicObject) {
		String server = checkingBillModel.getServer();
		if (null != dynamicObject) {
			checkingDynamic.set("org", dynamicObject.getDynamicObject("org"));
			checkingDynamic.set("company", dynamicObject.getDynamicObject("company"));
			
			if(!Supplier.CHAILVYIHAO.name().equals(server) || checkingDynamic.get("settlemain") == null){
				checkingDynamic.set("settlemain", dynamicObject.get("costcompany"));
			}
			if(!Supplier.CHAILVYIHAO.name().equals(server) || checkingDynamic.get("settledept") == null){
				checkingDynamic.set("settledept", dynamicObject.get("costdept"));
			}
			
			//成本中心取申请单单头
			if (checkingDynamic.containsProperty("std_costcenter") && checkingDynamic.get("std_costcenter") == null && dynamicObject.containsProperty("std_costcenter")) {
				logger.info("结算单:{}成本中心为空，取申请单单头std_costcenter = {}", checkingDynamic.getString("ordernum"),
						dynamicObject.get("std_costcenter"));
				checkingDynamic.set("std_costcenter", dynamicObject.get("std_costcenter"));
			}
			
			//差旅一号传递信息
			if(Supplier.CHAILVYIHAO.name().equals(server) && checkingBillModel.getSettledept() != null){
				checkingDynamic.set("settledept", checkingBillModel.getSettledept());
			}
			if(Supplier.CHAILVYIHAO.name().equals(server) && checkingBillModel.getSettlemain() != null){
				checkingDynamic.set("settlemain", checkingBillModel.getSettlemain());
			}
		} else {
			//结算主体与费用承担部门优先取结算单传递的值
			if (checkingBillModel.getSettledept() != null) {
				checkingDynamic.set("settledept", checkingBillModel.getSettledept());
			}
			if (checkingBillModel.getSettlemain() != null) {
				checkingDynamic.set("settlemain", checkingBillModel.getSettlemain());
			}
			Long bookerId = null;
			// sourcebookedid can be a base-data reference or a plain id, so the booker id is read
			// according to the property type and the runtime value.
			DynamicProperty bookerProp = checkingDynamic.getDynamicObjectType().getProperty("sourcebookedid");
			if (bookerProp instanceof BasedataProp) {
				if (checkingDynamic.get("sourcebookedid") instanceof Long) {
					bookerId = checkingDynamic.getLong("sourcebookedid");
				} else {
					bookerId = ErCommonUtils.getPk(checkingDynamic.getDynamicObject("sourcebookedid"));
				}
			} else {
				bookerId = checkingDynamic.getLong("sourcebookedid");
			}
			
			//取预订人所在部门
			DynamicObject dept = getDept(bookerId);
			logger.info("商旅集成，订单费用承担部门 IS_MUST_SIGN dept：{}", dept);

			// With no department for the booker, org, company, settlement and cost centre stay as
			// they are.
			if (null == dept) {
				return;
			}

			checkingDynamic.set("org", dept);
			Map<String, Object> companyfromOrg = OrgUnitServiceHelper
					.getCompanyfromOrg(dept.getPkValue());
			// Company is filled only when not yet set; likewise settledept defaults to the
			// department and settlemain to the department's accounting org.
			if (null != companyfromOrg
					&& null == checkingDynamic.get("company")) {
				checkingDynamic.set("company", companyfromOrg.get("id"));
			}
			if (checkingDynamic.get("settledept") == null) {
				checkingDynamic.set("settledept", dept.getPkValue());
			}
			Object settlemain = checkingDynamic.get("settlemain");
			if (settlemain == null) {
				Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long) dept.getPkValue(), true);
				checkingDynamic.set("settlemain", accountId);
			}
			
			//成本中心取部门对应的成本中心
			if (checkingDynamic.get("std_costcenter") == null) {
				DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept((Long) dept.getPkValue());
				logger.info("商旅集成，结算单:{}未从订单获取到成本中心，取部门对应成本中心:{}", checkingDynamic.getString("ordernum"),
						ErCommonUtils.getPk(std_costcenter));
				if (null != std_costcenter) {
					checkingDynamic.set("std_costcenter", std_costcenter);
				}
			}
			// For XIECHENG the settlement id is written back to the model as a string. settlemain
			// was read before the default was applied, so an id computed in this call is not
			// written back.
			if(Supplier.XIECHENG.name().equalsIgnoreCase(checkingBillModel.getServer()) && settlemain != null) {
				if(settlemain instanceof Long) {
					checkingBillModel.setSettlemain(String.valueOf(settlemain));
				}else if(settlemain instanceof DynamicObject){
					Long pk = ErCommonUtils.getPk(settlemain);
					if(pk != null) {
						checkingBillModel.setSettlemain(pk.toString());
					}
				}
			}
		}
	}

	/**
	 * Taxable base for the order tax, by operation type. Type 4 is the total minus service fee,
	 * assuranceamount and airportprice; type 2 is ticket plus fuel, adding the endorsement amount
	 * for invoice type 28; type 6 is the ticket price alone; any other type is the total minus
	 * service fee and assuranceamount. For example, a total of 120 with service 10 and
	 * assuranceamount 5 gives 105.
	 */
	private BigDecimal getAmount(DynamicObject checkingDynamic) {

		BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("totalamount");
		BigDecimal servicefee = checkingDynamic.getBigDecimal("servicefee") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("servicefee");
		BigDecimal assuranceamount = BigDecimal.ZERO;
		// assuranceamount is subtracted only on forms that define it; otherwise it stays zero.
		if (checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")) {
			assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
		}
		if (checkingDynamic.get("operationtype").equals("4")) {
			BigDecimal airportprice = checkingDynamic.getBigDecimal("airportprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("airportprice");
			return totalAmount.subtract(servicefee).subtract(assuranceamount).subtract(airportprice);
		} else if (checkingDynamic.get("operationtype").equals("2")) {
			BigDecimal ticketAmount = BigDecimal.ZERO;
			BigDecimal ticketprice = checkingDynamic.getBigDecimal("ticketprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("ticketprice");
			BigDecimal fuelprice = checkingDynamic.getBigDecimal("fuelprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("fuelprice");
			String pricebillingtype = checkingDynamic.getString("pricebillingtype");
			String producttype = checkingDynamic.getString("producttype");
			BigDecimal endorsementamount = checkingDynamic.getBigDecimal("endorsementamount");
			int intValue = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype",0);
			// A blank or 9999 invoice type is treated as 28 when defaultvalue_for_invoicetype is
			// 1, the same rule isPlaneDigitalInvoice applies.
			if((null == pricebillingtype || pricebillingtype.trim().isEmpty() || "9999".equals(pricebillingtype)) && intValue ==1) {
				pricebillingtype = "28";
			}
			if (null != pricebillingtype && pricebillingtype.equals("28")) {//数电发票
				// For example, an endorsement amount of 50, with G orders under the same parent
				// carrying 20 and 10, leaves 20 to add to the ticket price.
				if ("T".equals(checkingDynamic.getString("ordertype"))) {//改签费减去同一父订单下G类订单的改签费
					QFilter q1 = new QFilter("parentordernum", "=", checkingDynamic.getString("parentordernum"));
					q1.and("ordertype", "=", "G");
					DynamicObjectCollection gorder = QueryServiceHelper.query("er_planecheckingbill",
							"id,ordernum,endorsementamount", new QFilter[] { q1 });
					if (!gorder.isEmpty()) {
						endorsementamount = endorsementamount.subtract(gorder.stream().filter(v -> null != v.get("endorsementamount"))
								.map(v -> v.getBigDecimal("endorsementamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
					}
				}
				ticketprice = ticketprice.add(endorsementamount);
			}
			return ticketprice.add(fuelprice);
		} 
		else if (checkingDynamic.get("operationtype").equals("6")) {
			return checkingDynamic.getBigDecimal("ticketprice") == null ? BigDecimal.ZERO 
					: checkingDynamic.getBigDecimal("ticketprice");
		} else {
			return totalAmount.subtract(servicefee).subtract(assuranceamount);
		}
	}
	/**
	 * 判断是否为数电化航空运输电子客票行程单费用
	 * @param checkingDynamic
	 * @return
	 */
	private boolean isPlaneDigitalInvoice(DynamicObject checkingDynamic) {
		// Same default rule as getAmount: a blank or 9999 type becomes 28 only when
		// defaultvalue_for_invoicetype is 1.
		String pricebillingtype = checkingDynamic.getString("pricebillingtype");
		if((null == pricebillingtype || pricebillingtype.trim().isEmpty() || "9999".equals(pricebillingtype))) {
			int intValue = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype",0);
			if(intValue ==1) {
				pricebillingtype = "28";
			}
		}
		return "28".equals(pricebillingtype);
	}

	private Object getTotalTax(DynamicObject orderDynamic) {
		BigDecimal orderamounttax = orderDynamic.getBigDecimal("orderamounttax");
		BigDecimal serviceamounttax = orderDynamic.getBigDecimal("serviceamounttax");
		BigDecimal refundamounttax = orderDynamic.getBigDecimal("refundamounttax");
		if(orderamounttax == null) {
			orderamounttax = BigDecimal.ZERO;
		}
		if(serviceamounttax == null) {
			serviceamounttax = BigDecimal.ZERO;
		}
		if(refundamounttax == null) {
			refundamounttax = BigDecimal.ZERO;
		}
		return orderamounttax.add(serviceamounttax).add(refundamounttax);
	}

	//不同表单独有的数据
	protected abstract void handleIndividrualData(AbstractCheckingBillDetailModel checkingBillModel, DynamicObject checkingDynamic);
	
	/**
	 * Fills the er_allcheckingbill row for the order number, creating and registering it if
	 * needed. Every property name both forms share, except id, is copied, and checkingformid and
	 * checkingid then point back to the detail.
	 */
	private void handleAllCheckingBill(DynamicObject checkingDetailDynamic, AbstractCheckingBillDetailModel checkingBillModel, String orderNum) throws TripException {
		if(allCheckDao == null) {
			allCheckDao = ErDaoFactory.getInstance("er_allcheckingbill");
		}
		DynamicObject allCheckingbillDynamic = existData.allCheckingBillDynamicMapping.get(orderNum);
		if(allCheckingbillDynamic == null) {
			allCheckingbillDynamic = allCheckDao.getEmptyDynamicObject();
			existData.allCheckingBillDynamicMapping.put(orderNum,allCheckingbillDynamic);
		}
		DynamicObjectType dynamicObjectType = checkingDetailDynamic.getDynamicObjectType();
		String formID = dynamicObjectType.getName();
		Long checkingDetailId = (Long)checkingDetailDynamic.getPkValue();
		// A detail without a primary key takes the next id from existData.idsMap for its form and
		// advances idIndexMap, so checkingid matches the id the detail keeps.
		if(checkingDetailId == null || checkingDetailId == 0L) {
			//pk值未赋值
			int index = existData.idIndexMap.get(formID);
			Long id = existData.idsMap.get(formID)[index];
			//索引加一
			existData.idIndexMap.put(formID,index + 1);
			checkingDetailDynamic.set("id",id);
			checkingDetailId = id;
		}
		//将结算单中除id外的同名字段复制到全部结算单
		DataEntityPropertyCollection orderProperties = dynamicObjectType.getProperties();
		DataEntityPropertyCollection allOrderProperties = allCheckingbillDynamic.getDynamicObjectType().getProperties();
		for(IDataEntityProperty orderProperty: orderProperties) {
			String orderPropName = orderProperty.getName();
			if("id".equals(orderPropName)) {
				continue;
			}
			// Matching is by property name only, and values are set as they are, without
			// conversion.
			if(allOrderProperties.get(orderPropName) != null) {
				allCheckingbillDynamic.set(orderPropName,checkingDetailDynamic.get(orderPropName));
			}
		}
		allCheckingbillDynamic.set("checkingformid",formID);
		allCheckingbillDynamic.set("checkingid",checkingDetailId);
		allCheckingbillDynamic.set("uniqueid",checkingBillModel.getUniqueId());
	}
	
	
	/**
	 * Sets the bill currency from the checkingcurrency of the er_biz_info row whose number equals
	 * the bill's server. It falls back to bd_currency with id 1 when no such row exists or its
	 * currency is empty. The lookup result is held in ActionLocalCache under a fixed key, so
	 * repeated bills in the same cache scope skip the query.
	 */
	private void handleOrderCurrency(DynamicObject orderDynamic) {
		Object o = ActionLocalCache.get().get("AbstractCheckingDetailDao.currency", "currency", () -> {
			String server = orderDynamic.getString("server");
			DynamicObject erBizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
					"id, checkingcurrency", new QFilter("number", QCP.equals, server).toArray());
			if (erBizInfo == null) {
				return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[] {new QFilter("id", QCP.equals, 1L)});
			}
			return erBizInfo.getDynamicObject("checkingcurrency");
		});

		orderDynamic.set("currency", o == null ? BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[] {new QFilter("id", QCP.equals, 1L)}) : o);
	}
	
	/**
	 * The department is the org entry of the user map; the result is null when that map is null or
	 * empty.
	 */
	protected DynamicObject getDept (Long travelUserId) {
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(travelUserId);
		if(userMap != null && userMap.size()>0){
			return (DynamicObject)userMap.get("org");
		}
		return null;
	}
	
	/**
	 * For subclasses: only when no travel application matches oabillnum does it fill an empty
	 * settledept, settlemain and cost centre from the traveller's department and that department's
	 * accounting org.
	 */
	protected void handleAccountOrg(DynamicObject travelUser, DynamicObject orderDynamic) {
		String oabillnum = orderDynamic.getString("oabillnum");
		DynamicObject reqObject = existData.getReqbillMapping().get(oabillnum);
		DynamicObject dept = getDept((Long)travelUser.getPkValue());
		if(null != dept && reqObject == null && orderDynamic.get("settledept") == null){
			orderDynamic.set("settledept", dept.getPkValue());
		}
		if(null != dept && reqObject == null && orderDynamic.get("settlemain") == null){
			Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long)dept.getPkValue(), true);
			orderDynamic.set("settlemain", accountId);
		}
		
		//无申请单时成本中心取部门对应的成本中心
		if (reqObject == null && orderDynamic.get("std_costcenter") == null && dept != null) {
			DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept((Long) dept.getPkValue());
			logger.info("商旅集成，没有出差申请单，且成本中心为空，则优先取乘机人所在部门核算主体 {}", ErCommonUtils.getPk(std_costcenter));
			if (null != std_costcenter) {
				orderDynamic.set("std_costcenter", std_costcenter);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private boolean judgeOrder(DynamicObject checkingDynamic) {
		DynamicObjectType dynamicObjectType = checkingDynamic.getDynamicObjectType();
		String formID = dynamicObjectType.getName();
		
		if(StringUtils.isNotEmpty(formID) && !"er_vehiclecheckingbill".equalsIgnoreCase(formID)){
			return true;
		}
		
		Map<String, DynamicObject> allOrders = existData.allOrderBillMapping;
		DynamicObject allOrder = allOrders.get(checkingDynamic.getString("ordernum"));
		if(allOrder == null){
			return true;
		}else{
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_allorderbill", "orderid,ordernum", new QFilter[]{new QFilter("id", QCP.equals, allOrder.getPkValue())});
			if(dynamicObject == null){
				return true;
			}else{
				DynamicObject vehicleBill = QueryServiceHelper.queryOne("er_vehiclebill", "orderstatus,id", new QFilter[]{new QFilter("id", QCP.equals, dynamicObject.getLong("orderid"))});
				if(vehicleBill == null){
					return true;
				}else{
					String orderStatus = vehicleBill.getString("orderstatus");
					if(VehicleOrderModel.OrderStatus.F.getKey().equalsIgnoreCase(orderStatus)){
						return false;
					}
					return true;
				}
			}
		}
	}
	
}
