/*
 * Stand-in for the taxi API server, which can't be had: a small working replacement on the JDK's
 * HTTPS server, holding users, sessions and bookings in memory. Its key and certificate are the
 * JVM's default key store (javax.net.ssl.keyStore; the build gives stubs/api.taxi.example.p12).
 * It keeps the real rules: passwords, tokens (sent as "Authorization: Bearer <token>"), an OTP
 * sent through an SMS sink, customer and admin roles, paging and the cancel rules. Admin accounts
 * are given when it starts; no endpoint makes one. It serves the tests and the start, not the app.
 */
package taxiapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class TaxiApiServer implements HttpHandler {
    private static final Pattern ID = Pattern.compile("/(\\d+)");
    private static final List<String> STATUSES = Arrays.asList("new", "confirmed", "rideStarted", "completed", "cancelled");
    private static final List<String> VEHICLES = Arrays.asList("micro", "mini", "suv", "van");
    private static final String[] ADMIN_FIELDS = {"status", "totalPrice", "travels", "driverName", "driverMobile", "vehicleNumber"};

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    private final SecureRandom random = new SecureRandom();
    private final BiConsumer<String, String> sms;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<JSONObject> bookings = new ArrayList<>();
    private final HttpsServer server;

    /** sms receives (mobile, text) for each message sent; admins maps mobile to password. */
    public TaxiApiServer(int port, BiConsumer<String, String> sms, Map<String, String> admins)
            throws IOException, JSONException, GeneralSecurityException {
        this.sms = sms;
        for (Map.Entry<String, String> admin : admins.entrySet()) {
            users.put(admin.getKey(), user(admin.getKey(), "Admin", "admin@taxi.example", admin.getValue(), "admin", true));
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), text.isEmpty() ? new JSONObject() : new JSONObject(text),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (ApiError e) {
                status = e.status;
                reply = new JSONObject().put("message", e.getMessage());
            } catch (JSONException | ParseException | NumberFormatException e) {
                status = 400;
                reply = new JSONObject().put("message", "Missing or invalid field: " + e.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, String authorization)
            throws ApiError, JSONException, ParseException {
        Matcher idMatcher = ID.matcher(path);
        String id = idMatcher.find() ? idMatcher.group(1) : null;
        String route = method + " " + ID.matcher(path).replaceAll("/:id");
        if (route.equals("POST /register")) {
            return register(body);
        }
        if (route.equals("POST /login")) {
            return login(body);
        }
        JSONObject user = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            throw new ApiError(401, "Please log in.");
        }
        if (route.contains(" /admin/") && !user.getString("userType").equals("admin")) {
            throw new ApiError(403, "Only an admin may do this.");
        }
        switch (route) {
            case "POST /verify-otp":
                if (!body.getString("otp").equals(user.optString("otp"))) {
                    return new JSONObject().put("data", new JSONObject().put("isOTPVerified", false)).put("message", "Invalid OTP.");
                }
                user.put("isOTPVerified", true).remove("otp");
                return data(new JSONObject().put("isOTPVerified", true).put("token", authorization.replaceFirst("^Bearer ", "")));
            case "GET /user":
                return data(profile(user));
            case "PATCH /user":
                user.put("fullName", body.getString("fullName")).put("email", body.getString("email"));
                return data(profile(user));
            case "PATCH /user/change-password":
                if (!body.getString("oldPassword").equals(user.getString("password"))) {
                    return new JSONObject().put("data", new JSONObject().put("password_updated", false))
                            .put("message", "Current password is incorrect.");
                }
                user.put("password", body.getString("newPassword"));
                return data(new JSONObject().put("password_updated", true));
            case "POST /booking":
                return data(book(user, body));
            case "GET /booking/list":
                return page(user, query);
            case "GET /admin/bookings":
                return page(null, query);
            case "GET /booking/:id":
                return data(withCustomer(booking(id, user)));
            case "GET /admin/booking/:id":
                return data(withCustomer(booking(id, null)));
            case "PATCH /booking/:id/cancel":
                return data(cancel(booking(id, user), "new", "Only a booking that is not yet confirmed can be cancelled."));
            case "PATCH /admin/cancel-booking/:id":
                return data(cancel(booking(id, null), "new confirmed rideStarted", "A completed or cancelled booking cannot be cancelled."));
            case "PATCH /admin/booking/:id":
                if (!STATUSES.contains(body.getString("status"))) {
                    throw new ApiError(400, "Unknown status.");
                }
                JSONObject booking = booking(id, null);
                for (String field : ADMIN_FIELDS) {
                    booking.put(field, body.get(field));
                }
                return data(booking);
            default:
                throw new ApiError(404, "Not found.");
        }
    }

    private JSONObject register(JSONObject body) throws ApiError, JSONException {
        String mobile = body.getString("mobile");
        if (users.containsKey(mobile)) {
            throw new ApiError(409, "This mobile number is already registered.");
        }
        JSONObject user = user(mobile, body.getString("fullName"), body.getString("email"), body.getString("password"), "user", false);
        String otp = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
        user.put("otp", otp);
        users.put(mobile, user);
        sms.accept(mobile, "Your taxi OTP is " + otp);
        return new JSONObject().put("message", "Registered. An OTP has been sent to " + mobile + ".");
    }

    private JSONObject login(JSONObject body) throws ApiError, JSONException {
        JSONObject user = users.get(body.getString("mobile"));
        if (user == null || !user.getString("password").equals(body.getString("password"))) {
            throw new ApiError(400, "Invalid mobile number or password.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return data(new JSONObject().put("token", token).put("isOTPVerified", user.getBoolean("isOTPVerified"))
                .put("userType", user.getString("userType")));
    }

    private JSONObject book(JSONObject user, JSONObject body) throws ApiError, JSONException, ParseException {
        String type = body.getString("type");
        String pickUpDate = type.equals("rideNow") ? dateFormat.format(new Date()) : body.getString("pickUpDate");
        if (!type.equals("rideNow") && !type.equals("rideLater") || !VEHICLES.contains(body.getString("preferredVehicle"))) {
            throw new ApiError(400, "Unknown ride type or vehicle.");
        }
        if (dateFormat.parse(pickUpDate).getTime() < System.currentTimeMillis() - 60000) {
            throw new ApiError(400, "The pickup time has passed.");
        }
        JSONObject booking = new JSONObject().put("_id", String.valueOf(bookings.size() + 1))
                .put("userId", user.getString("mobile")).put("type", type).put("status", "new").put("pickUpDate", pickUpDate)
                .put("pickUpFrom", body.getJSONObject("pickUpFrom")).put("dropAt", body.getJSONObject("dropAt"))
                .put("preferredVehicle", body.getString("preferredVehicle")).put("totalPrice", 0)
                .put("travels", "").put("driverName", "").put("driverMobile", "").put("vehicleNumber", "");
        bookings.add(booking);
        return booking;
    }

    /** The booking with this id; with an owner given, only that owner's. */
    private JSONObject booking(String id, JSONObject owner) throws ApiError, JSONException {
        for (JSONObject booking : bookings) {
            if (booking.getString("_id").equals(id) && (owner == null || booking.getString("userId").equals(owner.getString("mobile")))) {
                return booking;
            }
        }
        throw new ApiError(404, "No such booking.");
    }

    /** Cancels the booking when its status is one of those that may be cancelled. */
    private JSONObject cancel(JSONObject booking, String cancellable, String refusal) throws ApiError, JSONException {
        if (!Arrays.asList(cancellable.split(" ")).contains(booking.getString("status"))) {
            throw new ApiError(400, refusal);
        }
        return booking.put("status", "cancelled");
    }

    /** A page of the owner's bookings, or of all with no owner, newest first. */
    private JSONObject page(JSONObject owner, Map<String, String> query) throws JSONException {
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = bookings.size() - 1; i >= 0; i--) {
            if (owner == null || bookings.get(i).getString("userId").equals(owner.getString("mobile"))) {
                found.add(bookings.get(i));
            }
        }
        JSONArray docs = new JSONArray();
        for (int i = offset; i < Math.min(offset + limit, found.size()); i++) {
            docs.put(found.get(i));
        }
        return data(new JSONObject().put("docs", docs).put("prevOffset", Math.max(0, offset - limit))
                .put("nextOffset", offset + limit).put("isFirstPage", offset == 0).put("isLastPage", offset + limit >= found.size()));
    }

    private JSONObject withCustomer(JSONObject booking) throws JSONException {
        return new JSONObject(booking.toString()).put("userId", profile(users.get(booking.getString("userId"))));
    }

    private static JSONObject user(String mobile, String fullName, String email, String password, String userType,
                                   boolean isOTPVerified) throws JSONException {
        return new JSONObject().put("mobile", mobile).put("fullName", fullName).put("email", email)
                .put("password", password).put("userType", userType).put("isOTPVerified", isOTPVerified);
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("fullName", user.getString("fullName")).put("email", user.getString("email"))
                .put("mobile", user.getString("mobile"));
    }

    private static JSONObject data(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
