/*
 * Stand-in for the vendor's health cloud that the app calls at its *.example addresses (no such server can be had
 * here). A plain HTTP server on 127.0.0.1, written from the app's callers: the newer API of
 * com/cydezo/common/utility/webService (ApiHelper.ApiUrl, POST bodies wrapped by SHCDoubleEncrypt) and the plain-JSON
 * services of com/obbetia/connect/healthmanager/core/webservices. It answers only the endpoints the code calls, in
 * the JSON shapes of core/json, and keeps accounts, phones, tokens, login history, mails and synchronised records in
 * a CloudState.
 *
 * The app is pointed at it by the one setting SETTING (a system property): "<base address> <RSA public key>", as
 * setting() gives it. Start: mvn -q -pl app.xml exec:java -Dexec.mainClass=vendor.cloud.CloudServer
 * -Dexec.classpathScope=compile [-Dexec.args="<port> [<state file>]"]; port 0 takes a free port.
 */
package vendor.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vendor.cloud.CloudState.Account;
import vendor.cloud.CloudState.Rec;

import static vendor.cloud.CloudState.str;

public final class CloudServer {

    /** The system property that points the app at a cloud: base address and public key, blank-separated. */
    public static final String SETTING = "healthcoach.cloud";
    private final HttpServer http;
    private final KeyPair keys;
    private final CloudState state;
    private final Path file;

    private CloudServer(int port, CloudState state, Path file) throws IOException {
        this.state = state;
        this.file = file;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a cloud with no accounts on the port (0: a free one). */
    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port, new CloudState(), null);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public CloudState state() {
        return state;
    }

