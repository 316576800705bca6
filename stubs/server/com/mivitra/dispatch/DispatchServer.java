/*
 * Stand-in for the dispatch server that the driver app talks to: socket.io (for socket.io-client 1.0.0) at
 * /socket.io/ and the app's REST calls on the same port. It keeps its state in memory, seeded from dispatch.json
 * beside it (fleets with their settings, fare rates and payment methods, drivers, vehicle types and cars), and
 * answers every action the app emits with data computed from the request and that state. Pushes the real server
 * sends on its own (job offers, cancels, chat, config changes...) are sent when a run asks on the admin paths.
 * Tests start it in-process (new DispatchServer(0)); main(port) runs it as a program.
 */
package com.mivitra.dispatch;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DispatchServer implements AutoCloseable {

    /** One thing the server received: a socket event (its action name) or a REST call ("POST /path"). */
    public static class Received {
        public final String event;
        public final Object data;
        private boolean mTaken;

        Received(String event, Object data) {
            this.event = event;
            this.data = data;
        }

        @Override
        public String toString() {
            return event + " " + data;
        }
    }

    private interface Action {
        Object answer(SocketIOClient client, Map<String, Object> driver, Object data) throws Exception;
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> CURRENT = Arrays.asList("confirmed", "booked", "arrived", "engaged", "droppedOff");
    private static final List<String> ACKED_PUSHES = Arrays.asList("assignedJob", "cancel", "complete", "incident",
            "editBooking", "newInbox", "continue", "accepted", "wrongPax", "flightNotification");

    public final int port;
    private final SocketIOServer mIo;
    private final Random mRandom = new Random();
    private final List<Received> mInbox = new ArrayList<>();

    private final String mCurrentRev;
    private final Map<String, Map<String, Object>> mFleets = new LinkedHashMap<>();
    private final List<Map<String, Object>> mDrivers;
    private final List<Map<String, Object>> mCars;
    private List<Object> mVehicleTypes;
    private final Map<String, Map<String, Object>> mBooks = new LinkedHashMap<>();
    private final List<Map<String, Object>> mTickets = new ArrayList<>();
    private final Map<UUID, Map<String, Object>> mSignedIn = new LinkedHashMap<>();
    /** verification codes and 3-D Secure keys waiting for a payment's next step, by booking id (or "topup:"+userId) */
    private final Map<String, String> mVerify = new HashMap<>();
    private int mNextBookId = 1001;
    private int mNextPushId = 1;

    public DispatchServer(int port) throws Exception {
        this.port = port == 0 ? freePort() : port;
        Map<String, Object> data;
        try (InputStream in = DispatchServer.class.getResourceAsStream("dispatch.json")) {
            data = map(JSON.readValue(in, Map.class));
        }
        mCurrentRev = s(data, "currentRev");
        for (Object fleet : list(data.get("fleets"))) {
            mFleets.put(s(map(fleet), "fleetId"), map(fleet));
        }
        mDrivers = maps(data.get("drivers"));
        mCars = maps(data.get("cars"));
        mVehicleTypes = list(data.get("vehicleTypes"));
        for (Map<String, Object> driver : mDrivers) {
            driver.put("status", "bookOff");
            driver.put("rev", 1);
        }

        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(this.port);
        cfg.setAllowCustomRequests(true);
        // the app's server answers each request with an event of the request's name, never by ack
        cfg.setAckMode(AckMode.MANUAL);
        cfg.getSocketConfig().setReuseAddress(true);
        cfg.setBossThreads(1);
        cfg.setWorkerThreads(2);
        mIo = new SocketIOServer(cfg);
        stopDefaultScheduler(mIo);
        mIo.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "rest", new RestHandler());
            }
        });
        mIo.addDisconnectListener(client -> {
            synchronized (this) {
                mSignedIn.remove(client.getSessionId());
            }
        });
        mIo.addEventListener("buzz", Object.class, (client, payload, ack) -> {
            record("buzz", payload);
            if (ack.isAckRequested()) {
                ack.sendAckData(m("returnCode", 1));
            }
        });
        on("register", (c, d, in) -> register(c, map(in)));
        on("getDriverInfo", (c, d, in) -> driverInfo(d));
        on("agreement", (c, d, in) -> {
            d.put("agreement", true);
            bump(d);
            return m("returnCode", 1);
        });
        on("bookIn", (c, d, in) -> {
            d.put("status", d.get("car") != null ? "bookIn" : "bookOff");
            return "bookIn".equals(d.get("status")) ? 1 : 2;
        });
        on("bookOff", (c, d, in) -> {
            d.put("status", "bookOff");
            return 2;
        });
        on("logout", (c, d, in) -> {
            d.put("status", "bookOff");
            mSignedIn.remove(c.getSessionId());
            return m("returnCode", 1);
        });
        on("getMyTrips", (c, d, in) -> myTrips(d, map(in)));
        on("f1", (c, d, in) -> {
            List<Object> fix = list(in);
            if (fix.size() >= 2) {
                d.put("location", fix.subList(0, 2));
            }
            for (Object bookId : fix.subList(Math.min(2, fix.size()), fix.size())) {
                Map<String, Object> rec = mBooks.get(String.valueOf(bookId));
                if (rec != null && d.get("userId").equals(rec.get("driver"))) {
                    list(rec.computeIfAbsent("track", k -> new ArrayList<>())).add(fix.subList(0, 2));
                }
            }
            return m("returnCode", 1);
        });
        on("hwMeterStatus", (c, d, in) -> {
            d.put("hardwareMeter", b(map(in).get("status")));
            return m("code", 1, "status", b(map(in).get("status")));
        });
        on("disableMeter", (c, d, in) -> {
            d.put("hardwareMeter", false);
            return m("returnCode", 1);
        });
        on("ack", (c, d, in) -> null);
        on("rqJob", (c, d, in) -> null);
        on("busy", (c, d, in) -> {
            Map<String, Object> rec = mBooks.get(bookId(in));
            if (rec != null && d.get("userId").equals(rec.get("offeredTo"))) {
                rec.remove("offeredTo");
            }
            return null;
        });
        on("accept", this::accept);
        on("deny", (c, d, in) -> {
            Map<String, Object> rec = mBooks.get(bookId(in));
            if (rec == null || !d.get("userId").equals(rec.get("offeredTo"))) {
                return m("returnCode", 2, "bookId", bookId(in));
            }
            rec.remove("offeredTo");
            return m("returnCode", 1, "bookId", bookId(in));
        });
        on("arrive", (c, d, in) -> step(d, in, "booked", "arrived"));
        on("pickup", (c, d, in) -> {
            Map<String, Object> reply = step(d, in, "booked|arrived", "engaged");
            if (i(reply.get("returnCode")) == 1) {
                mBooks.get(bookId(in)).put("pickedUpAt", System.currentTimeMillis());
            }
            return reply;
        });
        on("noShow", (c, d, in) -> {
            Map<String, Object> reply = step(d, in, "booked|arrived", "noShow");
            reply.put("onShift", "bookIn".equals(d.get("status")));
            return reply;
        });
        on("startTrip", (c, d, in) -> startTrip(d, in));
        on("cancel", (c, d, in) -> {
            c.sendEvent("cancelResult", cancel(d, in));
            return null;
        });
        on("getMaskedPhoneNumber", (c, d, in) -> {
            String masked = s(fleet(d), "maskedPhoneNumber");
            return masked == null ? new ArrayList<>() : Collections.singletonList(masked);
        });
        on("getFlightInfo", (c, d, in) -> flightInfo(map(in)));
        on("getFleetInfo", (c, d, in) -> m("returnCode", 200, "editDestination", b(setting(d, "editDestination")),
                "pobTimer", b(setting(d, "pobTimer"))));
        on("updateBDestination", (c, d, in) -> {
            for (Map<String, Object> rec : mBooks.values()) {
                if (d.get("userId").equals(rec.get("driver")) && status(rec).matches("booked|arrived|engaged")) {
                    request(rec).put("destination", in);
                    return m("returnCode", 200, "bookId", bookId(rec));
                }
            }
            return m("returnCode", 404);
        });
        on("drop", (c, d, in) -> dropOff(d, map(in)));
        on("getFleetFareForHW", (c, d, in) -> meterFare(d, map(in)));
        on("ticketDetail", (c, d, in) -> {
            Map<String, Object> receipt = receiptOf(d, bookId(in));
            return receipt == null ? m("returnCode", 404) : m("returnCode", 200, "response", receipt);
        });
        for (String event : new String[]{"complete", "payForHardWare"}) {
            on(event, (c, d, in) -> {
                c.sendEvent("completeResult", pay(d, map(in), false));
                return null;
            });
        }
        on("topupDriverBalance", (c, d, in) -> pay(d, map(in), true));
        on("isShowZipCode", (c, d, in) -> b(setting(d, "showZipCode")));
        on("listTicketsByUserAndStatus", (c, d, in) -> m("returnCode", 200,
                "response", page(tickets(d, null, null, null, -1), map(in))));
        on("sendMailApp", (c, d, in) -> sendMail(d, map(in)));
        on("reportSettlement", (c, d, in) -> report(d, map(in)));
        on("listTicketsReport", (c, d, in) -> {
            Map<String, Object> q = map(in);
            return m("returnCode", 200, "response", m("ticket", page(tickets(d, s(q, "startDate"), s(q, "endDate"),
                    q, q.containsKey("paymentType") ? i(q.get("paymentType")) : -1), q)));
        });
        on("settlementHistory", (c, d, in) -> settlement(d, map(in)));
        on("getCars", (c, d, in) -> {
            List<Object> cars = new ArrayList<>();
            for (Map<String, Object> car : mCars) {
                if (car.get("fleetId").equals(d.get("fleetId")) && !carInUse(car, d)) {
                    cars.add(vehicle(car));
                }
            }
            return m("returnCode", 200, "response", cars);
        });
        on("setVehicle", (c, d, in) -> {
            Map<String, Object> q = map(in);
            for (Map<String, Object> car : mCars) {
                if (car.get("vehicleId").equals(q.containsKey("vehicleId") ? q.get("vehicleId") : in)
                        && car.get("fleetId").equals(d.get("fleetId"))) {
                    if (carInUse(car, d)) {
                        return m("returnCode", 409, "msg", car.get("plateNumber") + " is in use");
                    }
                    d.put("car", car.get("vehicleId"));
                    bump(d);
                    return m("returnCode", 200, "response", vehicle(car));
                }
            }
            return m("returnCode", 404);
        });
        on("chat", (c, d, in) -> {
            Map<String, Object> message = map(in);
            Map<String, Object> rec = mBooks.get(s(message, "bookId"));
            if (rec != null) {
                maps(rec.computeIfAbsent("messages", k -> new ArrayList<>())).add(message);
                c.sendEvent("ack", m("id", message.get("id")));
            }
            return null;
        });
        on("getTokenMapProvider", (c, d, in) -> m("code", 1, "tokenMapProvider", token("map")));
        mIo.start();
    }

    // ---- for tests ------------------------------------------------------------------------------------------------

    /** Everything received so far, oldest first. */
    public synchronized List<Received> inbox() {
        return new ArrayList<>(mInbox);
    }

    /** Waits for the first event of that name not handed out before (socket action or "POST /path"); null on time-out. */
    public synchronized Object await(String event, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Received received : mInbox) {
                if (!received.mTaken && received.event.equals(event)) {
                    received.mTaken = true;
                    return received.data;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Changes a fleet's data (as in dispatch.json: settings, rates, paymentClearanceHouses, cardVerification...). */
    public synchronized Map<String, Object> configure(String fleetId, Map<String, Object> changes) {
        Map<String, Object> fleet = mFleets.get(fleetId);
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            if (change.getValue() instanceof Map && fleet.get(change.getKey()) instanceof Map) {
                map(fleet.get(change.getKey())).putAll(map(change.getValue()));
            } else {
                fleet.put(change.getKey(), change.getValue());
            }
        }
        return fleet;
    }

    /** Adds a completed trip of the driver, as a paid booking leaves it (fields as a ticket holds them). */
    public synchronized Map<String, Object> addTicket(String userId, Map<String, Object> fields) {
        Map<String, Object> ticket = new LinkedHashMap<>(fields);
        ticket.put("driverId", userId);
        ticket.putIfAbsent("completedAt", System.currentTimeMillis());
        ticket.put("completedTime", utc((long) ticket.get("completedAt")));
        mTickets.add(ticket);
        return ticket;
    }

    /** Dispatches a booking (rqJob, rqJobPre or assignedJob) built from the given fields; returns its Book JSON. */
    public synchronized Map<String, Object> dispatch(String event, Map<String, Object> fields) {
        Map<String, Object> driver = target(fields);
        Map<String, Object> book = book(driver, fields, event);
        Map<String, Object> rec = m("book", book);
        if (fields.containsKey("prepaidBalance")) {
            rec.put("prepaidBalance", d(fields.get("prepaidBalance")));
        }
        if (fields.containsKey("token")) {
            rec.put("token", fields.get("token"));
        }
        mBooks.put(s(book, "bookId"), rec);
        if (driver == null) {
            return book;
        }
        if ("assignedJob".equals(event)) {
            rec.put("driver", driver.get("userId"));
            send(driver, event, m("id", "push-" + mNextPushId++, "info", book));
        } else {
            rec.put("offeredTo", driver.get("userId"));
            send(driver, event, book);
        }
        return book;
    }

    /** Sends a push (the run's payload) to the signed-in driver, after applying it to the state it changes. */
    public synchronized int push(String event, Object payload) {
        Map<String, Object> data = new LinkedHashMap<>(map(payload));
        Map<String, Object> driver = target(data);
        if (ACKED_PUSHES.contains(event) && !data.containsKey("id")) {
            data.put("id", "push-" + mNextPushId++);
        }
        Map<String, Object> info = map(data.containsKey("info") ? data.get("info") : data);
        Map<String, Object> rec = mBooks.get(s(info, "bookId"));
        Object out = payload instanceof Map ? data : payload;
        switch (event) {
            case "cancel":
                if (rec != null) {
                    status(rec, "canceled");
                    rec.remove("driver");
                }
                break;
            case "updateDestinationPsg":
            case "updateDestinationMD":
                if (rec != null) {
                    request(rec).put("destination", data.get("destination"));
                }
                break;
            case "editBooking":
                if (rec != null) {
                    request(rec).putAll(map(map(info.get("dt")).get("request")));
                }
                break;
            case "editNoteBooking":
                if (rec != null) {
                    request(rec).put("note", data.get("note"));
                }
                break;
            case "changeConfigDrv":
                // the app takes the change only with every setting in it: send the fleet's settings, changed
                if (driver != null) {
                    Map<String, Object> settings = map(fleet(driver).computeIfAbsent("settings", k -> new LinkedHashMap<>()));
                    settings.putAll(data);
                    out = settings;
                }
                break;
            case "rating":
                if (driver != null) {
                    String key = b(data.get("like")) ? "liked" : "disLiked";
                    driver.put(key, i(driver.get(key)) + 1);
                }
                break;
            case "changeSettingVT":
                mVehicleTypes = list(payload);
                break;
            case "changeSettingPayment":
                if (driver != null) {
                    fleet(driver).put("paymentClearanceHouses", data.get("paymentClearanceHouses"));
                }
                break;
            case "unavailable":
            case "endShift":
                if (driver != null) {
                    driver.put("status", "bookOff");
                }
                break;
        }
        int sent = send(driver, event, out);
        if (driver != null && ("duplicatedAccount".equals(event) || "doAnything".equals(event))) {
            mSignedIn.values().removeIf(signedIn -> signedIn == driver);
            driver.put("status", "bookOff");
        }
        return sent;
    }

    // ---- socket actions -------------------------------------------------------------------------------------------

    private void on(String action, Action answer) {
        mIo.addEventListener(action, Object.class, (client, data, ack) -> {
            record(action, data);
            Object reply;
            synchronized (this) {
                Map<String, Object> driver = mSignedIn.get(client.getSessionId());
                if (driver == null && !"register".equals(action) && !"sendMailApp".equals(action)) {
                    reply = "ack".equals(action) || "rqJob".equals(action) || "busy".equals(action) ? null
                            : m("returnCode", 401, "msg", "Not signed in");
                } else {
                    reply = answer.answer(client, driver, data);
                }
            }
            if (reply != null) {
                client.sendEvent(action, reply);
            }
        });
    }

    private Object register(SocketIOClient client, Map<String, Object> in) {
        Map<String, Object> fleet = mFleets.get(s(in, "fleetId"));
        if (fleet == null || !b(fleet.get("isActive"))) {
            return m("returnCode", 10, "msg", "Fleet " + s(in, "fleetId") + " is not active");
        }
        Map<String, Object> driver = driver(s(in, "fleetId"), map(in.get("phone")));
        if (driver == null) {
            return m("returnCode", 3, "msg", "No driver with this phone number in " + fleet.get("name"));
        }
        if (b(fleet.get("password")) && !Objects.equals(driver.get("password"), in.get("password"))) {
            return m("returnCode", 4, "msg", "Wrong password");
        }
        driver.put("deviceToken", in.get("deviceToken"));
        mSignedIn.put(client.getSessionId(), driver);
        Map<String, Object> revision = m("fleetId", fleet.get("fleetId"), "fleetInfo", i(fleet.getOrDefault("rev", 1)),
                "fareFlat", 1, "fareLocation", 1, "fareNormal", 1, "fleetFare", 1, "vehicleType", mVehicleTypes.hashCode());
        return m("returnCode", 1, "info", userInfo(driver),
                "rvsSetting", m("userInfo", driver.get("rev"), "operation", driver.get("rev"), "inbox", 0,
                        "version", mCurrentRev, "fleetInfo", Collections.singletonList(revision), "maskedPhoneNumber", 0),
                "currentRev", mCurrentRev, "imagesUrl", "http://127.0.0.1:" + port + "/images/",
                "tokenMapProvider", token("map"), "loginPw", m("driver", b(fleet.get("password"))),
                "operation", operation(driver));
    }

    private Map<String, Object> driverInfo(Map<String, Object> driver) {
        Map<String, Object> fleet = fleet(driver);
        Map<String, Object> settings = map(fleet.get("settings"));
        Map<String, Object> info = new LinkedHashMap<>(settings);
        for (String key : new String[]{"fleetId", "name", "phone", "unitDistance", "currencies", "paymentClearanceHouses"}) {
            info.put(key, fleet.get(key));
        }
        info.put("driverDeposit", b(settings.get("driverDeposit")));
        info.put("fleetDeduction", m("transactionFee", m("enable", b(settings.get("transactionFee")))));
        info.put("generalSetting", m("switchMapProvider", b(settings.get("switchMapProvider")),
                "showPromo", b(settings.get("showPromo"))));
        if (fleet.containsKey("stripe")) {
            info.put("stripe", fleet.get("stripe"));
        }
        String masked = s(fleet, "maskedPhoneNumber");
        return m("returnCode", 1, "operation", operation(driver), "fleetInfo", info, "userInfo", userInfo(driver),
                "listVTConfig", mVehicleTypes, "driverDeposit", m("enable", b(settings.get("driverDeposit"))),
                "maskedPhoneNumber", masked == null ? new ArrayList<>() : Collections.singletonList(masked));
    }

    private Map<String, Object> userInfo(Map<String, Object> driver) {
        Map<String, Object> phone = map(driver.get("phone"));
        return m("userId", driver.get("userId"), "fleetId", driver.get("fleetId"),
                "firstName", driver.get("firstName"), "lastName", driver.get("lastName"), "email", driver.get("email"),
                "phoneFormat", m("country", phone.get("country"), "number", phone.get("number")),
                "agreement", b(driver.get("agreement")));
    }

    private Map<String, Object> operation(Map<String, Object> driver) {
        Map<String, Object> operation = m("status", driver.get("status"), "liked", i(driver.get("liked")),
                "disLiked", i(driver.get("disLiked")), "time", System.currentTimeMillis(),
                "timezone", TimeZone.getDefault().getID());
        for (Map<String, Object> car : mCars) {
            if (car.get("vehicleId").equals(driver.get("car"))) {
                operation.put("vehicle", vehicle(car));
            }
        }
        List<Object> current = myBooks(driver);
        if (!current.isEmpty()) {
            operation.put("currentBook", current);
        }
        return operation;
    }

    private Map<String, Object> vehicle(Map<String, Object> car) {
        Map<String, Object> vehicle = new LinkedHashMap<>(car);
        vehicle.remove("fleetId");
        return vehicle;
    }

    private boolean carInUse(Map<String, Object> car, Map<String, Object> driver) {
        for (Map<String, Object> other : mDrivers) {
            if (other != driver && car.get("vehicleId").equals(other.get("car"))) {
                return true;
            }
        }
        return false;
    }

    private List<Object> myBooks(Map<String, Object> driver) {
        List<Object> books = new ArrayList<>();
        for (Map<String, Object> rec : mBooks.values()) {
            if (driver.get("userId").equals(rec.get("driver")) && CURRENT.contains(status(rec))) {
                books.add(rec.get("book"));
            }
        }
        return books;
    }

    private Object myTrips(Map<String, Object> driver, Map<String, Object> in) {
        List<Object> books = myBooks(driver);
        int skip = Math.min(i(in.get("skip")), books.size());
        int limit = in.containsKey("limit") ? i(in.get("limit")) : books.size();
        return new ArrayList<>(books.subList(skip, Math.min(books.size(), skip + limit)));
    }

    private Object accept(SocketIOClient client, Map<String, Object> driver, Object in) {
        Map<String, Object> rec = mBooks.get(bookId(in));
        if (rec == null || !driver.get("userId").equals(rec.get("offeredTo")) || !"offered".equals(status(rec))) {
            return m("returnCode", 2, "bookId", bookId(in));
        }
        boolean reservation = b(map(rec.get("book")).get("reservation"));
        rec.remove("offeredTo");
        rec.put("driver", driver.get("userId"));
        status(rec, reservation ? "confirmed" : "booked");
        return m("returnCode", 1, "bookId", bookId(in), "start", !reservation);
    }

    /** Moves one of the driver's bookings from a status matching "from" to "to": {returnCode 1|2, bookId}. */
    private Map<String, Object> step(Map<String, Object> driver, Object in, String from, String to) {
        Map<String, Object> rec = mBooks.get(bookId(in));
        if (rec == null || !driver.get("userId").equals(rec.get("driver")) || !status(rec).matches(from)) {
            return m("returnCode", 2, "bookId", bookId(in));
        }
        status(rec, to);
        List<Object> geo = list(map(in).get("geo"));
        if (!geo.isEmpty()) {
            rec.put(to + "Geo", geo);
        }
        return m("returnCode", 1, "bookId", bookId(in));
    }

    private Object startTrip(Map<String, Object> driver, Object in) {
        Map<String, Object> rec = mBooks.get(bookId(in));
        if (rec == null || !driver.get("userId").equals(rec.get("driver")) || !"confirmed".equals(status(rec))) {
            return m("code", 0, "bookId", bookId(in));
        }
        if (!"bookIn".equals(driver.get("status"))) {
            return m("code", 3, "bookId", bookId(in));
        }
        for (Map<String, Object> other : mBooks.values()) {
            if (other != rec && driver.get("userId").equals(other.get("driver"))
                    && status(other).matches("booked|arrived|engaged")) {
                return m("code", 2, "bookId", bookId(in));
            }
        }
        status(rec, "booked");
        return m("code", 1, "bookId", bookId(in));
    }

    /** A reservation not started is released at once (2); a started one waits for the dispatcher (1); too late (3). */
    private Map<String, Object> cancel(Map<String, Object> driver, Object in) {
        Map<String, Object> rec = mBooks.get(bookId(in));
        int code = 0;
        if (rec != null && driver.get("userId").equals(rec.get("driver"))) {
            switch (status(rec)) {
                case "confirmed":
                    code = 2;
                    rec.remove("driver");
                    status(rec, "pending");
                    break;
                case "booked":
                case "arrived":
                    code = 1;
                    map(rec.get("book")).put("drvCancel", m("status", "pending"));
                    break;
                default:
                    code = 3;
                    break;
            }
        }
        return m("returnCode", code, "bookId", bookId(in), "onShift", "bookIn".equals(driver.get("status")));
    }

    private Object flightInfo(Map<String, Object> in) {
        for (Map<String, Object> rec : mBooks.values()) {
            Map<String, Object> flight = map(map(request(rec).get("moreInfo")).get("flightInfo"));
            if (s(in, "ident") != null && s(in, "ident").equals(s(flight, "ident"))) {
                long departure = (long) d(flight.get("departuretime"));
                long arrival = flight.containsKey("arrivaltime") ? (long) d(flight.get("arrivaltime")) : departure + 7200;
                long now = System.currentTimeMillis() / 1000;
                String event = now < departure ? "scheduled" : now < arrival ? "departed" : "arrived";
                Map<String, Object> history = m("long_desc", flight.get("airline") + " " + flight.get("flightNumber")
                        + " " + event, "eventcode", event, "flight", m("filed_arrivaltime", arrival));
                return m("terminal_orig", flight.getOrDefault("terminal_orig", ""),
                        "gate_orig", flight.getOrDefault("gate_orig", ""),
                        "terminal_dest", flight.getOrDefault("terminal_dest", ""),
                        "gate_dest", flight.getOrDefault("gate_dest", ""),
                        "filed_departuretime", departure, "actualdeparturetime", now < departure ? 0 : departure,
                        "estimatedarrivaltime", arrival, "histories", Collections.singletonList(history));
            }
        }
        return m("returnCode", 404);
    }

    // ---- fares, receipts and payment ------------------------------------------------------------------------------

    private Object dropOff(Map<String, Object> driver, Map<String, Object> in) {
        Map<String, Object> rec = mBooks.get(s(in, "bookId"));
        if (rec == null || !driver.get("userId").equals(rec.get("driver")) || !"engaged".equals(status(rec))) {
            return m("returnCode", 404);
        }
        Map<String, Object> destination = new LinkedHashMap<>(in);
        destination.remove("bookId");
        destination.remove("distanceGG");
        request(rec).put("destination", destination);
        // the app sends both distances in metres
        double km = d(in.get("distanceTour")) > 0 ? d(in.get("distanceTour")) / 1000
                : d(in.get("distanceGG")) > 0 ? d(in.get("distanceGG")) / 1000 : distance(request(rec));
        return m("returnCode", 200, "response", dropped(rec, driver, km, -1));
    }

    private Object meterFare(Map<String, Object> driver, Map<String, Object> in) {
        Map<String, Object> rec = mBooks.get(s(in, "bookId"));
        if (rec == null || !driver.get("userId").equals(rec.get("driver")) || !status(rec).matches("engaged|droppedOff")) {
            return m("returnCode", 404);
        }
        double meter = in.containsKey("hwDFare") ? d(in.get("hwDFare")) : -1;
        return m("returnCode", 1, "data", dropped(rec, driver, distance(request(rec)), meter));
    }

    /**
     * Ends the trip and computes its receipt (as Receipt reads it) from the fleet's rates, the distance (km) and the
     * time on board; tip, tax and commission are percentages of the subtotal, as on a pending receipt.
     */
    private Map<String, Object> dropped(Map<String, Object> rec, Map<String, Object> driver, double km, double meter) {
        long now = System.currentTimeMillis();
        long pickedUp = rec.containsKey("pickedUpAt") ? (long) rec.get("pickedUpAt") : now;
        rec.put("droppedOffAt", now);
        status(rec, "droppedOff");
        Map<String, Object> book = map(rec.get("book"));
        book.put("time", m("pickUpTime", utc(pickedUp), "droppedOff", utc(now)));
        Map<String, Object> request = request(rec);
        Map<String, Object> rates = map(fleet(driver).get("rates"));
        double basic = d(rates.get("startFee")) + d(rates.get("perDistance")) * km
                + d(rates.get("perMinute")) * (now - pickedUp) / 60000.0;
        double fare = meter >= 0 ? meter : Math.max(basic, d(rates.get("minimum")));
        List<Object> services = new ArrayList<>();
        double serviceFee = 0;
        for (Map<String, Object> service : maps(request.get("services"))) {
            if (b(service.get("active")) || "Compulsory".equals(service.get("type"))) {
                services.add(service);
                serviceFee += d(service.get("fee"));
            }
        }
        Map<String, Object> psg = map(book.get("psgInfo"));
        Map<String, Object> destination = map(request.get("destination"));
        Map<String, Object> receipt = m("bookId", book.get("bookId"), "currencyISO", book.get("currencyISO"),
                "bookFrom", book.get("bookFrom"), "customerName", (s(psg, "firstName") + " " + s(psg, "lastName")).trim(),
                "pickup", map(request.get("pickup")).get("address"), "destination", destination.get("address"),
                "timeZoneDestination", destination.get("timezone"), "token", rec.get("token"),
                "pricingType", i(book.get("pricingType")), "fare", round2(fare), "minimum", d(rates.get("minimum")),
                "isMinimum", meter < 0 && basic < d(rates.get("minimum")) ? 1 : 0, "distanceTour", round2(km),
                "promoCode", request.get("promoCode"), "promoValue", d(request.get("promoValue")),
                "services", services, "serviceFee", round2(serviceFee), "serviceActive", b(request.get("serviceActive")),
                "rideSharing", b(book.get("dispatchRideSharing")), "trackingLog", rec.containsKey("track"),
                "tip", request.containsKey("tip") ? d(request.get("tip")) : d(rates.get("tip")));
        for (String key : new String[]{"tax", "commission", "techFee", "airportSurcharge", "rushHour", "heavyTraffic",
                "meetDriverFee", "tollFee", "otherFees"}) {
            receipt.put(key, d(rates.get(key)));
        }
        for (String key : new String[]{"editBasicFare", "editTip", "editTax", "editOtherFees", "addNote"}) {
            receipt.put(key, b(rates.get(key)));
        }
        for (String key : new String[]{"tax", "techFee", "rushHour", "heavyTraffic", "tollFee"}) {
            receipt.put(key + "Active", d(rates.get(key)) > 0);
        }
        receipt.put("tipActive", true);
        receipt.put("otherFeeActive", true);
        receipt.put("bookingFeeActive", d(rates.get("commission")) > 0);
        receipt.put("meetDriverActive", "meet".equals(request.get("meetType")) && d(rates.get("meetDriverFee")) > 0);
        receipt.put("airportActive", map(request.get("moreInfo")).containsKey("flightInfo"));
        double subTotal = fare + serviceFee + d(rates.get("tollFee")) + d(rates.get("otherFees"))
                + (b(receipt.get("rushHourActive")) ? d(rates.get("rushHour")) : 0)
                + (b(receipt.get("airportActive")) ? d(rates.get("airportSurcharge")) : 0)
                + (b(receipt.get("meetDriverActive")) ? d(rates.get("meetDriverFee")) : 0);
        double total = subTotal * (1 + (d(rates.get("tax")) + d(receipt.get("tip")) + d(rates.get("commission"))) / 100)
                + d(rates.get("techFee")) - Math.min(subTotal, d(request.get("promoValue")));
        receipt.put("subTotal", round2(subTotal));
        receipt.put("total", round2(total));
        rec.put("receipt", receipt);
        return receipt;
    }

    private Map<String, Object> receiptOf(Map<String, Object> driver, String bookId) {
        Map<String, Object> rec = mBooks.get(bookId);
        if (rec != null && driver.get("userId").equals(rec.get("driver")) && rec.containsKey("receipt")) {
            return map(rec.get("receipt"));
        }
        for (Map<String, Object> ticket : mTickets) {
            if (ticket.get("bookId").equals(bookId) && driver.get("userId").equals(ticket.get("driverId"))) {
                return ticket;
            }
        }
        return null;
    }

    /**
     * complete, payForHardWare (answered by the completeResult push) and topupDriverBalance: the fleet's payment
     * methods decide what is taken, and its cardVerification ("3ds", "sms", "pin" or "otp") what a typed card needs
     * first. Codes as the app reads them: 200 paid (with 3ds_url: open that page first), 457 SMS code, 468 PIN,
     * 469 OTP, 471 wrong PIN, 472 wrong code, 458 card refused, 451 prepaid balance too low, 406 method not taken.
     */
    private Map<String, Object> pay(Map<String, Object> driver, Map<String, Object> in, boolean topUp) {
        String bookId = topUp ? "topup:" + driver.get("userId") : s(in, "bookId");
        Map<String, Object> rec = mBooks.get(bookId);
        Map<String, Object> fleet = fleet(driver);
        int type = in.containsKey("paymentType") ? i(in.get("paymentType")) : 2;
        String method = new String[]{"cash", "credit", "credit", "fleetCard", "credit", "directBilling",
                "directBilling", "B2BTerminal", "prepaid"}[Math.max(0, Math.min(8, type))];
        if (!topUp && (rec == null || !driver.get("userId").equals(rec.get("driver")))) {
            return paid(404, "No such booking", bookId, driver);
        }
        boolean taken = false;
        for (Map<String, Object> house : maps(fleet.get("paymentClearanceHouses"))) {
            taken |= method.equals(house.get("type")) && b(house.get("isActive"));
        }
        if (!taken) {
            return paid(406, "The fleet does not take " + method, bookId, driver);
        }
        if (!topUp && type == 8 && d(rec.get("prepaidBalance")) < d(in.get("total"))) {
            return paid(451, "Prepaid balance too low", bookId, driver);
        }
        if (!topUp && type == 1 && rec.get("token") == null) {
            return paid(458, "No card on file", bookId, driver);
        }
        if (type == 2 || type == 4) {
            String card = s(in, "cardNumber");
            // A typed card is refused only when its number fails the Luhn checksum or its expiry
            // date is missing or past. No card network or issuer is asked, so a number such as
            // 4242 4242 4242 4242 with a future date is always taken. Summing it from the right,
            // the eight 2s give 16 and the eight doubled 4s give 64, so the total is 80, which
            // divides by 10.
            if (type == 2 && (card == null || !luhn(card) || expired(s(in, "expiredDate")))) {
                return paid(458, "Card refused", bookId, driver);
            }
            Map<String, Object> step = type == 2 ? verify(fleet, driver, bookId, s(in, "data3ds")) : null;
            if (step != null) {
                return step;
            }
        }
        if (topUp) {
            driver.put("balance", d(driver.get("balance")) + d(in.get("amount")));
            return paid(200, "Balance " + round2(d(driver.get("balance"))), bookId, driver);
        }
        Map<String, Object> ticket = new LinkedHashMap<>(map(rec.get("receipt")));
        for (String key : new String[]{"fare", "tip", "tax", "techFee", "subTotal", "total", "otherFees", "tollFee",
                "heavyTraffic", "airportSurcharge", "rushHour", "promoAmount", "serviceFee", "partnerCommission",
                "isMinimum", "otherFeesDetails", "destination"}) {
            if (in.containsKey(key)) {
                ticket.put(key, "destination".equals(key) ? map(in.get(key)).get("address") : in.get(key));
            }
        }
        ticket.put("paymentType", type);
        ticket.put("paidBy", new String[]{"Cash", "Card on file", "Credit card", "Fleet card", "Swiped card",
                "Direct billing", "Direct billing", "Terminal", "Prepaid"}[Math.max(0, Math.min(8, type))]);
        ticket.put("driverId", driver.get("userId"));
        long completedAt = System.currentTimeMillis();
        ticket.put("completedTime", utc(completedAt));
        ticket.put("completedAt", completedAt);
        mTickets.add(0, ticket);
        status(rec, "completed");
        return paid(200, "Paid " + round2(d(ticket.get("total"))), bookId, driver);
    }

    private Map<String, Object> verify(Map<String, Object> fleet, Map<String, Object> driver, String key, String answer) {
        String kind = String.valueOf(fleet.get("cardVerification"));
        String expected = mVerify.get(key);
        if ("none".equals(kind) || "null".equals(kind) || (expected != null && expected.equals(answer))) {
            mVerify.remove(key);
            return null;
        }
        switch (kind) {
            case "3ds":
                if (answer != null && expected != null && answer.contains("card-return.example")
                        && answer.contains("pares=" + expected)) {
                    mVerify.remove(key);
                    return null;
                }
                // Under 3-D Secure, the card issuer's own page authenticates the card holder and
                // sends back its result. Here the server makes up a random key itself and serves
                // its own page at /3ds/, whose link leads straight back with that key. The next
                // answer passes as soon as it contains the return host and "pares=" followed by
                // that key.
                String pares = token("3ds");
                mVerify.put(key, pares);
                return m("returnCode", 200, "response", m("message", "Card holder authentication",
                        "3ds_url", "http://127.0.0.1:" + port + "/3ds/" + key + "?pares=" + pares));
            case "pin":
                if (answer == null) {
                    return m("returnCode", 468, "response", m("message", "Enter the card's PIN"));
                }
                if (answer.startsWith("PIN")) {
                    if (!answer.substring(3).matches("\\d{4,6}")) {
                        return m("returnCode", 471, "response", m("message", "Wrong PIN"));
                    }
                    return code(driver, key, "OTP", 469);
                }
                return m("returnCode", 472, "response", m("message", "Wrong code"));
            case "otp":
                return answer == null ? code(driver, key, "OTP", 469)
                        : m("returnCode", 472, "response", m("message", "Wrong code"));
            default:
                return answer == null ? code(driver, key, "", 457)
                        : m("returnCode", 472, "response", m("message", "Wrong code"));
        }
    }

    /** Issues a one-time code as a text to the driver's phone: recorded in the inbox as "sms", nothing is sent. */
    private Map<String, Object> code(Map<String, Object> driver, String key, String prefix, int returnCode) {
        String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        mVerify.put(key, prefix + code);
        record("sms", m("phone", map(driver.get("phone")).get("number"), "code", code));
        return m("returnCode", returnCode, "response", m("message", "A code was sent to your phone"));
    }

    private Map<String, Object> paid(int code, String message, String bookId, Map<String, Object> driver) {
        return m("returnCode", code, "response", m("message", message, "onShift", "bookIn".equals(driver.get("status")),
                "ticket", m("bookId", bookId)));
    }

    // ---- receipts, reports, settlement, mail ----------------------------------------------------------------------

    private List<Map<String, Object>> tickets(Map<String, Object> driver, String from, String to,
                                              Map<String, Object> q, int paymentType) {
        ZoneId zone = zone(q);
        List<Map<String, Object>> tickets = new ArrayList<>();
        for (Map<String, Object> ticket : mTickets) {
            long at = (long) ticket.get("completedAt");
            LocalDate day = new Date(at).toInstant().atZone(zone).toLocalDate();
            if (driver.get("userId").equals(ticket.get("driverId"))
                    && (from == null || !day.isBefore(day(from, zone))) && (to == null || !day.isAfter(day(to, zone)))
                    && (q == null || s(q, "currencyISO") == null || s(q, "currencyISO").equals(ticket.get("currencyISO")))
                    && (paymentType < 0 || paymentType == i(ticket.get("paymentType")))) {
                tickets.add(ticket);
            }
        }
        return tickets;
    }

    private List<Map<String, Object>> page(List<Map<String, Object>> list, Map<String, Object> q) {
        int start = Math.min(i(q.get("start")), list.size());
        int num = q.containsKey("num") ? i(q.get("num")) : list.size();
        return new ArrayList<>(list.subList(start, Math.min(list.size(), start + num)));
    }

    private Object report(Map<String, Object> driver, Map<String, Object> q) {
        Map<String, Object> rates = map(fleet(driver).get("rates"));
        Map<String, Object> total = new LinkedHashMap<>();
        double cash = 0;
        double transactionFee = 0;
        List<Map<String, Object>> tickets = tickets(driver, s(q, "startDate"), s(q, "endDate"), q, -1);
        for (Map<String, Object> ticket : tickets) {
            for (String key : new String[]{"fare", "tip", "tax", "techFee", "subTotal", "total", "otherFees", "tollFee",
                    "heavyTraffic", "airportSurcharge", "rushHour", "promoAmount", "serviceFee", "distanceTour",
                    "meetDriverFee", "partnerCommission"}) {
                total.put(key, round2(d(total.get(key)) + d(ticket.get(key))));
            }
            if (i(ticket.get("paymentType")) == 0) {
                cash += d(ticket.get("total"));
            } else {
                transactionFee += d(rates.get("transactionFee"));
            }
        }
        double gross = d(total.get("total")) - d(total.get("techFee"));
        double deduction = d(total.get("partnerCommission"));
        total.put("comm", deduction);
        total.put("driverDeduction", round2(deduction));
        total.put("totalReceipts", tickets.size());
        total.put("totalFare", total.get("fare"));
        total.put("ridePayment", total.get("total"));
        total.put("grossEarning", round2(gross));
        total.put("transactionFee", round2(transactionFee));
        total.put("cashReceived", round2(cash));
        total.put("netEarning", round2(gross - deduction - transactionFee));
        total.put("currencyISO", s(q, "currencyISO"));
        return m("returnCode", 200, "response", total);
    }

    /** One settlement a day with completed tickets, newest first. */
    private Object settlement(Map<String, Object> driver, Map<String, Object> q) {
        ZoneId zone = zone(q);
        TreeMap<LocalDate, Map<String, Object>> days = new TreeMap<>(Collections.reverseOrder());
        double all = 0;
        for (Map<String, Object> ticket : tickets(driver, null, null, q, -1)) {
            LocalDate day = new Date((long) ticket.get("completedAt")).toInstant().atZone(zone).toLocalDate();
            Map<String, Object> settlement = days.computeIfAbsent(day, k -> m("date", k.toString(), "totalAmount", 0.0,
                    "totalReceipts", 0, "currencyISO", ticket.get("currencyISO")));
            settlement.put("totalAmount", round2(d(settlement.get("totalAmount")) + d(ticket.get("total"))));
            settlement.put("totalReceipts", i(settlement.get("totalReceipts")) + 1);
            all += d(ticket.get("total"));
        }
        if (days.isEmpty()) {
            return m("returnCode", 405);
        }
        return m("returnCode", 200, "response", m("total", m("totalAmount", round2(all)),
                "settlement", page(new ArrayList<>(days.values()), q)));
    }

    private Object sendMail(Map<String, Object> driver, Map<String, Object> in) {
        String email = s(in, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return m("returnCode", 406, "msg", "Invalid e-mail address");
        }
        if (i(in.get("type")) == 2 && (driver == null || receiptOf(driver, s(in, "bookId")) == null)) {
            return m("returnCode", 404, "msg", "No such receipt");
        }
        record("mail", in);
        return m("returnCode", 200);
    }

    // ---- REST on the same port ------------------------------------------------------------------------------------

    private synchronized Object rest(String method, String path, Map<String, Object> in) {
        String[] parts = path.split("/");
        switch ("GET".equals(method) && parts.length > 2 ? parts[1] : path) {
            case "/api/checkFleetCode": {
                Map<String, Object> fleet = mFleets.get(s(in, "fleetId"));
                return fleet == null ? m("returnCode", 404) : m("returnCode", 200, "response",
                        m("password", m("driver", b(fleet.get("password"))), "isActive", b(fleet.get("isActive"))));
            }
            case "/api/checkUnion": {
                String card = String.valueOf(in.get("cardNumber")).replaceAll("\\D", "");
                return m("returnCode", mFleets.containsKey(s(in, "fleetId")) ? 200 : 404, "response", card.startsWith("62"));
            }
            case "/api/forgotPassword": {
                Map<String, Object> driver = driver(s(in, "fleetId"), map(in.get("phone")));
                if (driver == null) {
                    return m("returnCode", 404, "message", "No driver with this phone number");
                }
                // No text message goes out. The new password, like the codes from code(), is only
                // recorded in the inbox as "sms", where a run can read it with await("sms", ...).
                driver.put("password", String.format(Locale.US, "%06d", mRandom.nextInt(1000000)));
                record("sms", m("phone", map(driver.get("phone")).get("number"), "password", driver.get("password")));
                return m("returnCode", 200, "message", "A new password was sent to your phone");
            }
            case "3ds":
                // the 3-D Secure page: its link back carries the key the next "complete" must bring
                return "<html><body><p>Card holder authentication</p><a id=\"done\" href=\"https://card-return.example/"
                        + "?pares=" + in.get("pares") + "\">Done</a><script>location.href=document.getElementById"
                        + "('done').href;</script></body></html>";
        }
        if (parts.length == 4 && "admin".equals(parts[1]) && "dispatch".equals(parts[2])) {
            Map<String, Object> book = dispatch(parts[3], in);
            return m("returnCode", 200, "bookId", book.get("bookId"), "book", book);
        }
        if (parts.length == 4 && "admin".equals(parts[1]) && "fleet".equals(parts[2]) && mFleets.containsKey(parts[3])) {
            return m("returnCode", 200, "fleet", configure(parts[3], in));
        }
        if (parts.length == 4 && "admin".equals(parts[1]) && "push".equals(parts[2])) {
            return m("returnCode", 200, "sent", push(parts[3], in.containsKey("array") ? in.get("array") : in));
        }
        return null;
    }

    private class RestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            QueryStringDecoder uri = new QueryStringDecoder(req.uri());
            String body = req.content().toString(StandardCharsets.UTF_8).trim();
            Map<String, Object> in = new LinkedHashMap<>();
            Object parsed = body.isEmpty() ? null : JSON.readValue(body, Object.class);
            if (parsed instanceof Map) {
                in.putAll(map(parsed));
            } else if (parsed != null) {
                in.put("array", parsed);
            }
            uri.parameters().forEach((k, v) -> in.put(k, v.get(0)));
            String name = req.method().name() + " " + uri.path();
            record(name, in);
            Object out = rest(req.method().name(), uri.path(), in);
            boolean html = out instanceof String;
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    out == null ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.OK, Unpooled.wrappedBuffer(html
                    ? ((String) out).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(out == null ? m("returnCode", 404) : out)));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, (html ? "text/html" : "application/json") + "; charset=utf-8");
            HttpUtil.setContentLength(res, res.content().readableBytes());
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(res, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(res);
            } else {
                ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    // ---- helpers --------------------------------------------------------------------------------------------------

    private synchronized void record(String event, Object data) {
        mInbox.add(new Received(event, data));
        notifyAll();
    }

    private Map<String, Object> driver(String fleetId, Map<String, Object> phone) {
        String number = String.valueOf(phone.get("number")).replaceAll("\\D", "").replaceFirst("^0+", "");
        String country = s(phone, "country");
        for (Map<String, Object> driver : mDrivers) {
            Map<String, Object> own = map(driver.get("phone"));
            if (driver.get("fleetId").equals(fleetId) && number.equals(own.get("number"))
                    && (country == null || country.equalsIgnoreCase(s(own, "country"))
                    || country.equals(own.get("dialCode")))) {
                return driver;
            }
        }
        return null;
    }

    /** The driver a push or dispatch goes to: "userId" in the fields, else the one signed in last. */
    private Map<String, Object> target(Map<String, Object> fields) {
        Map<String, Object> last = null;
        for (Map<String, Object> driver : mSignedIn.values()) {
            if (driver.get("userId").equals(fields.get("userId"))) {
                return driver;
            }
            last = driver;
        }
        for (Map<String, Object> driver : mDrivers) {
            if (fields.get("userId") != null && driver.get("userId").equals(fields.get("userId"))) {
                return driver;
            }
        }
        return last;
    }

    private int send(Map<String, Object> driver, String event, Object payload) {
        int sent = 0;
        for (SocketIOClient client : mIo.getAllClients()) {
            if (driver != null && mSignedIn.get(client.getSessionId()) == driver) {
                client.sendEvent(event, payload);
                sent++;
            }
        }
        return sent;
    }

    /** A Book JSON as Book.BookTypeAdapter reads it, from the run's fields (any of them may be left out). */
    private Map<String, Object> book(Map<String, Object> driver, Map<String, Object> f, String event) {
        Map<String, Object> fleet = driver != null ? fleet(driver) : mFleets.values().iterator().next();
        String pickUpTime = s(f, "pickUpTime");
        boolean reservation = f.containsKey("reservation") ? b(f.get("reservation"))
                : "rqJobPre".equals(event) || (pickUpTime != null && !"Now".equals(pickUpTime));
        Map<String, Object> request = m("pickup", f.get("pickup"), "destination", f.get("destination"),
                "note", f.getOrDefault("note", ""), "vehicleTypeRequest", f.getOrDefault("vehicleType",
                        map(mVehicleTypes.get(0)).get("ty")), "psgFleetId", fleet.get("fleetId"));
        if (pickUpTime != null) {
            request.put("pickUpTime", pickUpTime);
        }
        for (String key : new String[]{"services", "serviceActive", "tip", "promoValue", "promoCode", "hourly",
                "packageRateName", "type", "meetType"}) {
            if (f.containsKey(key)) {
                request.put(key, f.get(key));
            }
        }
        if (f.containsKey("flightInfo")) {
            request.put("moreInfo", m("flightInfo", f.get("flightInfo")));
        }
        request.values().removeIf(Objects::isNull);
        request.putAll(map(f.get("request")));
        double km = distance(request);
        Map<String, Object> rates = map(fleet.get("rates"));
        double estimate = f.containsKey("fare") ? d(f.get("fare")) : round2(Math.max(d(rates.get("minimum")),
                d(rates.get("startFee")) + d(rates.get("perDistance")) * km + d(rates.get("perMinute")) * km * 2));
        request.put("estimate", m("fare", m("etaFare", estimate)));
        Map<String, Object> psgInfo = m("firstName", f.getOrDefault("firstName", "Pat"), "lastName",
                f.getOrDefault("lastName", "Rider"), "phone", f.getOrDefault("phone", "+12025550150"),
                "userId", f.getOrDefault("psgUserId", "psg-1"), "rank", i(f.get("rank")));
        psgInfo.putAll(map(f.get("psgInfo")));
        String bookId = f.containsKey("bookId") ? s(f, "bookId") : String.valueOf(mNextBookId++);
        List<Object> currencies = list(fleet.get("currencies"));
        Map<String, Object> book = m("bookId", bookId, "fleetId", fleet.get("fleetId"),
                "status", f.getOrDefault("status", "assignedJob".equals(event) ? (reservation ? "confirmed" : "booked")
                        : "offered"), "offerInterval", String.valueOf(f.getOrDefault("offerInterval",
                        map(fleet.get("settings")).getOrDefault("offerInterval", 30000))),
                "bookFrom", f.getOrDefault("bookFrom", "passenger"), "pricingType", i(f.get("pricingType")),
                "currencyISO", currencies.isEmpty() ? "USD" : map(currencies.get(0)).get("iso"),
                "reservation", reservation, "dispatchRideSharing", b(f.get("dispatchRideSharing")),
                "request", request, "offeredInfo", m("estimateValue", estimate, "distanceValue", round2(km)),
                "psgInfo", psgInfo);
        if (f.containsKey("corporateId")) {
            book.put("corporateInfo", m("corporateId", f.get("corporateId")));
        }
        return book;
    }

    /** Straight-line km between the request's pickup and destination ("geo" [lng, lat] or lat/lng). */
    private static double distance(Map<String, Object> request) {
        double[] a = latLng(map(request.get("pickup")));
        double[] b = latLng(map(request.get("destination")));
        if (a == null || b == null) {
            return 0;
        }
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static double[] latLng(Map<String, Object> location) {
        List<Object> geo = list(location.get("geo"));
        if (geo.size() == 2) {
            return new double[]{d(geo.get(1)), d(geo.get(0))};
        }
        return location.containsKey("lat") ? new double[]{d(location.get("lat")), d(location.get("lng"))} : null;
    }

    private Map<String, Object> fleet(Map<String, Object> driver) {
        return mFleets.get(s(driver, "fleetId"));
    }

    private Object setting(Map<String, Object> driver, String key) {
        return map(fleet(driver).get("settings")).get(key);
    }

    private static Map<String, Object> request(Map<String, Object> rec) {
        return map(map(rec.get("book")).computeIfAbsent("request", k -> new LinkedHashMap<>()));
    }

    private static String status(Map<String, Object> rec) {
        return String.valueOf(map(rec.get("book")).get("status"));
    }

    private static void status(Map<String, Object> rec, String status) {
        map(rec.get("book")).put("status", status);
    }

    private static String bookId(Object in) {
        return in instanceof Map ? s(map(in), "bookId") : in == null ? null : String.valueOf(in);
    }

    private static void bump(Map<String, Object> driver) {
        driver.put("rev", i(driver.get("rev")) + 1);
    }

    private String token(String kind) {
        return kind + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean luhn(String number) {
        String digits = number.replaceAll("\\D", "");
        int sum = 0;
        for (int k = 0; k < digits.length(); k++) {
            int digit = digits.charAt(digits.length() - 1 - k) - '0';
            sum += k % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return digits.length() >= 12 && sum % 10 == 0;
    }

    /** "MM/yy" or "MM/yyyy" (any separator) before the current month. */
    private static boolean expired(String date) {
        String digits = date == null ? "" : date.replaceAll("\\D", "");
        if (digits.length() != 4 && digits.length() != 6) {
            return true;
        }
        int month = Integer.parseInt(digits.substring(0, 2));
        int year = Integer.parseInt(digits.substring(2));
        LocalDate now = LocalDate.now();
        year = year < 100 ? 2000 + year : year;
        return month < 1 || month > 12 || year < now.getYear() || (year == now.getYear() && month < now.getMonthValue());
    }

    private static ZoneId zone(Map<String, Object> q) {
        try {
            String zone = URLDecoder.decode(URLDecoder.decode(s(q, "timezone"), "UTF-8"), "UTF-8");
            return ZoneId.of(zone);
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    /** A report date: "yyyy-MM-dd" (or a longer ISO stamp starting with it), or epoch milliseconds. */
    private static LocalDate day(String date, ZoneId zone) {
        return date.matches("\\d{4}-\\d{2}-\\d{2}.*") ? LocalDate.parse(date.substring(0, 10))
                : new Date(Long.parseLong(date)).toInstant().atZone(zone).toLocalDate();
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** A JSON object from key, value, key, value...: m("bookId", "1001", "note", "Gate 4"). */
    public static Map<String, Object> m(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keyValues.length; k += 2) {
            map.put((String) keyValues[k], keyValues[k + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    private static String s(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static double d(Object value) {
        try {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int i(Object value) {
        return (int) d(value);
    }

    private static boolean b(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    // ---- start and stop -------------------------------------------------------------------------------------------

    /** A plain stop() takes about 4 s (netty's quiet periods): shut the event loops down with none first. */
    @Override
    public void close() {
        for (String name : new String[]{"bossGroup", "workerGroup"}) {
            try {
                Field field = SocketIOServer.class.getDeclaredField(name);
                field.setAccessible(true);
                ((EventLoopGroup) field.get(mIo)).shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            } catch (ReflectiveOperationException ignored) {
            }
        }
        mIo.stop();
    }

    /** The server builds a default pipeline factory (with a timer) that setPipelineFactory throws away. */
    private static void stopDefaultScheduler(SocketIOServer io) {
        try {
            Field factory = SocketIOServer.class.getDeclaredField("pipelineFactory");
            factory.setAccessible(true);
            Field scheduler = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            scheduler.setAccessible(true);
            ((com.corundumstudio.socketio.scheduler.CancelableScheduler) scheduler.get(factory.get(io))).shutdown();
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Dispatch stand-in listening on http://127.0.0.1:" + server.port);
        Thread.currentThread().join();
    }
}
