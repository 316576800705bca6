/*
 * Builds the JSON request bodies that the driver client sends to its service. Each public builder
 * creates a fresh JSONObject, puts its arguments under the key constants declared at the top, and
 * returns it. No state is shared between calls and no call order is needed, so each method can be
 * used on its own. A JSONException from any put is printed and swallowed, so the caller gets
 * whatever keys were added before the failure rather than an exception. Four builders also add the
 * device's default time zone ID, URL-encoded twice by the private encode helper.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.library.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The PARAM_ constants, TYPE and EMAIL are JSON keys, while APP_TYPE
 * and PLATFORM are values sent under those keys.
 */
public class ServiceUtils {
    public static final String APP_TYPE = "driver";
    public static final String PLATFORM = "android";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_SKIP = "skip";
    public static final String PARAM_OLD_PASSWORD = "oldPw";
    public static final String PARAM_NEW_PASSWORD = "newPw";
    public static final String PARAM_ID = "id";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_FLEET_ID = "fleetId";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_DEVICE_TOKEN = "deviceToken";
    public static final String PARAM_TIMEZONE = "timezone";
    public static final String PARAM_APP_TYPE = "appType";
    public static final String PARAM_PLATFORM = "platform";
    /**
     * The rv key carries a fixed revision string, set only in getJSONAuthorise.
     */
    public static final String PARAM_REVISION = "rv";
    public static final String PARAM_APP_NAME = "appName";
    public static final String PARAM_START = "start";
    public static final String PARAM_NUM = "num";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_IS_DRIVER = "isDriver";
    /**
     * TYPE and EMAIL have no PARAM_ prefix but are keys like the rest. TYPE holds the string png
     * in the signature request and an integer 1, 2 or 3 in the email requests.
     */
    public static final String TYPE = "type";
    public static final String EMAIL = "email";
    public static final String PARAM_BOOK_ID = "bookId";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_QUEUE_ID = "queueId";
    public static final String PARAM_FROM = "from";
    public static final String PARAM_SIZE = "size";
    public static final String PARAM_END = "end";
    public static final String PARAM_BODY = "body";
    public static final String PARAM_DATA_ENCODE = "dataObjEncode";
    public static final String PARAM_IME = "ime";
    public static final String PARAM_START_DATE = "startDate";
    public static final String PARAM_MANUAL = "manual";
    public static final String PARAM_VEHICLE_TYPE = "vehicleType";
    public static final String PARAM_CORPORATE_ID = "corporateId";
    public static final String PARAM_PAYMENT_TYPE = "paymentType";
    public static final String PARAM_LIKE = "like";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_PASSENGER_ID = "passengerId";
    public static final String PARAM_END_DATE = "endDate";
    public static final String PARAM_LIST_INBOX = "listInbox";
    /**
     * Differs from PARAM_TIMEZONE only in case. JSON keys are case-sensitive, so getJSONSendReport
     * sends timeZone while the other time-zone builders send timezone.
     */
    public static final String PARAM_TIMEZONE_REPORT = "timeZone";
    public static final String PARAM_CURRENCY_ISO = "currencyISO";
    public static final String PARAM_DISTANCE_BY_GOOGLE = "distanceGG";
    public static final String PARAM_RESERVATION = "reservation";