    /** The value of SETTING that points the app at this server. */
    public String setting() {
        return "http://127.0.0.1:" + port() + " " + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("cloud.port", "0"));
        Path file = args.length > 1 ? Paths.get(args[1]) : null;
        CloudServer server = new CloudServer(port, CloudState.load(file), file);
        server.state.printMails = true;
        System.out.println("Cloud stand-in on http://127.0.0.1:" + server.port() + " - start the app with:");
        System.out.println("-D" + SETTING + "=\"" + server.setting() + "\"");
        System.out.println("Mails appear here; open their links on that address to confirm (?password=... for a reset).");
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        String passphrase = null;
        try {
            String path = ex.getRequestURI().getPath().toLowerCase().replaceAll("^/+(bhmcwebapi/|webapi/)?", "")
                    .replaceAll("/+$", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject request = new JsonObject();
            if (body.startsWith("{")) {
                request = JsonParser.parseString(body).getAsJsonObject();
                if (request.has("data") && request.has("key")) {
                    passphrase = rsaDecrypt(str(request, "key"));
                    request = JsonParser.parseString(aes(false, str(request, "data"), passphrase)).getAsJsonObject();
                }
            }
            for (Map.Entry<String, String> q : query.entrySet()) request.addProperty(q.getKey(), q.getValue());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? null : auth.substring(auth.lastIndexOf('#') + 1);
            synchronized (state) {
                answer = route(path, request, token);
                if (answer == null) {
                    status = path.startsWith("mail/") ? 404 : token == null ? 404 : 401;
                    answer = "{\"Message\":\"" + (status == 401 ? "Authorization has been denied for this request."
                            : "No HTTP resource was found that matches the request URI.") + "\"}";
                }
                state.save(file);
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"Message\":\"An error has occurred.\",\"ExceptionMessage\":" + CloudState.json(String.valueOf(e)) + "}";
        }
        byte[] out = (passphrase != null ? aes(true, answer, passphrase) : answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    // ------------------------------------------------------------------ the endpoints

    /** The answer to one request, or null for an unknown address or a missing/expired token. */
    private String route(String path, JsonObject req, String token) {
        Account user = state.byToken(token);
        switch (path) {
            case "auth/registration":
            case "user/postcreatenewuser":
                return register(req);
            case "auth/login":
            case "user/getvalidateuser":
                if (!req.has("userName")) req.add("userName", req.get("emailAddress"));
                return validate(req);
            case "common/logintoapi":
                return loginToApi(req);
            case "common/logoutfromapi":
                state.tokens.remove(str(req, "CurrentAccessToken").isEmpty() ? str(req, "AccessToken") : str(req, "CurrentAccessToken"));
                return "{\"Message\":\"Logged out.\"}";
            case "user/checkemailverificationstatus":
            case "user/checkemailverification": {
                Account a = state.account(str(req, "Email"));
                return String.valueOf(a != null && a.emailVerified);
            }
            case "user/getisuseralreadyexists":
                return String.valueOf(state.account(str(req, "emailId").isEmpty() ? str(req, "Email") : str(req, "emailId")) != null);
            case "auth/forgotpassword":
            case "user/getsenduserforgotpasswordmailfromiphone":
                return forgotPassword(req, path.startsWith("user/"));
            case "synchronization/checksyncversion":
            case "synchronization/getchecksyncversion":
                return String.valueOf(state.syncVersion.equals(str(req, "deviceSyncVersion")));
            case "synchronization/getserverutctime":
                return "\"" + CloudState.now() + "\"";
            case "synchronization/downloadmasterdata":
            case "synchronization/downloaddatafordownloadonlytables":
                return state.masterData().toString();
            case "common/checkupdates":
                return checkUpdates(req);
            default:
                if (path.startsWith("mail/")) return state.openMail(path.substring(5), str(req, "password"));
        }
        if (user == null) return null;
        switch (path) {
            case "auth/changepassword":
            case "user/changepassword":
                return changePassword(user, req);
            case "user/delete/submitrequest":
                user.deleted = true;
                state.tokens.values().removeIf(id -> id == user.userId);
                state.mail(user.email, "Deleted", null);
                return "{\"IsSendMail\":true}";
            case "user/remove": {
                boolean own = user.email.equalsIgnoreCase(str(req, "Email"));
                user.deleted |= own;
                if (own) state.tokens.values().removeIf(id -> id == user.userId);
                return "{\"isUserRemoved\":" + own + "}";
            }
            case "user/device/remove":
                return removeDevice(user, req);
            case "user/updateregistrationdetails":
            case "user/postupdateregistrationdetails":
                return updateRegistration(user, req);
            case "user/checkrighttoaccessrequest":
                return "{\"code\":200,\"messageKey\":\"Success\",\"data\":{\"RTARequestStatus\":" + user.rightOfAccessStatus
                        + ",\"isLastReqHistoryFound\":" + !user.rightOfAccessDate.isEmpty()
                        + ",\"lastRequestedDate\":\"" + user.rightOfAccessDate + "\"}}";
            case "user/submitrighttoaccessrequest":
                user.rightOfAccessStatus = rightOfAccessOpen();
                user.rightOfAccessDate = CloudState.now();
                return "{\"code\":200,\"messageKey\":\"Success\",\"data\":{\"isRTARequestBooked\":true}}";
            case "user/getsourcedeviceid":
                return "{\"deviceId\":" + CloudState.json("\"" + sourceDeviceId(user, token) + "\"") + "}";
            case "user/getdeviceidfordevice":
                return "\"" + sourceDeviceId(user, token) + "\"";
            case "user/getscaleuseruuid":
            case "user/getmaxuuidfromuserdevices":
                return String.valueOf(state.scaleUuid(user));
            case "synchronization/uploaddata":
                return state.upload(user, req).toString();
            case "synchronization/downloaddata":
                return state.download(user, req).toString();
            case "synchronization/postprocesssync": {
                JsonObject counts = state.upload(user, req);
                JsonObject answer = state.download(user, req);
                answer.add("UploadDataCounts", counts);
                return answer.toString();
            }
            default:
                return null;
        }
    }

    private String register(JsonObject req) {
        String email = str(req, "Email");
        Account a = state.account(email);
        if (req.has("IsAlreadyCloudUser") && req.get("IsAlreadyCloudUser").getAsBoolean()) {
            // a guest taking over an existing cloud account: its details when the password fits, with this phone
            // registered on the account, as for a new account
            if (a == null || a.blocked() || !a.password.equals(str(req, "Password")))
                return "{\"code\":4001,\"sendMaxFailedPasswordAttemptEmail\":" + (a != null && a.blocked()) + "}";
            return details(a, state.client(a, str(req, "DeviceId"), req), "Valid").toString();
        }
        if (a != null || email.isEmpty() || str(req, "Password").isEmpty())
            return "{\"code\":4000,\"userStatusCode\":\"" + (a != null ? "UserAlreadyExists" : "InvalidData") + "\"}";
        JsonObject profile = new JsonObject();
        for (String k : new String[]{"FirstName", "LastName", "DOB", "Gender", "BiologicalGender", "HeightCm", "HeightFeet",
                "HeightInch", "IsGDPRAccepted", "GDPRAcceptedDateTime", "GDPRAcceptedPlatform", "isDoubleOptInNewsletter",
                "Settings", "GlucoseSettings", "ActivitySensorSettings", "KeyIdentifier"})
            if (req.has(k) && !req.get(k).isJsonNull()) profile.add(k, req.get(k));
        dateTime(profile);
        a = state.createAccount(email, str(req, "Password"), profile, str(req, "DeviceId").isEmpty() ? null : str(req, "DeviceId"));
        a.doubleOptIn = "1".equals(str(req, "isDoubleOptInNewsletter"));
        a.emailVerified = !a.doubleOptIn;
        if (a.doubleOptIn) state.mail(a.email, "VerifyEmail", null);
        return details(a, state.client(a, str(req, "DeviceId"), req), "Valid").toString();
    }

    /** A birth date sent as a day (yyyy-MM-dd) is kept, and answered, as the date-time the app reads back. */
    private static void dateTime(JsonObject profile) {
        if (str(profile, "DOB").matches("\\d{4}-\\d{2}-\\d{2}")) profile.addProperty("DOB", str(profile, "DOB") + "T00:00:00");
    }

    /** auth/login: checks address and password and the phone, writes the login history. */
    private String validate(JsonObject req) {
        Account a = state.account(str(req, "userName"));
        if (a == null) return "{\"IsValidUser\":\"false\",\"IsUserExist\":\"false\",\"UserStatus\":\"InValid\"}";
        if (a.blocked()) return "{\"IsValidUser\":\"false\",\"sendMaxFailedPasswordAttemptEmail\":true,\"UserStatus\":\"Locked\"}";
        String deviceId = str(req, "DeviceId");
        if (!a.password.equals(str(req, "password"))) {
            history(a, req, 0);
            if (++a.failedLogins >= CloudState.MAX_FAILED_LOGINS) {
                state.mail(a.email, "Blocked", null);
                return "{\"IsValidUser\":\"false\",\"sendMaxFailedPasswordAttemptEmail\":true,\"UserStatus\":\"Locked\"}";
            }
            return "{\"IsValidUser\":\"false\",\"UserStatus\":\"" + (a.resetPending ? "reset" : "InValid") + "\"}";
        }
        a.failedLogins = 0;
        if (!a.emailVerified && System.currentTimeMillis() - a.createdMillis >= CloudState.EMAIL_WINDOW_MILLIS)
            return "{\"IsValidUser\":\"false\",\"UserStatus\":\"NotVerified\"}";
        Rec phone = phone(a, deviceId, req);
        if (phone == null) return "{\"IsValidUser\":\"false\",\"UserStatus\":\"DeviceNotVerified\"}";
        phone.data.addProperty("LastLoggedInDate", CloudState.now());
        state.put(a, "Device", phone.data);
        history(a, req, 1);
        return details(a, phone, "Valid").toString();
    }

    /**
     * The account's record of this phone when the phone may use the account: confirmed, or the first phone of an
     * account that has none. Otherwise null, and a mail to confirm the phone goes out.
     */
    private Rec phone(Account a, String deviceId, JsonObject req) {
        boolean anyVerified = false;
        for (Rec r : state.table(a, "Device"))
            anyVerified |= r.data.get("IsVerified").getAsBoolean() && !r.data.get("IsDeleted").getAsBoolean();
        Rec phone = state.client(a, deviceId, req);
        if (!anyVerified) phone.data.addProperty("IsVerified", true);
        if (phone.data.get("IsVerified").getAsBoolean()) return phone;
        state.mail(a.email, "VerifyDevice", deviceId);
        return null;
    }

    private void history(Account a, JsonObject req, int status) {
        JsonObject h = new JsonObject();
        h.addProperty("ID", UUID.randomUUID().toString());
        h.addProperty("userId", a.userId);
        h.addProperty("LoginDateTime", CloudState.now());
        h.addProperty("Platform", "Android");
        h.addProperty("OS", str(req, "OS"));
        h.addProperty("OSVersion", str(req, "OsVersion"));
        h.addProperty("DeviceId", str(req, "DeviceId"));
        h.addProperty("ClientHardwareModel", str(req, "PhoneModel"));
        h.addProperty("Browser", "");
        h.addProperty("UserAgent", "");
        h.addProperty("IsTrusted", status == 1);
        h.addProperty("LoginAttemptStatus", status);
        state.put(a, "UserDeviceLoginHistory", h);
    }

    /** The account as GetValidateUserDetails / PostCreateNewUserDetails read it. */
    private JsonObject details(Account a, Rec phone, String userStatus) {
        JsonObject o = a.profile.deepCopy();
        JsonObject user = state.latest(a, "User");
        o.addProperty("UserId", a.userId);
        o.addProperty("Email", a.email);
        o.addProperty("UserName", a.email);
        o.addProperty("EncryptedPassword", CloudState.encryptPassword(a.password));
        o.addProperty("FinalIdentifier", a.finalIdentifier);
        o.addProperty("Source", str(user, "Source"));
        o.addProperty("RecordIdentifier", str(user, "RecordIdentifier"));
        o.addProperty("GlobalTime", str(user, "GlobalTime"));
        o.addProperty("CreatedDate", a.created);
        if (phone != null) o.addProperty("DeviceId", str(phone.data, "SourceDeviceId"));
        o.addProperty("IsDeleted", "false");
        o.addProperty("IsValidUser", "true");
        o.addProperty("IsUserExist", "true");
        o.addProperty("IsNewRecord", "false");
        o.addProperty("IsUpdateSiteUser", String.valueOf(a.updateSiteUser));
        o.addProperty("IsCreateFromIPhone", "false");
        o.addProperty("Role", "User");
        o.addProperty("sendMaxFailedPasswordAttemptEmail", false);
        o.addProperty("IsEmailVerified", a.emailVerified);
        o.addProperty("isDoubleOptInNewsletter", a.doubleOptIn ? 1 : 0);
        o.addProperty("UserStatus", userStatus);
        // the records as the app's models read them (an uploaded record holds the phone's flags as 0/1), as the download
        o.add("Settings", CloudState.asModel("settings", state.latest(a, "Settings")));
        o.add("GlucoseSettings", CloudState.asModel("glucoseSettings", state.latest(a, "GlucoseSettings")));
        o.add("ActivitySensorSettings", CloudState.asModel("asSettings", state.latest(a, "ASSettings")));
        o.add("WeightSettings", CloudState.asModel("WeightSettings", state.latest(a, "WeightSettings")));
        JsonArray durations = new JsonArray();
        for (Rec r : state.table(a, "DeviceClassDurationSettings")) durations.add(CloudState.asModel("deviceClassDurationSettings", r.data));
        o.add("DeviceClassDurationSetting", durations);
        o.addProperty("code", 2000);
        o.addProperty("userStatusCode", userStatus);
        return o;
    }

    /** common/loginToAPI: an access token for the address and the password as the app keeps it. */
    private String loginToApi(JsonObject req) {
        Account a = state.account(str(req, "UserName"));
        String status = "Valid";
        if (a == null) {
            boolean removed = false;
            for (Account d : state.accounts) removed |= d.deleted && d.email.equalsIgnoreCase(str(req, "UserName"));
            status = removed ? "Deleted" : "InValid";
        } else if (a.blocked()) {
            status = "Locked";
        } else if (!str(req, "Password").equals(CloudState.encryptPassword(a.password))) {
            status = a.resetPending ? "PasswordReset" : "InValid";
        } else if (!str(req, "DeviceId").isEmpty() && phone(a, str(req, "DeviceId"), req) == null) {
            status = "DeviceNotVerified";
        }
        JsonObject o = new JsonObject();
        o.addProperty("UserStatus", status);
        if (status.equals("Valid")) {
            String token = str(req, "AccessToken");
            if (!Integer.valueOf(a.userId).equals(state.tokens.get(token))) token = UUID.randomUUID().toString();
            state.tokens.put(token, a.userId);
            if (!str(req, "DeviceId").isEmpty()) state.tokenPhones.put(token, str(req, "DeviceId"));
            long now = System.currentTimeMillis();
            o.addProperty("AccessToken", token);
            o.addProperty("StartDateTime", CloudState.time(now));
            o.addProperty("EndDateTime", CloudState.time(now + CloudState.EMAIL_WINDOW_MILLIS));
            o.addProperty("SyncIntervalTime", 15);
            o.addProperty("ConsiderServerSyncInterval", 0);
        }
        o.addProperty("Message", status);
        return o.toString();
    }

    /** common/checkUpdates: the notice of the cloud's newest release for the platform, shown when the app's is older. */
    private String checkUpdates(JsonObject req) {
        boolean older = "AN".equals(str(req, "platform")) && req.has("versionNumber")
                && req.get("versionNumber").getAsInt() < state.releaseVersionNr;
        JsonObject o = new JsonObject();
        o.addProperty("title", older ? "Version " + state.releaseVersion + " is available" : "");
        o.addProperty("content", older ? "A newer version of the app, " + state.releaseVersion
                + ", is available. Update the app to use what it brings." : "");
        o.addProperty("isShowDialog", older);
        return o.toString();
    }

    private String sourceDeviceId(Account a, String token) {
        String deviceId = state.tokenPhones.get(token);
        return deviceId == null ? "" : str(state.client(a, deviceId, new JsonObject()).data, "SourceDeviceId");
    }

    private String forgotPassword(JsonObject req, boolean legacy) {
        Account a = state.account(str(req, "emailAddress"));
        if (a != null) {
            a.resetPending = true;
            state.mail(a.email, "ResetPassword", null);
        }
        if (legacy) return a == null ? "\"UserDoesNotExist\"" : "\"true\"";
        return "{\"code\":" + (a == null ? 4004 : 200) + ",\"data\":" + (a != null)
                + ",\"messageKey\":\"" + (a == null ? "UserDoesNotExist" : "MailSent") + "\"}";
    }

    private String changePassword(Account a, JsonObject req) {
        String current = str(req, "currentpassword"), next = str(req, "newpassword");
        int status;
        if (!a.password.equals(current)) status = passwordStatus("CurrentPasswordIncorrect");
        else if (current.equals(next)) status = passwordStatus("OldAndNewPasswordSame");
        else {
            a.password = next;
            a.resetPending = false;
            status = passwordStatus("PasswordUpdatedSuccessfully");
        }
        return "{\"changePasswordStatus\":" + status + ",\"EncryptedPassword\":\"" + CloudState.encryptPassword(a.password) + "\"}";
    }

    /** The status numbers the app compares UPDATE_PASSWORD's answer with; a wrong current password gets neither. */
    private static int passwordStatus(String name) {
        int updated = Enumeration.ChangePasswordStatus.PasswordUpdatedSuccessfully.getStatus();
        int same = Enumeration.ChangePasswordStatus.OldAndNewPasswordSame.getStatus();
        return name.equals("PasswordUpdatedSuccessfully") ? updated : name.equals("OldAndNewPasswordSame") ? same
                : Math.max(updated, same) + 1;
    }

    private static int rightOfAccessOpen() {
        return Enumeration.RightOfAccessResponse.EXPORT_OPEN.getRightOfAccessStatus();
    }

    private String removeDevice(Account a, JsonObject req) {
        String id = str(req, "DeviceIdToDelete");
        for (Rec r : state.table(a, "Device"))
            if (id.equals(str(r.data, "DeviceId")) && !r.data.get("IsDeleted").getAsBoolean()) {
                r.data.addProperty("IsDeleted", true);
                r.data.addProperty("IsVerified", false);
                state.put(a, "Device", r.data);
                return "{\"isDeviceRemoved\":\"true\"}";
            }
        return "{\"isDeviceRemoved\":\"false\"}";
    }

    /** user/updateRegistrationDetails: the profile an account made on the web site lacks. */
    private String updateRegistration(Account a, JsonObject req) {
        for (String k : new String[]{"FirstName", "LastName", "DOB", "Gender", "BiologicalGender", "HeightCm", "HeightFeet", "HeightInch"})
            if (req.has(k)) a.profile.add(k, req.get(k));
        dateTime(a.profile);
        if (req.has("Settings") && req.get("Settings").isJsonObject()) {
            JsonObject settings = state.latest(a, "Settings");
            for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("Settings").entrySet()) settings.add(e.getKey(), e.getValue());
            state.put(a, "Settings", settings);
        }
        a.updateSiteUser = false;
        JsonObject user = state.latest(a, "User");
        for (Map.Entry<String, JsonElement> e : a.profile.entrySet()) user.add(e.getKey(), e.getValue());
        state.put(a, "User", user);
        return details(a, null, "Valid").toString();
    }

    // ------------------------------------------------------------------ SHCDoubleEncrypt, the other end

    private String rsaDecrypt(String base64) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(rsa.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** OpenSSL "Salted__" AES-256-CBC, key and IV from the passphrase by EVP_BytesToKey (MD5, one round). */
    static String aes(boolean encrypt, String text, String passphrase) {
        try {
            byte[] in = encrypt ? text.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(text);
            byte[] salt = new byte[8];
            if (encrypt) new SecureRandom().nextBytes(salt);
            else System.arraycopy(in, 8, salt, 0, 8);
            byte[] derived = new byte[48], block = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (int n = 0; n < 48; n += 16) {
                md5.update(block);
                md5.update(passphrase.getBytes(StandardCharsets.UTF_8));
                block = md5.digest(salt);
                System.arraycopy(block, 0, derived, n, 16);
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(derived, 32), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(derived, 32, 48)));
            if (!encrypt) return new String(c.doFinal(Arrays.copyOfRange(in, 16, in.length)), StandardCharsets.UTF_8);
            byte[] body = c.doFinal(in), out = new byte[16 + body.length];
            System.arraycopy("Salted__".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 8);
            System.arraycopy(salt, 0, out, 8, 8);
            System.arraycopy(body, 0, out, 16, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
