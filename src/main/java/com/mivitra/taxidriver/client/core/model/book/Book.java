/*
 * Models one ride booking that is built from server JSON by a private Gson adapter. get and
 * getList parse any object whose toString yields JSON. The adapter picks values from top-level
 * keys and from nested request, offeredInfo, engagedInfo, psgInfo, drvCancel or drvConfirm, time
 * and corporateInfo objects. setStatus(String) maps textual states to the int codes below and also
 * raises the arrived and trip-started flags; getStatusString turns the code back into a string
 * resource id. toJson goes the other way but writes only pickup, destination and a platform
 * marker, and identity rests on bookId alone.
 */
package com.mivitra.taxidriver.client.core.model.book;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxidriver.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Equality and hashing use bookId only, so two instances with the same id but different status are
 * equal, for example in a HashSet.
 */
public class Book implements Serializable {
    /**
     * Status codes kept in status. NONE and OFFERED count as not started, and every higher code
     * except CONFIRM marks the trip as started in setStatus(String).
     */
    public static final int NONE = 0;
    public static final int OFFERED = 1;
    public static final int BOOKED = 2;
    public static final int ENGAGED = 3;
    public static final int DROPPED_OFF = 4;
    public static final int CONFIRM = 5;
    /**
     * Never produced from a status string; it can only arrive through setStatus(int).
     * getStatusString shows it the same way as DROPPED_OFF.
     */
    public static final int STOPPED = 6;

    /**
     * A separate code set from the status values above, and the numbers overlap (ADD equals
     * BOOKED, both 2). These values must not be compared against status.
     */
    public static final int ADD = 2;
    public static final int REMOVE = -1;
    public static final int REMOVE_ADD = 1;

    private String bookId;
    private String fleetId;
    private String psgFleetId;
    private String psgName;
    private String psgPhone;
    private String psgUserId;
    private String psgAvatar;
    private String corporateId;
    private String note;
    private double tip;
    private double fare;
    private double distance;
    /**
     * Filled from offeredInfo.estimateValue as a float, while distance is read as a float and
     * widened to double.
     */
    private float estimate;
    /**
     * Holds engagedInfo.duration as parsed. For a DROPPED_OFF booking the adapter then replaces it
     * with the milliseconds between the pickup and drop-off timestamps.
     */
    private long duration;
    private int status;
    private String promoValue;
    private BookingLocation pickup;
    private BookingLocation destination;
    /**
     * May hold the literal "Now", which getPickUpTime hides by returning null.
     */
    private String pickUpTime;
    private String vehicleType;
    private boolean isReservation;
    private String flightNumber;
    private String offerInterval;
    private String airline;
    private String ident;
    private String currencyISO;
    private String bookFrom;
    private long departureTime;
    private long arrivalTime;
    /**
     * 0 by default; the adapter sets it to 1 when a drvCancel object with a status key is present.
     */
    private int canceled = 0;
    private boolean isStartTrip;
    private boolean isArrived;
    private boolean isAssignedJob;
    private int hourly;
    private int pricingType;
    private String packageRateName;
    private String packageRateId;
    private int rank;
    /**
     * Flight type from request.moreInfo.flightInfo.type, with -1 meaning none was given. This is
     * distinct from typeMode, which comes from request.type.
     */
    private int type = -1;
    private int typeMode;
    private int updateStatus;
    private boolean dispatchRideSharing;
    private ArrayList<AddiServicesModel> services;
    private boolean serviceActive ;

