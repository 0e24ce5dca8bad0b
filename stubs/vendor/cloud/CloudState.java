/*
 * Stand-in for the vendor cloud's data (part of the replacement server, see CloudServer): accounts, the phones of
 * each account, access tokens, login history, mails sent and the synchronised records of each user, and the master
 * data every phone downloads. Written from what the app sends and reads (core/json models, ApiHelper callers).
 * Kept in memory; CloudServer.main can keep it in a file.
 */
package vendor.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbetia.connect.healthmanager.core.json.SynchronizationResponse;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CloudState {

    /** Failed log-ins after which an account is blocked until its password is reset. */
    public static final int MAX_FAILED_LOGINS = 5;
    /** How long an account may be used before its e-mail address is confirmed (the app's 24-hour window). */
    public static final long EMAIL_WINDOW_MILLIS = 24L * 60 * 60 * 1000;
    /** The cloud numbers the users on the scales above this. */
    private static final long CLOUD_UUIDS = 1000000;

    /**
     * Tables as the sync requests name them: the TableName(s) of an upload, the key stem of the counters
     * (UploadDataCounts, "<stem>LastCount") and the list of a download (SynchronizationResponse).
     */
    private static final String[][] TABLES = {
            {"User", "User", "userDetails"},
            {"Settings", "Settings", "settings"},
            {"ASSettings", "ASSettings", "asSettings"},
            {"GlucoseSettings", "GlucoseSettings", "glucoseSettings"},
            {"DeviceClassDurationSettings", "DeviceClassDurationSettings", "deviceClassDurationSettings"},
            {"WeightSettings", "WeightSettings", "WeightSettings"},
            {"ScaleMeasurements ScaleMeasurement", "ScaleMeasurement", "scaleMeasurement"},
            {"GlucoseMeasurements GlucoseMeasurement", "GlucoseMeasurement", "glucoseMeasurement"},
            {"Measurements", "Measurements", "bpMeasurement"},
            {"Medication", "Medication", "medication"},
            {"MeasurementMedicationRef", "MeasurementMedicationRef", "measurementMedicationRef"},
            {"MedicationTaken", "MedicationTaken", "MedicationTaken"},
            {"UserDevices", "UserDevices", "userDevices"},
            {"DeviceClientDetails", "DeviceClienDetails", "deviceClientDetails"},
            {"DeviceClientRelationship", "DeviceClienRelationShip", "deviceClientRelationship"},
            {"ASMeasurements", "ASMeasurements", "asMeasurement"},
            {"ASMeasurementDetails", "ASMeasurementDetails", "asMeasurementDetails"},
            {"ASDeviceSettings", "ASDeviceSettings", "asDeviceSettings"},
            {"SleepMaster", "SleepMaster", "SleepMaster"},
            {"SleepDetails", "SleepDetails", "SleepDetails"},
            {"POMeasurements POMeasurement", "POMeasurement", "POMeasurements"},
            {"UserProfilePicture", "UserProfilePic", "UserProfilePicture"},
            {"PdfExportStatistics", "PdfExportStatistics", null},
            {"UserTargetWeight", "UserTargetWeight", null},
            {"UserWHRManagement", "UserWHRManagement", null},
            {"LoginActivity", "UserDeviceLoginHistory", "UserDeviceLoginHistory"},
            {"ClientManagement", "Device", "DeviceInfo"},
    };

    /** The tags the app puts into the Source of the records the cloud creates (User "USE", Settings "SET", ...). */
    private static final Map<String, String> TAGS = Map.of("User", "USE", "Settings", "SET", "GlucoseSettings", "GLS",
            "ASSettings", "ASS", "WeightSettings", "WGS", "DeviceClassDurationSettings", "DDS", "UserDeviceLoginHistory", "ULH",
            "Device", "ULH");

    /** One synchronised record: its data and the number of the change that wrote it last. */
    public static final class Rec {
        public int seq;
        public JsonObject data;
    }

    /** A mail the cloud sent: its kind (VerifyEmail, VerifyDevice, ResetPassword, Blocked, Deleted) and link. */
    public static final class Mail {
        public String to, kind, token, deviceId;
    }

    /** One account with everything the cloud keeps for it. */
    public static final class Account {
        public int userId;
        public String email, password, finalIdentifier, keyIdentifier, created;
        public long createdMillis;
        public boolean emailVerified, doubleOptIn, resetPending, deleted, updateSiteUser;
        public int failedLogins;
        /** The number of the account's user on the scales, once the cloud gave one (0: none yet). */
        public long scaleUuid;
        public int rightOfAccessStatus;
        public String rightOfAccessDate = "";
        public JsonObject profile = new JsonObject();
        public Map<String, List<Rec>> tables = new LinkedHashMap<>();

        public boolean blocked() {
            return failedLogins >= MAX_FAILED_LOGINS;
        }
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();
    /** Whether mails are also printed (the server started from its main). */
    public transient boolean printMails;
    /** Access tokens: the account and the phone (device id) each was given to. */
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    public final Map<String, String> tokenPhones = new LinkedHashMap<>();
    /** Master data by download list name (lookUp, legalInformation, obbetiaDevices, ...); not kept in the file. */
    public final transient Map<String, JsonArray> masterData = masterDataSeed();
    /** The sync version the cloud accepts: that of the app's release (ReleaseVersionMasterTable, database/schema.sql). */
    public String syncVersion = "3.0";
    /**
     * The newest release the cloud knows for the app's platform (AN), its VersionNr and OriginalVersion: by default the
     * app's own (ReleaseVersionMasterTable, database/schema.sql); a state file may name a newer one.
     */
    public int releaseVersionNr = 30;
    public String releaseVersion = "3.0";
    private int nextUserId = 1, nextSeq = 1, nextSourceDeviceId = 1;

    // ------------------------------------------------------------------ accounts

    public synchronized Account account(String email) {
        for (Account a : accounts)
            if (!a.deleted && a.email.equalsIgnoreCase(email == null ? "" : email.trim())) return a;
        return null;
    }

    Account byToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        for (Account a : accounts) if (id != null && a.userId == id && !a.deleted) return a;
        return null;
    }

    /** Creates an account; the phone it is made on is its first, confirmed phone. */
    public synchronized Account createAccount(String email, String password, JsonObject profile, String deviceId) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.email = email.trim();
        a.password = password;
        a.finalIdentifier = UUID.randomUUID().toString().toUpperCase();
        a.createdMillis = System.currentTimeMillis();
        a.created = time(a.createdMillis);
        JsonElement settings = profile.remove("Settings"), glucose = profile.remove("GlucoseSettings"),
                activity = profile.remove("ActivitySensorSettings");
        a.profile = profile;
        accounts.add(a);
        put(a, "User", userRecord(a));
        put(a, "Settings", defaults(a, "SettingsId", settings,
                "DateFormat", "dd.MM.yyyy", "TimeFormat", "24-hours", "MetricFormat", "Metric", "Language", "en-US",
                "Version", "1", "FirstDayOfWeek", 1));
        put(a, "GlucoseSettings", defaults(a, "GlucoseSettingID", glucose,
                "DisplayUnit", "mg_dL", "TargetStartValue_mmol", "6.0", "TargetEndValue_mmol", "8.8",
                "TargetStartValue_mgdl", "110.0", "TargetEndValue_mgdl", "160.0"));
        put(a, "ASSettings", defaults(a, "ASSettingsID", activity,
                "GoalSteps", 10000, "Goal", 10000, "StrideWalkCm", 70, "StrideRunCm", 90, "GoalSleep", 480));
        put(a, "WeightSettings", defaults(a, "weightSettingsID", null, "TargetWeightKg", 0, "TargetWeightLb", 0));
        // the measuring windows the app gives a new user (PersonalInfoScreen): blood pressure (class 1), glucose (class 2)
        String[][] windows = {{"1", "Morning", "05:00:00", "08:59:59"}, {"1", "Evening", "17:32:00", "20:12:59"},
                {"2", "Breakfast", "04:00:00", "09:59:59"}, {"2", "Lunch", "10:00:00", "15:59:59"},
                {"2", "Dinner", "16:00:00", "21:59:59"}, {"2", "Bedtime", "22:00:00", "03:59:59"}};
        for (String[] w : windows) {
            JsonObject window = defaults(a, "DeviceClassDurationSettingId", null, "DeviceClassId", Integer.parseInt(w[0]),
                    "Duration", w[1], "StartTime", a.created.substring(0, 11) + w[2], "EndTime", a.created.substring(0, 11) + w[3]);
            window.addProperty("DeviceClassDurationSettingId", table(a, "DeviceClassDurationSettings").size() + 1);
            put(a, "DeviceClassDurationSettings", window);
        }
        if (deviceId != null) client(a, deviceId, new JsonObject()).data.addProperty("IsVerified", true);
        return a;
    }

    private JsonObject defaults(Account a, String idName, JsonElement given, Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], json(pairs[i + 1]));
        if (given != null && given.isJsonObject())
            for (Map.Entry<String, JsonElement> e : given.getAsJsonObject().entrySet()) o.add(e.getKey(), e.getValue());
        o.addProperty(idName, a.userId);
        o.addProperty("UserId", a.userId);
        return o;
    }

    /** The User record of the sync tables: the account's profile as UserDetails reads it. */
    private JsonObject userRecord(Account a) {
        JsonObject u = a.profile.deepCopy();
        u.addProperty("UserId", a.userId);
        u.addProperty("Email", a.email);
        u.addProperty("FinalIdentifier", a.finalIdentifier);
        u.addProperty("EncryptedPassword", encryptPassword(a.password));
        u.addProperty("IsEmailVerified", a.emailVerified);
        u.addProperty("CreatedDate", a.created);
        return u;
    }

    /** The phone with this device id, as the ClientManagement record of the account (made if new). */
    Rec client(Account a, String deviceId, JsonObject request) {
        for (Rec r : table(a, "Device"))
            if (deviceId.equals(str(r.data, "DeviceId"))) return r;
        JsonObject c = new JsonObject();
        c.addProperty("DeviceId", deviceId);
        c.addProperty("SourceDeviceId", String.valueOf(nextSourceDeviceId++));
        c.addProperty("IsVerified", false);
        c.addProperty("CreatedDate", now());
        c.addProperty("Name", str(request, "Name"));
        c.addProperty("ClientHardwareModel", str(request, "PhoneModel"));
        c.addProperty("OS", str(request, "OS"));
        c.addProperty("OSVersion", str(request, "OsVersion"));
        c.addProperty("Platform", "Android");
        c.addProperty("Browser", "");
        return put(a, "Device", c);
    }

    // ------------------------------------------------------------------ passwords

    /** The password as the app keeps it: 3DES (ECB) with the MD5 of Constants.MD5_HASH_KEY, in Base64. */
    public static String encryptPassword(String password) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Constants.MD5_HASH_KEY.getBytes());
            byte[] key = new byte[24];
            System.arraycopy(md5, 0, key, 0, 16);
            System.arraycopy(md5, 0, key, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return Base64.getEncoder().encodeToString(c.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ mails

    public synchronized Mail mail(String to, String kind, String deviceId) {
        Mail m = new Mail();
        m.to = to;
        m.kind = kind;
        m.deviceId = deviceId;
        m.token = UUID.randomUUID().toString();
        mails.add(m);
        if (printMails) System.out.println("Mail to " + to + " (" + kind + "): open /mail/" + m.token);
        return m;
    }

    /** The last mail of a kind sent to an address, or null. */
    public synchronized Mail lastMail(String to, String kind) {
        Mail found = null;
        for (Mail m : mails) if (m.to.equalsIgnoreCase(to) && m.kind.equals(kind)) found = m;
        return found;
    }

    /** What following a mail's link does: confirms the address or the phone, or sets a new password. */
    public synchronized String openMail(String token, String newPassword) {
        for (Mail m : mails) {
            Account a = m.token.equals(token) ? account(m.to) : null;
            if (a == null) continue;
            switch (m.kind) {
                case "VerifyEmail":
                    a.emailVerified = true;
                    put(a, "User", userRecord(a));
                    return "E-mail address confirmed.";
                case "VerifyDevice":
                    Rec c = client(a, m.deviceId, new JsonObject());
                    c.data.addProperty("IsVerified", true);
                    c.data.addProperty("IsDeleted", false);
                    put(a, "Device", c.data);
                    return "Smartphone confirmed.";
                case "ResetPassword":
                    if (newPassword == null || newPassword.isEmpty()) return "Give the new password as ?password=...";
                    a.password = newPassword;
                    a.failedLogins = 0;
                    a.resetPending = false;
                    put(a, "User", userRecord(a));
                    return "Password changed.";
                default:
                    return m.kind;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ synchronised records

    List<Rec> table(Account a, String stem) {
        return a.tables.computeIfAbsent(stem, k -> new ArrayList<>());
    }

    /** Stores a record of a table; one with the same Source (or RecordIdentifier) is replaced. */
    synchronized Rec put(Account a, String stem, JsonObject data) {
        String id = str(data, "Source").isEmpty() ? str(data, "RecordIdentifier") : str(data, "Source");
        if (id.isEmpty()) {
            // the app's own form of a record's Source: origin, then the table's tag, then a number
            id = String.format("CLOUD%d%s%06d", a.userId, TAGS.getOrDefault(stem, "REC"), nextSeq);
            data.addProperty("Source", id);
            data.addProperty("RecordIdentifier", id);
        }
        String now = now();
        if (!data.has("GlobalTime")) data.addProperty("GlobalTime", now);
        if (!data.has("CreatedDate")) data.addProperty("CreatedDate", now);
        data.addProperty("UpdatedDate", now);
        if (!data.has("IsDeleted")) data.addProperty("IsDeleted", false);
        Rec rec = null;
        for (Rec r : table(a, stem))
            if (r.data == data || (!id.isEmpty() && id.equals(str(r.data, "Source").isEmpty()
                    ? str(r.data, "RecordIdentifier") : str(r.data, "Source")))) rec = r;
        if (rec == null) {
            rec = new Rec();
            table(a, stem).add(rec);
        }
        rec.data = data;
        rec.seq = nextSeq++;
        return rec;
    }

    /** The newest record of a table, or null. */
    JsonObject latest(Account a, String stem) {
        Rec last = null;
        for (Rec r : table(a, stem)) if (last == null || r.seq > last.seq) last = r;
        return last == null ? null : last.data;
    }

    /**
     * Upload: stores each record of jsonDataRecordsList and answers how many came per table (UploadDataCounts), and
     * the cloud's number for each scale user the phone numbered itself (cloudUUIDList).
     */
    public synchronized JsonObject upload(Account a, JsonObject request) {
        JsonObject counts = new JsonObject();
        JsonArray renumbered = new JsonArray();
        JsonArray list = request.has("jsonDataRecordsList") ? request.getAsJsonArray("jsonDataRecordsList") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject item = e.getAsJsonObject();
            String[] t = tableByName(str(item, "TableName"));
            JsonElement data = item.get("RecordData");
            if (t == null || data == null) continue;
            if (data.isJsonPrimitive()) data = JsonParser.parseString(data.getAsString());
            for (JsonElement one : data.isJsonArray() ? data.getAsJsonArray() : single(data)) {
                JsonObject record = one.getAsJsonObject();
                if ("User".equals(t[1])) record = mergeUser(a, record);
                if ("DeviceClienDetails".equals(t[1])) renumber(a, record, renumbered);
                put(a, t[1], record);
                String key = t[1] + "LastCount";
                counts.addProperty(key, counts.has(key) ? counts.get(key).getAsInt() + 1 : 1);
            }
        }
        if (renumbered.size() > 0) counts.add("cloudUUIDList", renumbered);
        return counts;
    }

    /**
     * A scale user the phone numbered itself while offline (OfflineUser, a number up to 1000000) takes the account's
     * number on the scales; the answer maps the phone's number to it by the record's Source (CloudUUID).
     */
    private void renumber(Account a, JsonObject record, JsonArray renumbered) {
        String old = str(record, "UUID");
        if (!str(record, "OfflineUser").matches("1|true") || !old.matches("[1-9]\\d*") || Long.parseLong(old) > CLOUD_UUIDS) return;
        long uuid = scaleUuid(a);
        record.addProperty("UUID", uuid);
        record.addProperty("OldUUID", Long.parseLong(old));
        JsonObject mapped = new JsonObject();
        mapped.addProperty("Old_UUID", Long.parseLong(old));
        mapped.addProperty("New_UUID", uuid);
        mapped.addProperty("Source", str(record, "Source"));
        renumbered.add(mapped);
    }

    /**
     * The number the account's user has on the scales: the one the cloud gave it or its phones uploaded, else a new
     * one above those of every account and above 1000000 (by which the app tells the cloud's numbers from those a
     * phone gives its guests and offline users).
     */
    long scaleUuid(Account user) {
        long highest = CLOUD_UUIDS, own = 0;
        for (Account a : accounts) {
            long max = a.scaleUuid;
            for (Rec r : table(a, "DeviceClienDetails"))
                if (r.data.has("UUID")) max = Math.max(max, r.data.get("UUID").getAsLong());
            highest = Math.max(highest, max);
            if (a == user) own = max;
        }
        return user.scaleUuid = own > CLOUD_UUIDS ? own : highest + 1;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** An uploaded User record changes the account's profile; address, password and identifiers stay the cloud's. */
    private JsonObject mergeUser(Account a, JsonObject record) {
        for (Map.Entry<String, JsonElement> e : record.entrySet())
            if (!e.getKey().matches("(?i)UserId|Email|Password|EncryptedPassword|FinalIdentifier|IsEmailVerified|DeviceId"))
                a.profile.add(e.getKey(), e.getValue());
        JsonObject u = userRecord(a);
        JsonObject old = latest(a, "User");
        if (old != null) u.addProperty("Source", str(old, "Source"));
        return u;
    }

    /**
     * Download: every record changed after the counters the phone sends, the new counters (objSyncDownload) and the
     * master data (each time: the phone stores it by its ids).
     */
    public synchronized JsonObject download(Account a, JsonObject request) {
        JsonObject answer = new JsonObject();
        JsonObject counters = new JsonObject();
        int total = 0;
        for (String[] t : TABLES) {
            String key = t[1] + "LastCount";
            int since = request.has(key) ? request.get(key).getAsInt() : 0;
            int last = since;
            JsonArray list = new JsonArray();
            for (Rec r : table(a, t[1])) {
                if (r.seq > since) list.add(t[2] == null ? r.data : asModel(t[2], r.data));
                last = Math.max(last, r.seq);
            }
            counters.addProperty(key, last);
            if (t[2] != null && list.size() > 0) {
                answer.add(t[2], list);
                total += list.size();
            }
        }
        answer.add("objSyncDownload", counters);
        answer.addProperty("TotalProcessRecordsCounts", total);
        for (Map.Entry<String, JsonElement> e : masterData().entrySet()) answer.add(e.getKey(), e.getValue());
        return answer;
    }

    /**
     * A record as the cloud hands it back, in the spelling and types of the app's model of its download list
     * (SynchronizationResponse's list of that name): the phone uploads its column names, flags as 0/1 and its own
     * date texts; the cloud answers each field under the model's name, flags as booleans and dates as date-times.
     */
    static JsonObject asModel(String list, JsonObject data) {
        JsonObject out = data.deepCopy();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                String text = v.getAsString();
                if (text.matches("\\d{4}-\\d{2}-\\d{2}")) out.addProperty(e.getKey(), text + "T00:00:00");
                else if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(\\.\\d+)?")) out.addProperty(e.getKey(), text.replace(' ', 'T'));
            }
        }
        try {
            Type type = SynchronizationResponse.class.getDeclaredField(list).getGenericType();
            for (Class<?> c = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0]; c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    String name = f.getName();
                    if (!out.has(name))
                        for (Map.Entry<String, JsonElement> e : data.entrySet())
                            if (e.getKey().equalsIgnoreCase(name)) out.add(name, out.get(e.getKey()));
                    JsonElement v = out.get(name);
                    if ((f.getType() == boolean.class || f.getType() == Boolean.class) && v != null && v.isJsonPrimitive()
                            && v.getAsJsonPrimitive().isNumber())
                        out.addProperty(name, v.getAsDouble() != 0);
                }
        } catch (NoSuchFieldException e) {
            // a list the app's response does not name: sent as kept
        }
        return out;
    }

    /** Master data download: look-ups, legal texts, devices, device class texts and the other download-only tables. */
    public synchronized JsonObject masterData() {
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonArray> e : masterData.entrySet())
            if (e.getValue().size() > 0) answer.add(e.getKey(), e.getValue());
        return answer;
    }

    /**
     * The master data a new cloud holds: the app's bundled look-ups (src/main/assets/LookUp.json, when run from the
     * project), the legal texts the screens show, the info texts of the device classes' info pages and the devices the
     * pairing screens serve.
     */
    private static Map<String, JsonArray> masterDataSeed() {
        Map<String, JsonArray> m = new LinkedHashMap<>();
        String now = now();
        JsonArray lookUp = new JsonArray();
        try {
            Path bundled = Path.of("src/main/assets/LookUp.json");
            if (Files.exists(bundled))
                for (JsonElement e : JsonParser.parseString(Files.readString(bundled)).getAsJsonArray()) {
                    JsonObject l = e.getAsJsonObject().deepCopy();
                    l.addProperty("LookupId", lookUp.size() + 1);
                    l.addProperty("IsDeleted", l.has("IsDeleted") && l.get("IsDeleted").getAsInt() != 0);
                    l.addProperty("Source", "LU" + (lookUp.size() + 1));
                    l.addProperty("GlobalTime", now);
                    l.addProperty("CreatedDate", now);
                    lookUp.add(l);
                }
        } catch (Exception e) {
            lookUp = new JsonArray();
        }
        m.put("lookUp", lookUp);
        JsonArray legal = new JsonArray();
        // each text under the type its screen reads: PrivacyPolicy is the screen titled Imprint, TermsOfSale the one
        // titled Privacy, GDPR the consent; the first ten rows, with these Ids, are those the app's schema.sql ships
        String[][] texts = {
                {"GDPR", "Data privacy: your measurements and profile are stored in your account and used only to show them to you.",
                        "Datenschutz: Ihre Messwerte und Ihr Profil werden in Ihrem Konto gespeichert und nur Ihnen angezeigt."},
                {"PrivacyPolicy", "Imprint: Health Coach app and cloud.", "Impressum: Health Coach App und Cloud."},
                {"TermsOfUse", "Terms of use: this app shows your measurements; it gives no medical advice.",
                        "Nutzungsbedingungen: Diese App zeigt Ihre Messwerte an; sie gibt keinen medizinischen Rat."},
                {"TermsOfSale", "Privacy policy: we keep your data only for the services of this app.",
                        "Datenschutzerklärung: Wir speichern Ihre Daten nur für die Dienste dieser App."},
                {"Disclaimer", "Disclaimer: ask your doctor before acting on a measurement.",
                        "Haftungsausschluss: Fragen Sie Ihren Arzt, bevor Sie aufgrund eines Messwerts handeln."},
                {"Imprint", "Imprint: Health Coach app and cloud.", "Impressum: Health Coach App und Cloud."}};
        for (String[] t : texts)
            for (int c = 0; c < 2; c++) {
                JsonObject l = new JsonObject();
                l.addProperty("Id", legal.size() + 1);
                l.addProperty("Type", t[0]);
                l.addProperty("Culture", c == 0 ? "en-US" : "de-DE");
                l.addProperty("Info", "<p>" + t[c + 1] + "</p>");
                l.addProperty("CreatedDate", now);
                l.addProperty("GlobalTime", now);
                l.addProperty("IsDeleted", false);
                legal.add(l);
            }
        m.put("legalInformation", legal);
        JsonArray devices = new JsonArray();
        // the blood-pressure monitors, as SplashScreen writes them for a phone without this download
        String[][] kinds = {{"1", "SBM67", "BPM Smart"}, {"1", "SBM37", "Sanitas SBM37"}, {"1", "SBC53", "SBC53"}};
        for (String[] k : kinds) {
            JsonObject d = new JsonObject();
            d.addProperty("ID", devices.size() + 1);
            d.addProperty("DeviceClass", Integer.parseInt(k[0]));
            d.addProperty("DeviceCategory", k[1]);
            d.addProperty("DeviceName", k[2]);
            d.addProperty("CreatedDate", now);
            d.addProperty("GlobalTime", now);
            d.addProperty("IsDeleted", false);
            d.addProperty("Source", "OD" + (devices.size() + 1));
            devices.add(d);
        }
        m.put("obbetiaDevices", devices);
        JsonArray info = new JsonArray();
        String[][] infoTexts = {
                {"BloodPressure_New", "Blood pressure: measure at rest, seated, at the same time each day; the cuff at heart level.",
                        "Blutdruck: in Ruhe und im Sitzen messen, jeden Tag zur gleichen Zeit; die Manschette auf Herzhöhe."},
                {"ActivitySensor_New", "Activity: the sensor counts your steps and distance and the time you were active.",
                        "Aktivität: Der Sensor zählt Ihre Schritte, die Strecke und die Zeit, in der Sie aktiv waren."},
                {"Sleep_New", "Sleep: the sensor tells deep and light sleep and the times you were awake.",
                        "Schlaf: Der Sensor unterscheidet Tief- und Leichtschlaf und die Zeiten, in denen Sie wach waren."}};
        for (String[] t : infoTexts)
            for (int c = 0; c < 2; c++) {
                JsonObject d = new JsonObject();
                d.addProperty("Id", info.size() + 1);
                d.addProperty("Type", t[0]);
                d.addProperty("Culture", c == 0 ? "en-US" : "de-DE");
                d.addProperty("Info", "<p>" + t[c + 1] + "</p>");
                d.addProperty("CreatedDate", now);
                d.addProperty("IsDeleted", false);
                info.add(d);
            }
        m.put("deviceClassInfo", info);
        JsonArray catalogue = new JsonArray();
        // each device under the id the app looks it up by, its class (DeviceDataHelper: 1 blood pressure, 3 scale,
        // 4 activity) and how many users it keeps
        for (HealthCoachDeviceId id : HealthCoachDeviceId.values()) {
            String name = id.name();
            JsonObject d = new JsonObject();
            d.addProperty("DeviceId", id.getValue());
            d.addProperty("DeviceName", name);
            d.addProperty("DeviceClassId", name.startsWith("SBM") || name.equals("SBC53") ? 1 : name.startsWith("SBF") ? 3 : 4);
            d.addProperty("NoOfSupportedUsers", name.startsWith("SBF") ? 8 : name.equals("SBM67") ? 4 : name.equals("SAS75") ? 1 : 2);
            d.addProperty("Sequence", catalogue.size() + 1);
            d.addProperty("IsAndroidDevice", true);
            d.addProperty("IsDeleted", false);
            d.addProperty("CreatedDate", now);
            catalogue.add(d);
        }
        m.put("devices", catalogue);
        return m;
    }

    private static String[] tableByName(String name) {
        for (String[] t : TABLES) for (String n : t[0].split(" ")) if (n.equalsIgnoreCase(name)) return t;
        return null;
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonElement json(Object value) {
        return new Gson().toJsonTree(value);
    }

    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    // ------------------------------------------------------------------ file

    /** Reads a state written by save, or an empty state when the file is missing. */
    public static CloudState load(Path file) throws java.io.IOException {
        if (file == null || !Files.exists(file)) return new CloudState();
        return new Gson().fromJson(Files.readString(file), CloudState.class);
    }

    public synchronized void save(Path file) throws java.io.IOException {
        if (file != null) Files.writeString(file, new Gson().toJson(this));
    }

}
