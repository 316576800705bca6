/*
 * Holds a driver's operation state read from a JSON settings payload and turns it into an
 * Operation through a custom Gson deserializer. get() registers OperationTypeAdapter, so parsing
 * goes through deserialize rather than Gson's field-by-field reflection on this class. The adapter
 * reads a required status string and copies each other known key only when it is present, leaving
 * absent fields at their defaults. The status is kept as an int code, BOOK_IN or BOOK_OFF, via
 * setStatus(String).
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mivitra.taxidriver.client.core.model.book.Book;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Operation data from sync setting
 */
public class Operation implements Serializable{

    /**
     * Codes stored in status; any status text other than "bookOff" maps to BOOK_IN.
     */
    public final static int BOOK_IN = 1;
    public final static int BOOK_OFF = 2;

    private int status;
    private long time;
    private List<Book> currentBook;
    private Vehicle vehicle;
    private Shift shift;
    private String queueId;
    private int liked;
    private int disLiked;
    private String position;
    private String timezone;
    /**
     * Not read by OperationTypeAdapter, so a parsed Operation keeps false here until setIsIgnoeJob
     * is called.
     */
    private boolean isIgnoeJob;

    public Operation() {
    }

    public Operation(int status) {
        this.status = status;
    }

    /**
     * Parses with the custom adapter, so only the keys handled in deserialize reach the result.
     */
    public static Operation get(String data){
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Operation.class, new OperationTypeAdapter())
                .create();
        return gson.fromJson(data, Operation.class);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getDisLiked() {
        return disLiked;
    }

    public void setDisLiked(int disLiked) {
        this.disLiked = disLiked;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Unknown text falls back to BOOK_IN, e.g. "bookoff" in lower case gives 1 because the switch
     * compares exactly; a null string throws NullPointerException from the switch.
     */
    public void setStatus(String status) {
        switch (status) {
            case "bookIn":
                this.status = BOOK_IN;
                break;
            case "bookOff":
                this.status = BOOK_OFF;
                break;
            default:
                this.status = BOOK_IN;
                break;
        }
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Shift getShift() {
        return shift;
    }

    public void setShift(Shift shift) {
        this.shift = shift;
    }

    public List<Book> getCurrentBook() {
        return currentBook;
    }

    public boolean isIgnoeJob() {
        return isIgnoeJob;
    }

    public void setIsIgnoeJob(boolean isIgnoeJob) {
        this.isIgnoeJob = isIgnoeJob;
    }

    public static class OperationTypeAdapter implements JsonDeserializer<Operation>{

        @Override
        public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Operation operation = new Operation();
            JsonObject operationObject = json.getAsJsonObject() ;
            // Status is the one required key: if it is missing, get returns null and getAsString
            // throws, failing the whole parse.
            operation.setStatus(operationObject.get("status").getAsString());
            // Each optional key is copied only when present, so missing numbers stay 0 and missing
            // strings stay null.
            if (operationObject.has("disLiked"))
                operation.disLiked = operationObject.get("disLiked").getAsInt();
            if (operationObject.has("liked"))
                operation.liked = operationObject.get("liked").getAsInt();
            if (operationObject.has("position"))
                operation.position = operationObject.get("position").getAsString();
            if (operationObject.has("time"))
                operation.time = operationObject.get("time").getAsLong();
            if (operationObject.has("timezone"))
                operation.timezone = operationObject.get("timezone").getAsString();
            if (operationObject.has("queueId"))
                operation.queueId = operationObject.get("queueId").getAsString();
            if (operationObject.has("shift")) {
                // Nested objects use a plain Gson, so their fields map by name without this
                // adapter.
                operation.shift = new Gson().fromJson(operationObject.getAsJsonObject("shift"), Shift.class);
            }
            if (operationObject.has("vehicle")) {
                operation.vehicle = new Gson().fromJson(operationObject.getAsJsonObject("vehicle"), Vehicle.class);
            }
            // currentBook may arrive as an array or as a single object; a single object is wrapped
            // in a one-element list, and any other form, such as JSON null, leaves the field null.
            if (operationObject.has("currentBook")) {
                JsonElement jsonElement = operationObject.get("currentBook");
                if (jsonElement instanceof JsonArray) {
                    operation.currentBook = Book.getList(jsonElement);
                } else if (jsonElement instanceof JsonObject) {
                    List<Book> books = new ArrayList<>();
                    books.add(Book.get(jsonElement));
                    operation.currentBook = books;
                }
            }
            return operation;
        }
    }

}
