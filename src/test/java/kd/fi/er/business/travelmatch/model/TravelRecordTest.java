/*
 * Checks TravelRecord in four ways: date strings parsed over the dates passed in, the travel
 * period tested by calendar day with both ends included, a Location counting as complete only when
 * it has tickets both ways, and a record with its bills, tickets and travellers surviving Java
 * serialization unchanged.
 */
package kd.fi.er.business.travelmatch.model;

import static kd.fi.er.example.ErExample.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TravelRecordTest {

    @Test
    void dateStringWinsOverTheSetDateAndAMalformedOneGivesNull() {
        // The constructor's dates are set first so that the assertions can show the strings
        // replacing them.
        TravelRecord record = new TravelRecord(1, date("2026-01-01 00:00:00"), date("2026-01-09 00:00:00"), "Shanghai", "Beijing", 1L, new ArrayList<>());
        record.setStartDateStr("2026-03-02 08:00:00");
        // The date-only string does not match the full date-time form, so it parses to null
        // instead of falling back to the constructor's end date.
        record.setEndDateStr("2026-03-05");
        assertEquals(date("2026-03-02 08:00:00"), record.getStartDate());
        assertNull(record.getEndDate());
    }

    @Test
    void periodGoesByCalendarDayWithBothEndsIncluded() {
        TravelRecord record = new TravelRecord();
        record.setStartDateStr("2026-03-02 08:00:00");
        record.setEndDateStr("2026-03-05 09:00:00");
        // The start is 08:00 on 2 March, yet midnight that day is inside, and 23:30 on 5 March is
        // inside after a 09:00 end. Comparison is by day, not by instant.
        assertTrue(record.isDateInTravelPeriod(date("2026-03-02 00:00:00")));
        assertTrue(record.isDateInTravelPeriod(date("2026-03-05 23:30:00")));
        // One second before the start day and half an hour into the day after the end are both
        // outside.
        assertFalse(record.isDateInTravelPeriod(date("2026-03-01 23:59:59")));
        assertFalse(record.isDateInTravelPeriod(date("2026-03-06 00:30:00")));
        assertFalse(record.isDateInTravelPeriod(null));
    }

    @Test
    void periodFailsWithoutEndAndChecksOnlyTheEndWithoutStart() {
        TravelRecord noEnd = new TravelRecord();
        noEnd.setStartDateStr("2026-03-02 08:00:00");
        // With no end date, even a day just after the start is refused.
        assertFalse(noEnd.isDateInTravelPeriod(date("2026-03-03 12:00:00")));
        TravelRecord noStart = new TravelRecord();
        noStart.setEndDateStr("2026-03-05 09:00:00");
        // With no start date, only the end bounds the period, so a date years earlier still
        // counts.
        assertTrue(noStart.isDateInTravelPeriod(date("2020-01-01 00:00:00")));
        assertFalse(noStart.isDateInTravelPeriod(date("2026-03-06 00:00:00")));
    }

    @Test
    void locationIsCompleteOnlyWithTicketsBothWays() {
        TravelRecord.Location beijing = new TravelRecord.Location("Beijing");
        // A new Location has neither outbound nor return tickets.
        assertFalse(beijing.isComplete());
        beijing.getfromInvoices().add("TICKET-OUT-1");
        // Only reading the return list, without adding to it, still leaves the Location
        // incomplete; each direction needs at least one ticket.
        beijing.gettoInvoices();
        assertFalse(beijing.isComplete());
        beijing.gettoInvoices().add("TICKET-BACK-1");
        assertTrue(beijing.isComplete());
    }

    @Test
    void recordWithBillsSurvivesSerialization() throws Exception {
        // Null constructor dates, with the end supplied later as a string, check that the parsed
        // end date survives the copy.
        TravelRecord record = new TravelRecord(1, null, null, "Shanghai", "Beijing", 1L, new ArrayList<>(Arrays.asList("Zhang San")));
        record.setEndDateStr("2026-03-05 09:00:00");
        record.addHotelBill(new HotelBill());
        record.addVehicleItineraty(new VehicleItineraty());
        record.getTo().getfromInvoices().add("TICKET-OUT-1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeObject throws NotSerializableException unless the record, its Location, HotelBill,
        // VehicleItineraty and list contents can all be serialized.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(record);
        }
        TravelRecord copy = (TravelRecord) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1, copy.getHotelBills().size());
        assertEquals(1, copy.getVehicleItineratys().size());
        assertEquals(record.getEndDate(), copy.getEndDate());
        // The ticket added through getTo() must come back in the copy's destination, not in a
        // fresh empty list.
        assertEquals(Arrays.asList("TICKET-OUT-1"), copy.getTo().getfromInvoices());
        assertEquals(Arrays.asList("Zhang San"), copy.getTravelers());
    }
}