    /**
     * object must be non-null and its toString must be JSON for one booking. A new Gson with the
     * adapter is built on each call.
     */
    public static Book get(Object object) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new BookTypeAdapter()).create();
        return gson.fromJson(object.toString(), Book.class);
    }

    /**
     * The adapter registered for Book.class also applies to each element of the list type, so
     * every entry goes through deserialize.
     */
    public static List<Book> getList(Object object) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new BookTypeAdapter()).create();
        Type listType = new TypeToken<List<Book>>() {}.getType();
        return gson.fromJson(object.toString(), listType);
    }

    /**
     * Output holds only pickup, an optional destination and a platform field. It is not the nested
     * shape that deserialize reads, so get(toJson()) does not rebuild this booking.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new BookTypeAdapter()).create();
        return gson.toJson(this);
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    public void setServiceActive(boolean serviceActive) {
        this.serviceActive = serviceActive;
    }

    public boolean isDispatchRideSharing() {
        return dispatchRideSharing;
    }

    public void setDispatchRideSharing(boolean dispatchRideSharing) {
        this.dispatchRideSharing = dispatchRideSharing;
    }

    public String getPromoValue() {
        return promoValue;
    }

    public void setPromoValue(String promoValue) {
        this.promoValue = promoValue;
    }

    public String getCorporateId() {
        return corporateId;
    }

    public void setCorporateId(String corporateId) {
        this.corporateId = corporateId;
    }

    public int getCanceled() {
        return canceled;
    }

    public void setCanceled(int canceled) {
        this.canceled = canceled;
    }

    public boolean isStartTrip() {
        return isStartTrip;
    }

    public void setIsStartTrip(boolean isStartTrip) {
        this.isStartTrip = isStartTrip;
    }

    public boolean isArrived() {
        return isArrived;
    }

    public void setIsArrived(boolean isArrived) {
        this.isArrived = isArrived;
    }

    public boolean isAssignedJob() {
        return isAssignedJob;
    }

    public void setAssignedJob(boolean assignedJob) {
        isAssignedJob = assignedJob;
    }

    public String getPsgAvatar() {
        return psgAvatar;
    }

    public void setPsgAvatar(String psgAvatar) {
        this.psgAvatar = psgAvatar;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public float getEstimate() {
        return estimate;
    }

    public void setEstimate(float estimate) {
        this.estimate = estimate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getPsgFleetId() {
        return psgFleetId;
    }

    public void setPsgFleetId(String psgFleetId) {
        this.psgFleetId = psgFleetId;
    }

    /**
     * Maps the stored value "Now" to null, so callers see null for an immediate pickup and the
     * timestamp text otherwise. The field itself still holds "Now".
     */
    public String getPickUpTime() {
        return "Now".equals(pickUpTime) ? null : pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public BookingLocation getPickup() {
        return pickup;
    }

    public void setPickup(BookingLocation pickup) {
        this.pickup = pickup;
    }

    public BookingLocation getDestination() {
        return destination;
    }

    public void setDestination(BookingLocation destination) {
        this.destination = destination;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOfferInterval() {
        return offerInterval;
    }

    public void setOfferInterval(String offerInterval) {
        this.offerInterval = offerInterval;
    }

    public String getPsgName() {
        return psgName;
    }

    public void setPsgName(String psgName) {
        this.psgName = psgName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * status must be non-null, because a switch on a null String throws NullPointerException.
     * Unknown text maps to NONE. The trip-started flag is only ever raised here, never cleared:
     * after "booked", a later "offered" still leaves isStartTrip true.
     */
    public void setStatus(String status) {
        switch (status) {
            case "offered":
                setStatus(OFFERED);
                break;

            case "booked":
                setStatus(BOOKED);
                break;

            // There is no separate arrived code; arrival is BOOKED plus the isArrived flag, which
            // getStatusString reads to choose its text.
            case "arrived":
                setIsArrived(true);
                setStatus(BOOKED);
                break;

            case "engaged":
                setStatus(ENGAGED);
                break;

            case "droppedOff":
                setStatus(DROPPED_OFF);
                break;

            case "confirmed":
                setStatus(CONFIRM);
                break;

            default:
                setStatus(NONE);
                break;
        }

        // Raised for BOOKED, ENGAGED and DROPPED_OFF. For example, "engaged" gives status 3 and
        // isStartTrip true, while "confirmed" gives 5 and leaves the flag as it was.
        if (this.status != NONE && this.status != OFFERED && this.status != CONFIRM) {
            setIsStartTrip(true);
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns an Android string resource id, not text; the caller resolves it through Resources.
     */
    public int getStatusString() {
        int nameId;

        switch (status) {
            case BOOKED:
                // Same BOOKED code with two captions, picked by the arrival flag that
                // setStatus("arrived") sets.
                if (isArrived) {
                    nameId = R.string.arrived_waiting;
                } else {
                    nameId = R.string.driver_on_way;
                }

                break;

            case ENGAGED:
                nameId = R.string.psg_on_board;
                break;

            case DROPPED_OFF:
            case STOPPED:
                nameId = R.string.dropped_off;
                break;

            case CONFIRM:
                nameId = R.string.confirm_reservation;
                break;

            // NONE, OFFERED and any unrecognised code all show as pending.
            default:
                nameId = R.string.pending;
                break;
        }

        return nameId;
    }

    public ArrayList<AddiServicesModel> getServices() {
        return services;
    }

    public void setServices(ArrayList<AddiServicesModel> services) {
        this.services = services;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getPsgPhone() {
        return psgPhone;
    }

    public void setPsgPhone(String psgPhone) {
        this.psgPhone = psgPhone;
    }

    public String getPsgUserId() {
        return psgUserId;
    }

    public void setPsgUserId(String psgUserId) {
        this.psgUserId = psgUserId;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    /**
     * With airline "AB" and flight "100" this gives "AB - 100". With an empty or null airline it
     * returns flightNumber itself, which may be null.
     */
    public String getAirlineAndFlight() {
        return TextUtils.isEmpty(airline) ? flightNumber : String.format("%s - %s", airline, flightNumber);
    }

    /**
     * True if either part is non-empty, so getAirlineAndFlight can still print the text "null" for
     * the flight part when only the airline is set.
     */
    public boolean hasFlightInfo() {
        return !TextUtils.isEmpty(flightNumber) || !TextUtils.isEmpty(airline);
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean isReservation() {
        return isReservation;
    }

    public void setIsReservation(boolean isReservation) {
        this.isReservation = isReservation;
    }

    public int getHourly() {
        return hourly;
    }

    public void setHourly(int hourly) {
        this.hourly = hourly;
    }

    public int getPricingType() {
        return pricingType;
    }

    public void setPricingType(int pricingType) {
        this.pricingType = pricingType;
    }

    public String getPackageRateName() {
        return packageRateName;
    }

    public void setPackageRateName(String packageRateName) {
        this.packageRateName = packageRateName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeMode() {
        return typeMode;
    }

    public void setTypeMode(int typeMode) {
        this.typeMode = typeMode;
    }

    @Override
    public boolean equals(Object obj) {
        // bookId must be non-null on this instance, or the call throws NullPointerException.
        return obj instanceof Book && bookId.equals(((Book) obj).bookId);
    }

    @Override
    public int hashCode() {
        // bookId must be a decimal integer string within int range: "1042" hashes to 1042, while
        // null or "A1" throws. This agrees with equals, since equal ids give equal hashes.
        return Integer.parseInt(bookId);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public void setCurrencyISO(String currencyISO) {
        this.currencyISO = currencyISO;
    }

    /**
     * Converts between the nested server JSON and Book. Deserialization reads many keys, while
     * serialization writes only location data.
     */
    private static class BookTypeAdapter implements JsonDeserializer<Book>, JsonSerializer<Book> {

        @Override
        public JsonElement serialize(Book src, Type typeOfSrc, JsonSerializationContext context) {
            // A plain Gson is used for the locations, so adapters registered on the outer Gson do
            // not apply to them.
            Gson gson = new Gson();
            JsonObject payload = new JsonObject();
            // pickup is always added, as a JSON null element when unset, whereas destination is
            // added only when present.
            payload.add("pickup", gson.toJsonTree(src.pickup));
            if (src.destination != null) payload.add("destination", gson.toJsonTree(src.destination));
            payload.addProperty("platform", "Android");
            return payload;
        }

        @Override
        public Book deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Starts from a default Book, so any key that is absent leaves that field at its
            // default: 0, false, null, or -1 for type.
            Book book = new Book();
            JsonObject object = json.getAsJsonObject();

            // Keys checked only with has() must not hold JSON null, because getAs on a JsonNull
            // throws and aborts the whole parse.
            if (object.has("bookId")) book.setBookId(object.get("bookId").getAsString());
            if (object.has("pricingType")) book.setPricingType(object.get("pricingType").getAsInt());
            if (object.has("fleetId")) book.setFleetId(object.get("fleetId").getAsString());
            // Runs setStatus(String), so this key can also set isArrived and isStartTrip. A
            // drvConfirm status handled later may override the code.
            if (object.has("status")) book.setStatus(object.get("status").getAsString());
            if (object.has("offerInterval")) book.setOfferInterval(object.get("offerInterval").getAsString());
            if (object.has("bookFrom")) book.setBookFrom(object.get("bookFrom").getAsString());
            if (object.has("currencyISO")) book.setCurrencyISO(object.get("currencyISO").getAsString());

            if (object.has("request")) {
                JsonObject request = object.getAsJsonObject("request");

                if (request.has("note")) book.setNote(request.get("note").getAsString());
                if (request.has("promoValue")) book.setPromoValue(request.get("promoValue").getAsString());
                if (request.has("tip")) book.setTip(request.get("tip").getAsDouble());
                if (request.has("psgFleetId")) book.setPsgFleetId(request.get("psgFleetId").getAsString());
                if (request.has("pickUpTime")) book.setPickUpTime(request.get("pickUpTime").getAsString());
                if (request.has("pickup")) book.setPickup(BookingLocation.get(request.get("pickup")));
                if (request.has("destination")) book.setDestination(BookingLocation.get(request.get("destination")));
                // Takes only the first element of the vehicleType array. If vehicleTypeRequest is
                // also present, the next line overwrites this value.
                if (request.has("vehicleType")) book.setVehicleType(request.get("vehicleType").getAsJsonArray().get(0).getAsString());
                if (request.has("vehicleTypeRequest")) book.setVehicleType(request.get("vehicleTypeRequest").getAsString());
                if (request.has("services")) book.setServices(AddiServicesModel.get(request.get("services")));
                if (request.has("serviceActive")) book.setServiceActive(request.get("serviceActive").getAsBoolean());
                if (request.has("moreInfo")) {
                    JsonObject moreInfo = request.getAsJsonObject("moreInfo");
                    if (moreInfo.has("flightInfo")) {
                        JsonObject flightInfo = moreInfo.getAsJsonObject("flightInfo");
                        // Flight fields are null-checked one by one, so a partly filled flightInfo
                        // sets only the keys that carry values.
                        if (flightInfo.has("flightNumber") && !flightInfo.get("flightNumber").isJsonNull()) book.setFlightNumber(flightInfo.get("flightNumber").getAsString());
                        if (flightInfo.has("airline") && !flightInfo.get("airline").isJsonNull()) book.setAirline(flightInfo.get("airline").getAsString());
                        if (flightInfo.has("type") && !flightInfo.get("type").isJsonNull()) book.setType(flightInfo.get("type").getAsInt());
                        if (flightInfo.has("ident") && !flightInfo.get("ident").isJsonNull()) book.setIdent(flightInfo.get("ident").getAsString());
                        // The JSON keys here are lower-case (departuretime, arrivaltime), unlike
                        // the camel-case setters.
                        if (flightInfo.has("departuretime") && !flightInfo.get("departuretime").isJsonNull()) book.setDepartureTime(flightInfo.get("departuretime").getAsLong());
                        if (flightInfo.has("arrivaltime") && !flightInfo.get("arrivaltime").isJsonNull()) book.setArrivalTime(flightInfo.get("arrivaltime").getAsLong());
                    }
                }
                if (request.has("hourly") && !request.get("hourly").isJsonNull()) book.setHourly(request.get("hourly").getAsInt());
                if (request.has("packageRateName") && !request.get("packageRateName").isJsonNull()) book.setPackageRateName(request.get("packageRateName").getAsString());
                // request.type goes to typeMode, while flightInfo.type above goes to type. The two
                // are kept apart.
                if (request.has("type") && !request.get("type").isJsonNull()) book.setTypeMode(request.get("type").getAsInt());
                // The fare comes only from request.estimate.fare.etaFare; if that chain breaks,
                // fare stays 0.
                if (request.has("estimate")) {
                    JsonObject estimate = request.getAsJsonObject("estimate");
                    if (estimate.has("fare") && !estimate.get("fare").isJsonNull()) {
                        JsonObject fare = estimate.getAsJsonObject("fare");
                        if (fare.has("etaFare") && !fare.get("etaFare").isJsonNull()) {
                            book.setFare(fare.get("etaFare").getAsDouble());
                        }
                    }
                }
            }

            // estimate and distance are filled only from offeredInfo; bookings without it keep 0
            // for both.
            if (object.has("offeredInfo")) {
                JsonObject offeredInfo = object.getAsJsonObject("offeredInfo");

                if (offeredInfo.has("estimateValue")) book.setEstimate(offeredInfo.get("estimateValue").getAsFloat());
                if (offeredInfo.has("distanceValue")) book.setDistance(offeredInfo.get("distanceValue").getAsFloat());
            }

            if (object.has("engagedInfo")) {
                JsonObject engagedInfo = object.getAsJsonObject("engagedInfo");

                // Read as an int and stored in a long. For dropped-off bookings this value is
                // replaced further down.
                if (engagedInfo.has("duration")) book.setDuration(engagedInfo.get("duration").getAsInt());
            }

            if (object.has("psgInfo")) {
                // A malformed psgInfo only logs a stack trace. Fields set before the failure stay,
                // and parsing of the rest of the booking continues.
                try {
                    JsonObject psgInfo = object.getAsJsonObject("psgInfo");

                    // With both parts present the name is "first last". Otherwise whichever single
                    // part exists is used, and with neither, psgName stays null.
                    if (psgInfo.has("lastName") && psgInfo.has("firstName")) {
                        book.setPsgName(String.format("%s %s", psgInfo.get("firstName").getAsString(), psgInfo.get("lastName").getAsString()));
                    } else if (psgInfo.has("lastName")) {
                        book.setPsgName(psgInfo.get("lastName").getAsString());
                    } else if (psgInfo.has("firstName")) {
                        book.setPsgName(psgInfo.get("firstName").getAsString());
                    }

                    if (psgInfo.has("phone")) book.setPsgPhone(psgInfo.get("phone").getAsString());
                    if (psgInfo.has("userId")) book.setPsgUserId(psgInfo.get("userId").getAsString());
                    if (psgInfo.has("avatar")) book.setPsgAvatar(psgInfo.get("avatar").getAsString());
                    if (psgInfo.has("rank")) {
                        book.setRank(psgInfo.get("rank").getAsInt());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If a drvCancel key is present, even as null, drvConfirm is never read. canceled
            // becomes 1 only when drvCancel is an object containing status.
            if (object.has("drvCancel")) {
                JsonElement drvCancel = object.get("drvCancel");
                if (!drvCancel.isJsonNull() && drvCancel.getAsJsonObject().has("status")) book.setCanceled(1);
            } else if (object.has("drvConfirm") && !object.get("drvConfirm").isJsonNull()) {
                JsonObject drvConfirm = object.getAsJsonObject("drvConfirm");

                if (drvConfirm.has("status")) book.setStatus(drvConfirm.get("status").getAsString());
            }

            // Checked after drvConfirm, so a confirmation that maps to droppedOff also triggers
            // the duration recomputation.
            if (book.status == DROPPED_OFF) {
                try {
                    // The Z is matched as a literal letter, and both timestamps are read in the
                    // device's default zone, so a fixed offset cancels out in the difference.
                    SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

                    JsonObject times = object.getAsJsonObject("time");
                    String start = times.get("pickUpTime").getAsString();
                    String end = times.get("droppedOff").getAsString();

                    Date startDate = utcFormatter.parse(start);
                    Date endDate = utcFormatter.parse(end);
                    // For a pickup at 10:00:00.000 and a drop-off at 10:25:30.000, duration
                    // becomes 1,530,000 ms. Any missing key or parse error keeps the earlier
                    // engagedInfo value.
                    book.setDuration(endDate.getTime() - startDate.getTime());
                } catch (Exception ignored) {}
            }

			if (object.has("corporateInfo")) {
                JsonObject corporateInfo = object.getAsJsonObject("corporateInfo");
                if (corporateInfo.has("corporateId")) {
                    book.setCorporateId(corporateInfo.get("corporateId").getAsString());
                }
            }

            // Both flags are always assigned, becoming false when the key is absent. A JSON null
            // under either key would throw.
            book.setIsReservation(object.has("reservation") && object.get("reservation").getAsBoolean());
            book.setDispatchRideSharing(object.has("dispatchRideSharing") && object.get("dispatchRideSharing").getAsBoolean());
            return book;
        }
    }
}