    /**
     * Both ints are written unchecked, so zero or negative values are sent as given.
     */
    public static JSONObject getJSONGetListTrip(int limit, int skip) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_LIMIT, limit);
            data.put(PARAM_SKIP, skip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The current password goes under oldPw and the new one under newPw as plain strings, with no
     * comparison between them.
     */
    public static JSONObject getJSONChangePass(String currentPass, String newPass) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_OLD_PASSWORD, currentPass);
            data.put(PARAM_NEW_PASSWORD, newPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONObject getJSONReadInbox(String inboxId, String userId) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_ID, inboxId);
            data.put(PARAM_USER_ID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Wraps the given id list in a JSONArray under listInbox; an empty list yields an empty array.
     */
    public static JSONObject getJSONDeleteInbox(ArrayList<String> ids) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_LIST_INBOX, new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The count goes under end, not num as in the receipt and report lists, so number travels as
     * the end value; appType is fixed to driver.
     */
    public static JSONObject getJSONGetListInbox(String fleetId, String userId, int start, int number) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_APP_TYPE, APP_TYPE);
            data.put(PARAM_FLEET_ID, fleetId);
            data.put(PARAM_USER_ID, userId);
            data.put(PARAM_START, start);
            data.put(PARAM_END, number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Builds the login body: the phone becomes a nested object with country and number, the
     * credentials and device token come from userInfo, and appType, platform, rv and appName are
     * fixed values, with the id from DeviceUtils sent as ime.
     */
    public static JSONObject getJSONAuthorise(UserInfo userInfo, Context context) {
        JSONObject data = new JSONObject();
        try {
            // The nested object is put under phone only after both its fields are set; if either
            // put fails, phone and every later key are missing from the result.
            JSONObject phoneFormat = new JSONObject();
            phoneFormat.put(PARAM_COUNTRY, userInfo.getPhoneFormat().getCountry());
            phoneFormat.put(PARAM_NUMBER, userInfo.getPhoneFormat().getNumber());
            data.put(PARAM_PHONE, phoneFormat);
            data.put(PARAM_PASSWORD, userInfo.getPassword());
            data.put(PARAM_FLEET_ID, userInfo.getFleetId());
            data.put(PARAM_DEVICE_TOKEN, userInfo.getDeviceToken());
            data.put(PARAM_APP_TYPE, APP_TYPE);
            data.put(PARAM_PLATFORM, PLATFORM);
            data.put(PARAM_REVISION, "4.6.1800");
            data.put(PARAM_APP_NAME, "micab_d");
            data.put(PARAM_IME, DeviceUtils.getDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * passengerId goes out as userId, statusId as status and number as num; isDriver is always
     * true.
     */
    public static JSONObject getJSONGetListReceipt(int start, String passengerId, String fleetId, int statusId, int number) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_START, start);
            data.put(PARAM_USER_ID, passengerId);
            data.put(PARAM_FLEET_ID, fleetId);
            data.put(PARAM_STATUS, statusId);
            data.put(PARAM_NUM, number);
            data.put(PARAM_IS_DRIVER, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONObject getJSONGetListSettlement(int start, int number, String currencyIso) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_START, start);
            data.put(PARAM_NUM, number);
            // The zone is read at call time, so a change of the device zone shows up in the next
            // body built.
            TimeZone tz = TimeZone.getDefault();
            String timezone = tz.getID();
            // Encoded twice: America/New_York becomes America%2FNew_York after the first pass, and
            // the second turns the percent sign into %25, giving America%252FNew_York. A zone ID
            // made only of letters, such as UTC, is unchanged by both passes.
            timezone = encode(timezone);
            timezone = encode(timezone);
            data.put(PARAM_TIMEZONE, timezone);
            data.put(PARAM_CURRENCY_ISO, currencyIso);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same time-zone and currency handling as the settlement list, with start and end dates in
     * place of start and num.
     */
    public static JSONObject getJSONGetReport(String startDate, String endDate, String currencyISO) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_START_DATE, startDate);
            data.put(PARAM_END_DATE, endDate);
            TimeZone tz = TimeZone.getDefault();
            String timezone = tz.getID();
            timezone = encode(timezone);
            timezone = encode(timezone);
            data.put(PARAM_TIMEZONE, timezone);
            data.put(PARAM_CURRENCY_ISO, currencyISO);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * data_encode is stored as given under data, with type png; this method does not encode it.
     */
    public static JSONObject getJSONAddSignature(String data_encode, String bookId) {
        JSONObject data = new JSONObject();
        try {
            data.put(TYPE, "png");
            data.put(PARAM_DATA, data_encode);
            data.put(PARAM_BOOK_ID, bookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * lat and lon go in as JSON doubles. org.json rejects NaN and infinite values with a
     * JSONException, which the catch swallows, leaving that key and any later one out.
     */
    public static JSONObject getJSONGetListQueue(String fleetId, double lat, double lon) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_FLEET_ID, fleetId);
            data.put(PARAM_LAT, lat);
            data.put(PARAM_LON, lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same coordinate handling as getJSONGetListQueue, keyed by queueId instead of fleetId.
     */
    public static JSONObject getJSONGetJoinQueue(String queueId, double lat, double lon) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_QUEUE_ID, queueId);
            data.put(PARAM_LAT, lat);
            data.put(PARAM_LON, lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Only the queue id is sent, with no coordinates.
     */
    public static JSONObject getJSONGetLeaveQueue(String queueId) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_QUEUE_ID, queueId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * from and size are sent unchanged as JSON numbers.
     */
    public static JSONObject getJSONGetReportDriverDeposit(int from, int size) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_FROM, from);
            data.put(PARAM_SIZE, size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Combines fleet, user, date range and paymentType filters with start and num and the
     * double-encoded time zone; every int is sent as given.
     */
    public static JSONObject getJSONGetListReport(String fleetId, String userId, String startDate, String endDate,
                                                  int paymentType, int start, int number, String currencyIso) {
        JSONObject data = new JSONObject();

        try {
            data.put(PARAM_FLEET_ID, fleetId);
            data.put(PARAM_USER_ID, userId);
            data.put(PARAM_START_DATE, startDate);
            data.put(PARAM_END_DATE, endDate);
            data.put(PARAM_START, start);
            data.put(PARAM_NUM, number);
            data.put(PARAM_PAYMENT_TYPE, paymentType);
            TimeZone tz = TimeZone.getDefault();
            String timezone = tz.getID();
            timezone = encode(timezone);
            timezone = encode(timezone);
            data.put(PARAM_TIMEZONE, timezone);
            data.put(PARAM_CURRENCY_ISO, currencyIso);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Wraps URLEncoder with UTF-8, which turns spaces into + and reserved characters into percent
     * escapes. Every Java platform must support UTF-8, so the null return in the catch is not
     * expected to run.
     */
    private static String encode(String timezone) {
        try {
            return URLEncoder.encode(timezone, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * appType is mDispatcher only on an exact match and passenger otherwise, a null bundleId
     * included. passengerId goes as userId and uid as id.
     */
    public static JSONObject getJSONSendMessage(String passengerId, String fleetId, String bookId, String phone, String content, String uid, String bundleId) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_BOOK_ID, bookId);
            data.put(PARAM_USER_ID, passengerId);
            data.put(PARAM_FLEET_ID, fleetId);
            // phone is a plain string here, unlike the nested country and number object in
            // getJSONAuthorise.
            data.put(PARAM_PHONE, phone);
            data.put(PARAM_BODY, content);
            data.put(PARAM_APP_TYPE, "mDispatcher".equals(bundleId) ? "mDispatcher" : "passenger");
            data.put(PARAM_ID, uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Email request with type 2; isManual goes out as the boolean manual.
     */
    public static JSONObject getJSONSendReceipt(String email, String bookId, boolean isManual) {
        JSONObject data = new JSONObject();
        try {
            data.put(TYPE, 2);
            data.put(EMAIL, email);
            data.put(PARAM_MANUAL, isManual);
            data.put(PARAM_BOOK_ID, bookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The encoded passenger data passes through unchanged under dataObjEncode.
     */
    public static JSONObject getJSONUpdatePassengerInfo(String data_encode) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_DATA_ENCODE, data_encode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Email request with type 1, carrying only the address.
     */
    public static JSONObject getJSONSendAgree(String email) {
        JSONObject data = new JSONObject();
        try {
            data.put(TYPE, 1);
            data.put(EMAIL, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Email request with type 3. Unlike the other time-zone builders, the zone goes under
     * timeZone, still encoded twice.
     */
    public static JSONObject getJSONSendReport(String email, String startDate, String endDate, int paymentType, String currencyIso) {
        JSONObject data = new JSONObject();
        try {
            data.put(TYPE, 3);
            data.put(EMAIL, email);
            data.put(PARAM_START_DATE, startDate);
            data.put(PARAM_END_DATE, endDate);
            data.put(PARAM_PAYMENT_TYPE, paymentType);
            TimeZone tz = TimeZone.getDefault();
            String timezone = tz.getID();
            timezone = encode(timezone);
            timezone = encode(timezone);
            data.put(PARAM_TIMEZONE_REPORT, timezone);
            data.put(PARAM_CURRENCY_ISO, currencyIso);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same fleetId and vehicleType pair as getJSONGetFleetInfo, without the optional corporateId.
     */
    public static JSONObject getJSONGetIconOnMap(String fleetId, String vehicleType) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_FLEET_ID, fleetId);
            data.put(PARAM_VEHICLE_TYPE, vehicleType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONObject getJSONGetFleetInfo(String fleetId, String vehicleType, String corporateId) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_FLEET_ID, fleetId);
            data.put(PARAM_VEHICLE_TYPE, vehicleType);
            // TextUtils.isEmpty is true for both null and "", so either one leaves corporateId
            // out. fleetId and vehicleType are put as given.
            if(!TextUtils.isEmpty(corporateId)) {
                data.put(PARAM_CORPORATE_ID, corporateId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The body holds only the device token, under the same deviceToken key that getJSONAuthorise
     * uses.
     */
    public static JSONObject getTokenMap(String token) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_DEVICE_TOKEN, token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * isLike goes out as the boolean like, review as comment and UID as passengerId.
     */
    public static JSONObject getJSONLike(String bookID, boolean isLike, String review, String UID) {
        JSONObject data = new JSONObject();
        try {
            data.put(PARAM_BOOK_ID, bookID);
            data.put(PARAM_LIKE, isLike);
            data.put(PARAM_COMMENT, review);
            data.put(PARAM_PASSENGER_ID, UID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
