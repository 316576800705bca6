/*
 * Keeps the signed-in driver's data in one SQLite database through a single shared helper. Single
 * values such as the user, operation, fleet settings, vehicle types and payment methods go through
 * putSetting and getSetting as name/value rows of the setting table. They are read back either as
 * whole Gson objects or as JSON trees when only a few fields are needed. Bookings, messages,
 * tracked points and receipts each have their own table, tied to the booking id. Read-modify-write
 * changes run under the instance lock, so two callers on the same store don't lose each other's
 * edit.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;
import com.mivitra.taxidriver.client.core.model.setting.VehicleType;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The signed-in driver's data in SQLite: the user, operation, settings, fleet info, vehicle types
 * and payment methods (Gson text in the setting table), the bookings with their on-board
 * duration, their chat messages and tracked points, and the receipts. Bookings are kept as plain
 * Gson text (not through Book's own adapter, which writes only the locations), so every field
 * survives. reset clears it all; device settings live in DeviceDB.
 */
public class SqlPersistentStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "driver.db";
    private static final int DB_VERSION = 1;

    /**
     * Names of the setting table rows; each name holds one value, replaced whole on every put.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_RVS = "rvsSetting";
    private static final String KEY_FLEET = "fleetInfo";
    private static final String KEY_VEHICLE_TYPES = "vehicleTypes";
    private static final String KEY_PAYMENT = "paymentMethods";
    /**
     * Holds the text "true" or "false", stored as is because putSetting writes strings unchanged.
     */
    private static final String KEY_JOIN_QUEUE = "joinQueue";

    /**
     * The shared store, replaced by getInstance when a different application context asks for it.
     */
    private static SqlPersistentStore instance;
    private final Context mContext;
    /**
     * One Gson for all tables; it writes and reads bookings, messages, receipts and settings field
     * by field.
     */
    private final Gson mGson = new Gson();

    /**
     * Private so every caller goes through getInstance; the context kept is always the application
     * context that getInstance passes.
     */
    private SqlPersistentStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * One store for the application; a new application (a test's) gets its own.
     */
    public static synchronized SqlPersistentStore getInstance(Context context) {
        // Comparing by the application context, not the caller's, lets an activity and a service
        // share one helper, while a different application gets a fresh one; the old instance is
        // dropped, not closed.
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new SqlPersistentStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each setting is one row keyed by name, so putSetting can overwrite it with
        // CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value TEXT)");
        // duration and durationTime default to 0, which getDuration and getLastTimeDuration read
        // as no saved time; addBook never writes them.
        db.execSQL("CREATE TABLE book (bookId TEXT PRIMARY KEY, data TEXT, duration INTEGER DEFAULT 0, durationTime INTEGER DEFAULT 0)");
        // _id orders messages by arrival; id is the message's own id and is not unique, so
        // updateMessageStatus may change several rows.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, bookId TEXT, data TEXT)");
        // _id keeps the points in recorded order, which getListWayPoints1 relies on to add up the
        // distance.
        db.execSQL("CREATE TABLE tracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, lat REAL, lon REAL)");
        // One receipt per booking; addReceipt replaces by this key.
        db.execSQL("CREATE TABLE receipt (bookId TEXT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Clears the signed-in driver's data. A reminder left behind shows nothing, its booking gone.
     */
    public synchronized void reset(Context context) {
        // Empties every table but keeps the schema, so the store is usable at once for the next
        // driver.
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[]{"setting", "book", "message", "tracking", "receipt"}) {
            db.delete(table, null, null);
        }
    }

    // ---- setting table

    private synchronized void putSetting(String name, Object value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Strings go in unchanged and anything else as Gson JSON, so a caller that already has
        // JSON text (updateConfigDrv) passes a String to avoid encoding it twice. A null value
        // keeps the row with a null value, which getSetting returns as null, like a missing one.
        values.put("value", value == null ? null : value instanceof String ? (String) value : mGson.toJson(value));
        // Replace on the name key makes every put overwrite the previous value.
        getWritableDatabase().insertWithOnConflict("setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String getSetting(String name) {
        // Returns the first row's value, or null when the name has never been stored.
        try (Cursor c = getReadableDatabase().query("setting", new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private JsonObject getSettingTree(String name) {
        String value = getSetting(name);
        // Only for names stored as a JSON object (fleet, operation); a value that is an array or
        // plain text, such as the payment list or the join-queue flag, would make getAsJsonObject
        // throw.
        return value == null ? null : JsonParser.parseString(value).getAsJsonObject();
    }

    private static boolean getBoolean(JsonObject tree, String key) {
        // False for a missing tree, a missing key or a non-primitive value, so unset flags read as
        // off.
        JsonElement e = tree == null ? null : tree.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static String getString(JsonObject tree, String key) {
        // Null for a missing tree, a missing key or a non-primitive value; numbers and booleans
        // come back as their text.
        JsonElement e = tree == null ? null : tree.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    public void addDriverInfo(UserInfo userInfo) {
        // Stores userInfo whole as Gson JSON, replacing any earlier user.
        putSetting(KEY_USER, userInfo);
    }

    /**
     * Null when no driver is signed in.
     */
    public UserInfo getUserInfo() {
        String value = getSetting(KEY_USER);
        return value == null ? null : mGson.fromJson(value, UserInfo.class);
    }

    /**
     * Decodes the whole stored user to read one field; null when none is stored.
     */
    public String getUserId() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getUserId();
    }

    /**
     * The dial code followed by the number.
     */
    public String getFullPhone() {
        UserInfo userInfo = getUserInfo();
        // Null when there is no user or no phone format; a missing dial code gives just the
        // number, e.g. country null with number "123456" gives "123456", country "+33" gives
        // "+33123456".
        if (userInfo == null || userInfo.getPhoneFormat() == null) {
            return null;
        }
        String country = userInfo.getPhoneFormat().getCountry();
        return (country == null ? "" : country) + userInfo.getPhoneFormat().getNumber();
    }

    public HashMap<String, String> getUserIdAndFleetId() {
        UserInfo userInfo = getUserInfo();
        HashMap<String, String> map = new HashMap<>();
        // Both keys are always present, with null values when no driver is stored.
        map.put("userId", userInfo == null ? null : userInfo.getUserId());
        map.put("fleetId", userInfo == null ? null : userInfo.getFleetId());
        return map;
    }

    public void addOperation(Operation operation) {
        putSetting(KEY_OPERATION, operation);
    }

    public Operation getOperation() {
        String value = getSetting(KEY_OPERATION);
        return value == null ? null : mGson.fromJson(value, Operation.class);
    }

    /**
     * Book in (1) or off (2).
     */
    public synchronized void updateStatusDriver(int status) {
        // Read, change and write run under the lock, so a concurrent updateLike can't write back
        // an older operation over the new status. When nothing is stored, a new Operation is built
        // from the status and saved, so after this call getOperation is not null.
        Operation operation = getOperation();
        if (operation == null) {
            operation = new Operation(status);
        }
        operation.setStatus(status);
        addOperation(operation);
    }

    /**
     * Counts a passenger's rating of the driver.
     */
    public synchronized void updateLike(boolean like) {
        // Does nothing when no operation is stored; otherwise adds one to the liked or disliked
        // count, e.g. liked 4 becomes 5, and saves the whole operation back.
        Operation operation = getOperation();
        if (operation != null) {
            if (like) {
                operation.setLiked(operation.getLiked() + 1);
            } else {
                operation.setDisLiked(operation.getDisLiked() + 1);
            }
            addOperation(operation);
        }
    }

    private JsonObject getVehicle() {
        // Reads the vehicle straight from the stored JSON tree rather than decoding Operation;
        // null when there is no operation, no vehicle key or the vehicle is not an object.
        JsonObject operation = getSettingTree(KEY_OPERATION);
        JsonElement vehicle = operation == null ? null : operation.get("vehicle");
        return vehicle != null && vehicle.isJsonObject() ? vehicle.getAsJsonObject() : null;
    }

    /**
     * The plate of the driver's car; empty when no car is chosen.
     */
    public String getPlateNumber() {
        // getString returns null when the operation, its vehicle or the plateNumber key is
        // missing.
        return getString(getVehicle(), "plateNumber");
    }

    /**
     * The vehicle type of the driver's car.
     */
    public String getVehicleType() {
        // Read from the same vehicle object; isHidePrice looks this value up among the stored
        // vehicle types.
        return getString(getVehicle(), "vehicleType");
    }

    public void setJoinQueue(boolean isJoin) {
        putSetting(KEY_JOIN_QUEUE, String.valueOf(isJoin));
    }

    public void addRVSSetting(RVSSetting rvsSetting) {
        putSetting(KEY_RVS, rvsSetting);
    }

    public RVSSetting getRVSSetting() {
        String value = getSetting(KEY_RVS);
        return value == null ? null : mGson.fromJson(value, RVSSetting.class);
    }

    // ---- fleet settings

    public void addFleetInfo(FleetInfo fleetInfo) {
        // The fleet's payment clearance houses are also saved as the payment method list,
        // replacing the earlier one; a fleet without them leaves the stored list unchanged.
        putSetting(KEY_FLEET, fleetInfo);
        if (fleetInfo != null && fleetInfo.getPaymentClearanceHouses() != null) {
            addPaymentMethods(fleetInfo.getPaymentClearanceHouses());
        }
    }

    public FleetInfo getFleetInfo() {
        String value = getSetting(KEY_FLEET);
        return value == null ? null : FleetInfo.get(value);
    }

    /**
     * The changeConfigDrv push: the fleet's settings are replaced by the pushed ones.
     */
    public synchronized void updateConfigDrv(boolean carHailing, boolean licensePlate, boolean standInQueue, boolean hardwareMeter,
                                             int multipleOptions, int arriveValue, boolean arriveIsLimited, int googleAddress,
                                             boolean format24Hour, boolean showEnterCard) {
        // Starts from the stored fleet tree, so keys not pushed here (phone, forceMeter,
        // switchMap, showPromo and the rest) are kept; with no fleet stored, only the pushed keys
        // are written.
        JsonObject fleet = getSettingTree(KEY_FLEET);
        if (fleet == null) {
            fleet = new JsonObject();
        }
        fleet.addProperty("carHailing", carHailing);
        fleet.addProperty("licensePlate", licensePlate);
        fleet.addProperty("standInQueue", standInQueue);
        fleet.addProperty("hardwareMeter", hardwareMeter);
        fleet.addProperty("multipleOptions", multipleOptions);
        // arrive is replaced whole by an object with value and isLimited, the shape getArrive and
        // getArriveValue read.
        JsonObject arrive = new JsonObject();
        arrive.addProperty("value", arriveValue);
        arrive.addProperty("isLimited", arriveIsLimited);
        fleet.add("arrive", arrive);
        fleet.addProperty("googleAddress", googleAddress);
        fleet.addProperty("format24Hour", format24Hour);
        fleet.addProperty("showEnterCard", showEnterCard);
        // Passed as a String so putSetting stores the JSON text as is instead of encoding the
        // string again.
        putSetting(KEY_FLEET, fleet.toString());
    }

    public boolean getHardwareMeter() {
        // False when no fleet is stored or the key is missing.
        return getBoolean(getSettingTree(KEY_FLEET), "hardwareMeter");
    }

    /**
     * The print option needs the fleet's hardware meter.
     */
    public boolean isRequireHardwareMeter() {
        return getHardwareMeter();
    }

    /**
     * True when the fleet lets only the meter start and end a trip.
     */
    public boolean isForceMeter() {
        return getBoolean(getSettingTree(KEY_FLEET), "forceMeter");
    }

    public boolean isSwitchMap() {
        return getBoolean(getSettingTree(KEY_FLEET), "switchMap");
    }

    public boolean isShowPromo() {
        return getBoolean(getSettingTree(KEY_FLEET), "showPromo");
    }

    public boolean getConfigEnterCard() {
        return getBoolean(getSettingTree(KEY_FLEET), "showEnterCard");
    }

    /**
     * The fleet's phone.
     */
    public String getPhone() {
        return getString(getSettingTree(KEY_FLEET), "phone");
    }

    /**
     * The navigation choice: 0 opens the app's own navigation.
     */
    public int checkMultiNavigation() {
        JsonObject fleet = getSettingTree(KEY_FLEET);
        // 0 when no fleet is stored or it lacks multipleOptions.
        return fleet != null && fleet.has("multipleOptions") ? fleet.get("multipleOptions").getAsInt() : 0;
    }

    private JsonObject getArrive() {
        // Null unless the fleet holds arrive as a JSON object.
        JsonObject fleet = getSettingTree(KEY_FLEET);
        JsonElement arrive = fleet == null ? null : fleet.get("arrive");
        return arrive != null && arrive.isJsonObject() ? arrive.getAsJsonObject() : null;
    }

    /**
     * Seconds the arrive button stays disabled.
     */
    public int getArriveValue() {
        JsonObject arrive = getArrive();
        // 0 when arrive or its value is missing.
        return arrive != null && arrive.has("value") ? arrive.get("value").getAsInt() : 0;
    }

    public boolean isArriveLimit() {
        // False when arrive or isLimited is missing.
        return getBoolean(getArrive(), "isLimited");
    }

    /**
     * The Stripe key of the fleet, or the platform's key for a cross-zone booking.
     */
    public String getPublicKey(boolean isCrossZone) {
        // Null when no fleet is stored; otherwise one of the fleet's two keys, chosen by
        // isCrossZone.
        FleetInfo fleetInfo = getFleetInfo();
        if (fleetInfo == null) {
            return null;
        }
        return isCrossZone ? fleetInfo.getPublicKeyQUp() : fleetInfo.getPublicKey();
    }

    public void addPaymentMethods(List<PaymentMethod> paymentMethods) {
        // Replaces the whole list; addFleetInfo also writes here.
        putSetting(KEY_PAYMENT, paymentMethods);
    }

    /**
     * Null until the fleet's payment methods are stored.
     */
    public List<PaymentMethod> getListPaymentMethod() {
        String value = getSetting(KEY_PAYMENT);
        // The TypeToken keeps the element type, so Gson builds PaymentMethod objects rather than
        // maps.
        return value == null ? null : mGson.fromJson(value, new TypeToken<List<PaymentMethod>>() {}.getType());
    }

    /**
     * The fleet's payment method of this type, or null.
     */
    public PaymentMethod getPaymentMethods(String type) {
        // type must not be null, since equals is called on it; the first method whose type matches
        // wins.
        List<PaymentMethod> methods = getListPaymentMethod();
        if (methods != null) {
            for (PaymentMethod method : methods) {
                if (type.equals(method.getType())) {
                    return method;
                }
            }
        }
        return null;
    }

    public void addVehicleType(List<VehicleType> vehicleTypes) {
        // Stored whole; findVehicleType decodes it again on every lookup.
        putSetting(KEY_VEHICLE_TYPES, vehicleTypes);
    }

    private VehicleType findVehicleType(String type) {
        // Returns the first entry whose ty equals type; null when no list is stored, type is null
        // or nothing matches.
        String value = getSetting(KEY_VEHICLE_TYPES);
        if (value != null && type != null) {
            List<VehicleType> types = mGson.fromJson(value, new TypeToken<List<VehicleType>>() {}.getType());
            for (VehicleType vehicleType : types) {
                if (type.equals(vehicleType.getTy())) {
                    return vehicleType;
                }
            }
        }
        return null;
    }

    /**
     * True when the vehicle type shows the estimated fare.
     */
    public boolean isEa(String vehicleType) {
        VehicleType type = findVehicleType(vehicleType);
        // False when the type is not among the stored vehicle types.
        return type != null && type.isEa();
    }

    public boolean isHideDesRV(String vehicleType) {
        VehicleType type = findVehicleType(vehicleType);
        return type != null && type.isHideDesRV();
    }

    public boolean isHideDesOD(String vehicleType) {
        VehicleType type = findVehicleType(vehicleType);
        return type != null && type.isHideDesOD();
    }

    /**
     * True when the driver's vehicle type hides the price.
     */
    public boolean isHidePrice() {
        // Uses the type of the driver's own car from the stored operation; false when there is no
        // car or no matching type.
        VehicleType type = findVehicleType(getVehicleType());
        return type != null && type.isHp();
    }

    // ---- bookings

    /**
     * Adds the booking, or replaces the stored one with the same id.
     */
    public synchronized void addBook(Book book) {
        ContentValues values = new ContentValues();
        values.put("data", mGson.toJson(book));
        SQLiteDatabase db = getWritableDatabase();
        // Only data is set for the update, so the duration and durationTime of a stored booking
        // survive, where a replace-on-conflict insert would reset them to 0. When no row matched,
        // the id is added and a new row is inserted with the next rowid, which getBook orders by.
        if (db.update("book", values, "bookId = ?", new String[]{book.getBookId()}) == 0) {
            values.put("bookId", book.getBookId());
            db.insert("book", null, values);
        }
    }

    public void updateBook(Book book) {
        // Same upsert as addBook.
        addBook(book);
    }

    public synchronized void addListBooking(List<Book> books) {
        // A null list is ignored; each booking is upserted in list order under one lock, so a
        // booking listed twice ends as its later copy.
        if (books != null) {
            for (Book book : books) {
                addBook(book);
            }
        }
    }

    public Book getBooking(String bookId) {
        // Null when no booking has this id.
        try (Cursor c = getReadableDatabase().query("book", new String[]{"data"}, "bookId = ?",
                new String[]{bookId}, null, null, null)) {
            return c.moveToFirst() ? mGson.fromJson(c.getString(0), Book.class) : null;
        }
    }

    public boolean hasBook(String bookId) {
        // Decodes the whole booking just to test that it exists.
        return getBooking(bookId) != null;
    }

    /**
     * Every stored booking, oldest first.
     */
    public List<Book> getBook() {
        List<Book> books = new ArrayList<>();
        // rowid keeps first-insert order, since addBook updates an existing row in place instead
        // of inserting a new one.
        try (Cursor c = getReadableDatabase().query("book", new String[]{"data"}, null, null, null, null, "rowid")) {
            while (c.moveToNext()) {
                books.add(mGson.fromJson(c.getString(0), Book.class));
            }
        }
        return books;
    }

    /**
     * True when bookings are stored.
     */
    public boolean isNotEmpty() {
        // Decodes every booking to answer.
        return !getBook().isEmpty();
    }

    /**
     * The dropped-off booking (status 4, or 6 when the meter ended it) that waits for payment.
     */
    public Book getBookingForPayment() {
        // The first match in insertion order; null when no booking is dropped off or stopped.
        for (Book book : getBook()) {
            if (book.getStatus() == Book.DROPPED_OFF || book.getStatus() == Book.STOPPED) {
                return book;
            }
        }
        return null;
    }

    /**
     * One in-place edit of a booking, run by changeBook between its read and its write.
     */
    private interface BookChange {
        void apply(Book book);
    }

    private synchronized void changeBook(String bookId, BookChange change) {
        // The read, the edit and the write run under the store's lock, so two changes to the same
        // booking don't overwrite each other; for a missing booking the change never runs.
        Book book = getBooking(bookId);
        if (book != null) {
            change.apply(book);
            addBook(book);
        }
    }

    /**
     * This and the update methods below each edit fields through changeBook and do nothing for an
     * unknown id.
     */
    public void updateStatus(int status, String bookId) {
        changeBook(bookId, book -> book.setStatus(status));
    }

    public void updateStatus(String bookId, boolean isArrived) {
        changeBook(bookId, book -> book.setIsArrived(isArrived));
    }

    public void updateStatusAndStartTrip(String bookId, int status) {
        changeBook(bookId, book -> {
            book.setStatus(status);
            book.setIsStartTrip(true);
        });
    }

    public void updateStatusAndCancel(String bookId, int status, int canceled) {
        changeBook(bookId, book -> {
            book.setStatus(status);
            book.setCanceled(canceled);
        });
    }

    public void updateNote(String bookId, String note) {
        changeBook(bookId, book -> book.setNote(note));
    }

    public void updateDestination(String bookId, BookingLocation destination) {
        changeBook(bookId, book -> book.setDestination(destination));
    }

    /**
     * The meter's drop-off: the destination, with its driven distance, of the trip on board.
     */
    public synchronized void updateDestinationAndDistanceHardware(BookingLocation destination) {
        // Every engaged booking gets the destination, not just the first; bookings in other states
        // are untouched.
        for (Book book : getBook()) {
            if (book.getStatus() == Book.ENGAGED) {
                book.setDestination(destination);
                addBook(book);
            }
        }
    }

    public float getTip(String bookId) {
        Book book = getBooking(bookId);
        // 0 when the booking is missing; the tip is narrowed to float.
        return book == null ? 0 : (float) book.getTip();
    }

    /**
     * Deletes the booking with its messages and track; its receipt stays until deleteReceipt.
     */
    public synchronized void deleteBook(String bookId) {
        // Messages and track points of the id are removed even when no booking row exists.
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[]{bookId};
        db.delete("book", "bookId = ?", args);
        db.delete("message", "bookId = ?", args);
        db.delete("tracking", "bookId = ?", args);
    }

    public synchronized void clearBook() {
        // Empties bookings, messages and tracks but leaves the settings and receipts.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("book", null, null);
        db.delete("message", null, null);
        db.delete("tracking", null, null);
    }

    /**
     * The on-board time in ms, and the elapsedRealtime at which it was saved.
     */
    public void updateDuration(long duration, long time, String bookId) {
        // Writes only the two duration columns; nothing happens when the booking has no row yet,
        // so addBook must come first.
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        values.put("durationTime", time);
        getWritableDatabase().update("book", values, "bookId = ?", new String[]{bookId});
    }

    public long getDuration(String bookId) {
        // 0 when none was saved or the booking is missing.
        return getBookLong(bookId, "duration");
    }

    /**
     * The chronometer base that continues the saved duration, or 0 when none is saved.
     */
    public long getLastTimeDuration(String bookId) {
        // Example: duration 30000 saved at durationTime 100000 gives 70000, a base from which the
        // time at saving again reads 30000; a durationTime of 0, also returned for a missing
        // booking, means nothing was saved.
        long time = getBookLong(bookId, "durationTime");
        return time == 0 ? 0 : time - getDuration(bookId);
    }

    private long getBookLong(String bookId, String column) {
        try (Cursor c = getReadableDatabase().query("book", new String[]{column}, "bookId = ?",
                new String[]{bookId}, null, null, null)) {
            // 0 for a missing booking; column is read as a long, so it must be one of the two
            // INTEGER columns.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    // ---- messages

    /**
     * Stores a chat message of the booking, received or sent.
     */
    public void addMessageReceiver(Message message, String bookId) {
        ContentValues values = new ContentValues();
        // The message id gets its own column so updateMessageStatus can find the rows without
        // decoding data; a plain insert keeps duplicates.
        values.put("id", message.getId());
        values.put("bookId", bookId);
        values.put("data", mGson.toJson(message));
        getWritableDatabase().insert("message", null, values);
    }

    /**
     * 1 delivered, 0 failed.
     */
    public synchronized void updateMessageStatus(String id, int status) {
        SQLiteDatabase db = getWritableDatabase();
        // Every row with this id is changed, in case the message was stored more than once.
        try (Cursor c = db.query("message", new String[]{"_id", "data"}, "id = ?", new String[]{id}, null, null, null)) {
            while (c.moveToNext()) {
                // Editing the JSON tree rather than decoding Message sets status while keeping
                // every other stored field as written.
                JsonObject tree = JsonParser.parseString(c.getString(1)).getAsJsonObject();
                tree.addProperty("status", status);
                ContentValues values = new ContentValues();
                values.put("data", tree.toString());
                // Rows are addressed by _id so each stored copy gets its own rewritten data.
                db.update("message", values, "_id = ?", new String[]{c.getString(0)});
            }
        }
    }

    public List<Message> getMessages(String bookId) {
        List<Message> messages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("message", new String[]{"data"}, "bookId = ?",
                new String[]{bookId}, null, null, "_id")) {
            while (c.moveToNext()) {
                messages.add(mGson.fromJson(c.getString(0), Message.class));
            }
        }
        return messages;
    }

    // ---- tracking

    public void addTrackingLocation(double lat, double lon, String bookId) {
        // Points are only appended; their insertion order is the order of the track.
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("lat", lat);
        values.put("lon", lon);
        getWritableDatabase().insert("tracking", null, values);
    }

    /**
     * The place of the pickup starts the track of the trip on board.
     */
    public synchronized void updatePickUpLocation(double lat, double lon) {
        // Adds the point to every engaged booking; nothing is added when no booking is engaged.
        for (Book book : getBook()) {
            if (book.getStatus() == Book.ENGAGED) {
                addTrackingLocation(lat, lon, book.getBookId());
            }
        }
    }

    public synchronized void cleanTrackingAndMessage(String bookId) {
        // Unlike deleteBook, keeps the booking row and its duration.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tracking", "bookId = ?", new String[]{bookId});
        db.delete("message", "bookId = ?", new String[]{bookId});
    }

    /**
     * The tracked points of the booking and the distance along them in metres.
     */
    public TripTrackingLocation getListWayPoints1(String bookId) {
        double distance = 0;
        StringBuilder track = new StringBuilder();
        // Receives each distance from distanceBetween and is reused for every pair of points.
        float[] result = new float[1];
        try (Cursor c = getReadableDatabase().query("tracking", new String[]{"lat", "lon"}, "bookId = ?",
                new String[]{bookId}, null, null, "_id")) {
            double lastLat = 0, lastLon = 0;
            while (c.moveToNext()) {
                double lat = c.getDouble(0), lon = c.getDouble(1);
                // The first point has no predecessor, so only consecutive pairs count: points A, B
                // and C give AB plus BC metres.
                if (!c.isFirst()) {
                    Location.distanceBetween(lastLat, lastLon, lat, lon, result);
                    distance += result[0];
                }
                // One "lat,lon" line per point, each ending in a newline; no points give distance
                // 0 and empty text.
                track.append(lat).append(",").append(lon).append("\n");
                lastLat = lat;
                lastLon = lon;
            }
        }
        return new TripTrackingLocation(distance, track.toString());
    }

    // ---- receipts

    public void addReceipt(Receipt receipt) {
        // A second receipt with the same bookId replaces the first.
        ContentValues values = new ContentValues();
        values.put("bookId", receipt.getBookId());
        values.put("data", mGson.toJson(receipt));
        getWritableDatabase().insertWithOnConflict("receipt", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Receipt getReceipt(String bookId) {
        try (Cursor c = getReadableDatabase().query("receipt", new String[]{"data"}, "bookId = ?",
                new String[]{bookId}, null, null, null)) {
            // Null when no receipt is stored for the booking.
            return c.moveToFirst() ? mGson.fromJson(c.getString(0), Receipt.class) : null;
        }
    }

    public void deleteReceipt(String bookId) {
        getWritableDatabase().delete("receipt", "bookId = ?", new String[]{bookId});
    }

    public void clearReceipt() {
        // Empties the receipt table only; bookings and settings stay.
        getWritableDatabase().delete("receipt", null, null);
    }
}
