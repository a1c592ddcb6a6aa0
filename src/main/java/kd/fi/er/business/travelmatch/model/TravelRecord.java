/*
 * Holds one trip segment for travel matching: its dates, departure and arrival locations, expense
 * item and travelers, plus the invoice serial numbers, hotel bills, vehicle itineraries and
 * matched invoices gathered for its date range. Dates may be set as Date objects or as "yyyy-MM-dd
 * HH:mm:ss" strings. Whenever a string is present, the getters parse it again and overwrite the
 * stored Date. isDateInTravelPeriod uses those getters to test whether a date falls within the
 * trip by calendar day. Location also collects outbound and return ticket ids.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private int seq;

	private Date startDate;

	private String startDateStr;

	private Date endDate;

	private String endDateStr;

	private Location from;

	private Location to;

	private String vehicles;

	private Long tripexpenseitem; // 该行程单据的费用项目（交通费/住宿费）

	private List<String> travelers = new ArrayList<>(); // 该行程单据的出行人员

	private boolean accommodationInvoiceBuilt; // 住宿费单据如果已保存则为true

	private String tripSource; // 行程单据分录来源

	// '开始日期'和'结束日期'区间内的发票发票流水号
	private List<String> invoiceSerialNos = new ArrayList<>();

	// '开始日期'和'结束日期'区间内的酒店账单
	private List<HotelBill> hotelBills = new ArrayList<>();

	// '开始日期'和'结束日期'区间内的用车行程
	private List<VehicleItineraty> vehicleItineratys = new ArrayList<>();

	// 与行程匹配的发票
	// key = 发票流水号
	private Map<String, Object> invoiceMap = new HashMap<>();

	/**
	 * The travelers list is stored as passed, replacing the default empty list, and both city
	 * names are wrapped in new Location objects.
	 */
	public TravelRecord(int seq, Date startDate, Date endDate, String fromCity, String toCity,
			Long tripexpenseitem, List<String> travelers) {
		super();
		this.seq = seq;
		this.startDate = startDate;
		this.endDate = endDate;
		from = new Location(fromCity);
		to = new Location(toCity);
		this.tripexpenseitem = tripexpenseitem;
		this.travelers = travelers;
	}

	/**
	 * Leaves from and to null, so the city getters return "" until setFrom or setTo is called.
	 */
	public TravelRecord() {
		super();
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public Date getStartDate() {
		// A non-null startDateStr wins on every call: it is reparsed and overwrites startDate, so
		// a failed parse also clears a previously set Date to null.
		if (startDateStr != null)
			startDate = formatDate(startDateStr);
		return startDate;
	}

    /**
     * Parses in the system default time zone; any string not in "yyyy-MM-dd HH:mm:ss" form, such
     * as a date-only value, yields null rather than an exception.
     */
    private Date formatDate(String dateStr) {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
            return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

	public Date getEndDate() {
		// Same precedence as getStartDate: a non-null endDateStr replaces endDate each time it is
		// read.
		if (endDateStr != null)
			endDate = formatDate(endDateStr);
		return endDate;
	}

	public String getFromCity() {
		return from != null ? from.name : "";
	}

	public String getToCity() {
		return to != null ? to.name : "";
	}

	public List<HotelBill> getHotelBills() {
		return hotelBills;
	}

	public void setHotelBills(List<HotelBill> hotelBills) {
		this.hotelBills = hotelBills;
	}

	public void addHotelBill(HotelBill hotelBill) {
		this.hotelBills.add(hotelBill);
	}

	public List<VehicleItineraty> getVehicleItineratys() {
		return vehicleItineratys;
	}

	public void setVehicleItineratys(List<VehicleItineraty> vehicleItineratys) {
		this.vehicleItineratys = vehicleItineratys;
	}

	public void addVehicleItineraty(VehicleItineraty vehicleItineraty) {
		this.vehicleItineratys.add(vehicleItineraty);
	}

	public Map<String, Object> getInvoiceMap() {
		return invoiceMap;
	}

	public void setInvoiceMap(Map<String, Object> invoiceMap) {
		this.invoiceMap = invoiceMap;
	}

	public void addInvoiceMap(String invoice, Object obj) {
		this.invoiceMap.put(invoice, obj);
	}

	public Location getFrom() {
		return from;
	}

	public void setFrom(Location from) {
		this.from = from;
	}

	public Location getTo() {
		return to;
	}

	public void setTo(Location to) {
		this.to = to;
	}

	public String getStartDateStr() {
		return this.startDateStr;
	}

	public void setStartDateStr(String startDateStr) {
		this.startDateStr = startDateStr;
	}

	public String getEndDateStr() {
		return this.endDateStr;
	}

	public void setEndDateStr(String endDateStr) {
		this.endDateStr = endDateStr;
	}

	public List<String> getInvoiceSerialNos() {
		return invoiceSerialNos;
	}

	public void setInvoiceSerialNos(List<String> invoiceSerialNos) {
		this.invoiceSerialNos = invoiceSerialNos;
    }

    public void addInvoiceSerialNo(String invoiceSerialNo) {
        this.invoiceSerialNos.add(invoiceSerialNo);
    }

	/**
	 * The comparison is by calendar day in the system zone and includes both ends, so a date late
	 * on the end day still counts even if the stored end time is earlier that day.
	 */
	public boolean isDateInTravelPeriod(Date date) {
		if (date == null) {
			return false;
		}
		Date startDate = getStartDate();
		Date endDate = getEndDate();
		// A missing end date always fails, even when a start date exists.
		if (endDate == null) {
			return false;
		}
		LocalDate checkDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate travelEndDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		if (startDate == null) {
			// 开始日期为空时，只判断是否在结束日期前
			return !checkDate.isAfter(travelEndDate);
		}
		LocalDate travelStartDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return !checkDate.isBefore(travelStartDate) && !checkDate.isAfter(travelEndDate);
	}

	public Long getTripexpenseitem() {
		return tripexpenseitem;
	}

	public void setTripexpenseitem(Long tripexpenseitem) {
		this.tripexpenseitem = tripexpenseitem;
	}

	public List<String> getTravelers() {
		return travelers;
	}

	public void setTravelers(List<String> travelers) {
		this.travelers = travelers;
	}

	public boolean isAccommodationInvoiceBuilt() {
		return accommodationInvoiceBuilt;
	}

	public void setAccommodationInvoiceBuilt(boolean accommodationInvoiceBuilt) {
		this.accommodationInvoiceBuilt = accommodationInvoiceBuilt;
	}

	public String getTripSource() {
		return tripSource;
	}

	public void setTripSource(String tripSource) {
		this.tripSource = tripSource;
	}

	@Override
	public String toString() {
		// Goes through getStartDate and getEndDate, so printing can reparse the date strings and
		// overwrite the stored Dates.
		return "TravelRecord [seq=" + seq + ", startDate=" + getStartDate() + ", endDate=" + getEndDate() + ", fromCity="
				+ getFromCity() + ", toCity=" + getToCity() + ", invoices="
				+ invoiceSerialNos + ", hotelBills=" + hotelBills + ", vehicleItineratys=" + vehicleItineratys
				+ "]";
	}

	public String getVehicles() {
		return vehicles;
	}

	public void setVehicles(String vehicles) {
		this.vehicles = vehicles;
	}

	public static class Location implements Serializable {
		public String name; // 城市名

		public List<String> fromInvoices; // 去程机票id列表

		public List<String> toInvoices; // 回程机票id列表

		public Location(String name) {
			super();
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getName() {
			return name;
		}

		/**
		 * The ticket lists are created lazily with capacity 4, so callers can add ids directly to
		 * the returned list.
		 */
		public List<String> getfromInvoices() {
			if (fromInvoices == null) {
				fromInvoices = new ArrayList<>(4);
			}
			return fromInvoices;
		}

		public List<String> gettoInvoices() {
			if (toInvoices == null) {
				toInvoices = new ArrayList<>(4);
			}
			return toInvoices;
		}

		/**
		 * True only when both outbound and return ticket lists exist and each holds at least one
		 * id.
		 */
		public boolean isComplete() {
			return fromInvoices != null && toInvoices != null && fromInvoices.size() > 0
					&& toInvoices.size() > 0;
		}
	}

}
