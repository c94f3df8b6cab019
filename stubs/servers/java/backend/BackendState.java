/*
 * Stand-in for the app's backend (the monitoring service it talks to), which can't be had here:
 * the state it keeps. BackendServer answers the app's calls from it, and tests read from it what
 * the app sent. Every method is synchronized: the server answers on several threads.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendState {
    /** Seconds before another registration token or SMS code may be sent. */
    public static final int RESEND_SECONDS = 60;

    private final SecureRandom random = new SecureRandom();
    private int nextTrackerNumber = 1;
    private int nextMessageId = 1;

    // The organisation the devices register with.
    public String clientName = "Field Operations";
    public int clientId = 24;
    /**
     * The organisation's paid plan, which every registration gets: the plainest tier the app knows
     * (t1) unless a test, or the user starting the server, sets another.
     */
    public String tierLevel = "t1";
    /**
     * The organisation's own features list, by the names FeatureFlags reads, which then decides the
     * app's features; sent only when it names some, else the app's features follow the tier.
     */
    public final List<String> appFeatures = new ArrayList<>();
    public String textNumber = "+15550100024";
    public String gsiContactName = "Security Desk";
    public String gsiContactPhone = "+15550100911";
    public final Set<String> enterpriseKeys = new HashSet<>();
    public JSONObject defaultAppSettings = new JSONObject();
    public byte[] logo = new byte[0];

    // Registration: the tokens sent to each email, the trackers made, the devices' requests.
    public final Map<String, String> registrationTokens = new LinkedHashMap<>();
    public final Map<String, Long> tokenSentAt = new LinkedHashMap<>();
    public final Map<String, Tracker> trackers = new LinkedHashMap<>();

    // The fleet: groups of vehicles, the templates each group uses, their questions and tags.
    public final Map<String, VehicleGroup> groups = new LinkedHashMap<>();
    public final Map<String, Template> templates = new LinkedHashMap<>();
    public final Map<String, JSONObject> tags = new LinkedHashMap<>();
    /** Uploaded inspections by their hash, in the order they came. */
    public final Map<String, JSONObject> inspections = new LinkedHashMap<>();
    /** Uploaded photos: inspection hash, then question hash, then the JPEG bytes. */
    public final Map<String, Map<String, byte[]>> photos = new LinkedHashMap<>();

    // Incidents: the countries one can subscribe to, their alerts and threat reports.
    public final Map<String, Country> countries = new LinkedHashMap<>();

    public static final class Tracker {
        public final String trackerId;
        public final String email;
        public final String deviceId;
        public boolean active = true;
        public boolean enterprise;
        public String firstName;
        public String lastName;
        public String appVersion;
        public String osVersion;
        public String pushId;
        public String bundleId;
        public JSONObject settings;
        public boolean emergency;
        public final List<JSONObject> reports = new ArrayList<>();
        public final List<JSONObject> geofenceAcks = new ArrayList<>();
        public final Map<String, JSONObject> geofencePolls = new LinkedHashMap<>();
        public final Map<Integer, Message> messages = new LinkedHashMap<>();
        public String smsNumber;
        public String smsCountryCode;
        public String smsCarrier;
        public String smsCode;
        public long smsCodeSentAt;
        public boolean smsVerified;

        Tracker(String trackerId, String email, String deviceId) {
            this.trackerId = trackerId;
            this.email = email;
            this.deviceId = deviceId;
        }
    }

    /** A message of the monitoring team to a device, and what the device said of it. */
    public static final class Message {
        public final int id;
        public final long timestamp;
        public final Integer cannedId;
        public final String text;
        /** 0 queued, 1 delivered, then the status the device sends: 2 read, 3 archived. */
        public int status;

        Message(int id, long timestamp, Integer cannedId, String text) {
            this.id = id;
            this.timestamp = timestamp;
            this.cannedId = cannedId;
            this.text = text;
        }
    }

    public static final class VehicleGroup {
        public final String hash;
        public final String name;
        public final List<JSONObject> vehicles = new ArrayList<>();
        public final List<String> templateHashes = new ArrayList<>();

        VehicleGroup(String hash, String name) {
            this.hash = hash;
            this.name = name;
        }
    }

    public static final class Template {
        public final String hash;
        public final String title;
        public final String desc;
        /** Sections in order: title, then its questions as the app reads them. */
        public final Map<String, List<JSONObject>> sections = new LinkedHashMap<>();

        Template(String hash, String title, String desc) {
            this.hash = hash;
            this.title = title;
            this.desc = desc;
        }
    }

    public static final class Country {
        public final String slug;
        public final String title;
        public final List<JSONObject> alerts = new ArrayList<>();
        public final List<JSONObject> threatReports = new ArrayList<>();

        Country(String slug, String title) {
            this.slug = slug;
            this.title = title;
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- what the organisation sets up (the seed and the tests) ----

    public synchronized String issueToken(String email) {
        String token = String.format("%06d", random.nextInt(1000000));
        registrationTokens.put(email, token);
        tokenSentAt.put(email, now());
        System.out.println("[backend] registration token for " + email + ": " + token);
        return token;
    }

    public synchronized VehicleGroup addGroup(String hash, String name) {
        VehicleGroup group = new VehicleGroup(hash, name);
        groups.put(hash, group);
        return group;
    }

    public synchronized void addVehicle(String groupHash, String hash, String callSign, String plateNumber, String type) {
        JSONObject vehicle = new JSONObject();
        try {
            vehicle.put("hash", hash);
            vehicle.put("call_sign", callSign);
            vehicle.put("plate_number", plateNumber);
            vehicle.put("type", type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        groups.get(groupHash).vehicles.add(vehicle);
    }

    public synchronized void addTag(String hash, String title, String color, String desc, String failResponse) {
        JSONObject tag = new JSONObject();
        try {
            tag.put("hash", hash);
            tag.put("title", title);
            tag.put("color", color);
            tag.put("desc", desc);
            tag.put("fail_response", failResponse);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        tags.put(hash, tag);
    }

    public synchronized Template addTemplate(String hash, String title, String desc, String... groupHashes) {
        Template template = new Template(hash, title, desc);
        templates.put(hash, template);
        for (String groupHash : groupHashes) {
            groups.get(groupHash).templateHashes.add(hash);
        }
        return template;
    }

    /** Adds a question (the keys the app reads: hash, title, type, tag, bounds, mandatory flags...) to a section. */
    public synchronized void addQuestion(String templateHash, String section, JSONObject question) {
        templates.get(templateHash).sections.computeIfAbsent(section, s -> new ArrayList<>()).add(question);
    }

    public synchronized Country addCountry(String slug, String title) {
        Country country = new Country(slug, title);
        countries.put(slug, country);
        return country;
    }

    /** An alert in a country, reported at the given time (epoch seconds), at point [lng, lat]. */
    public synchronized void addAlert(String countrySlug, String title, String detail, double longitude, double latitude,
                                      String riskSlug, String riskTitle, long reportedAt) {
        Country country = countries.get(countrySlug);
        try {
            JSONObject alert = new JSONObject();
            int id = 0;
            for (Country c : countries.values()) {
                id += c.alerts.size();
            }
            alert.put("id", id + 1);
            alert.put("slug", countrySlug + "-" + (id + 1));
            alert.put("title", title);
            alert.put("detail", detail);
            alert.put("point", new JSONArray().put(longitude).put(latitude));
            alert.put("riskType", new JSONObject().put("slug", riskSlug).put("title", riskTitle));
            alert.put("reportedAt", reportedAt);
            alert.put("geography", new JSONObject().put("title", country.title));
            country.alerts.add(alert);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A section of a country's threat report, rated 1 (low) to 5 (extreme). */
    public synchronized void addThreatReport(String countrySlug, String title, String description, int rate) {
        try {
            countries.get(countrySlug).threatReports.add(new JSONObject()
                    .put("title", title).put("contentDescription", description).put("rate", rate));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The monitoring team writes to a device; it gets the message on its next fetch. */
    public synchronized int sendMessage(String trackerId, String text, Integer cannedId) {
        Message message = new Message(nextMessageId++, now(), cannedId, text);
        trackers.get(trackerId).messages.put(message.id, message);
        return message.id;
    }

    /** The monitoring team asks a device whether it is inside an area (sent to it by push). */
    public synchronized void addGeofencePoll(String trackerId, String pollId, String name, double latitude, double longitude,
                                             int radiusMetres, int durationSeconds) {
        try {
            trackers.get(trackerId).geofencePolls.put(pollId, new JSONObject()
                    .put("poll_id", pollId).put("name", name)
                    .put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude))
                    .put("radius_m", String.valueOf(radiusMetres)).put("duration_seconds", String.valueOf(durationSeconds)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void removeGeofencePoll(String trackerId, String pollId) {
        trackers.get(trackerId).geofencePolls.remove(pollId);
    }

    public synchronized void deactivate(String trackerId) {
        trackers.get(trackerId).active = false;
    }

    // ---- what the devices ask ----

    public synchronized Tracker tracker(String trackerId) {
        return trackerId == null ? null : trackers.get(trackerId);
    }

    /** The active tracker of this id, or null: the device is then answered 422 (deactivated). */
    public synchronized Tracker activeTracker(String trackerId) {
        Tracker tracker = tracker(trackerId);
        return tracker != null && tracker.active ? tracker : null;
    }

    public synchronized Tracker trackerOfEmail(String email) {
        for (Tracker tracker : trackers.values()) {
            if (tracker.active && tracker.email.equalsIgnoreCase(email)) {
                return tracker;
            }
        }
        return null;
    }

    /** Registers a device for the email: its earlier device, if any, is deactivated. */
    public synchronized Tracker register(String email, String deviceId) {
        Tracker previous = trackerOfEmail(email);
        if (previous != null) {
            previous.active = false;
        }
        String trackerId = String.format("3524%011d", nextTrackerNumber++);
        Tracker tracker = new Tracker(trackerId, email, deviceId);
        tracker.settings = defaultAppSettings;
        trackers.put(trackerId, tracker);
        return tracker;
    }

    /** Failed registration attempts of an email within the last minute. */
    public final Map<String, List<Long>> failedRegistrations = new LinkedHashMap<>();
    public static final int MAX_FAILED_REGISTRATIONS = 5;

    public synchronized void failedRegistration(String email) {
        failedRegistrations.computeIfAbsent(email, e -> new ArrayList<>()).add(now());
    }

    /** Seconds the email must wait before trying to register again (0: it may try now). */
    public synchronized long registrationWait(String email) {
        List<Long> failures = failedRegistrations.getOrDefault(email, new ArrayList<>());
        failures.removeIf(at -> at + 60 <= now());
        return failures.size() < MAX_FAILED_REGISTRATIONS ? 0 : failures.get(0) + 60 - now();
    }

    public synchronized String newSmsCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** Uploaded inspections of a vehicle with a template, the newest last. */
    public synchronized List<JSONObject> inspectionsOf(String vehicleHash, String templateHash) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject inspection : inspections.values()) {
            if (vehicleHash.equals(inspection.optString("vehicle")) && templateHash.equals(inspection.optString("template"))) {
                found.add(inspection);
            }
        }
        found.sort((a, b) -> Long.compare(a.optLong("end"), b.optLong("end")));
        return found;
    }

    /** The question of a template with this hash, or null. */
    public synchronized JSONObject question(String templateHash, String questionHash) {
        Template template = templates.get(templateHash);
        if (template == null) {
            return null;
        }
        for (List<JSONObject> questions : template.sections.values()) {
            for (JSONObject question : questions) {
                if (question.optString("hash").equals(questionHash)) {
                    return question;
                }
            }
        }
        return null;
    }
}
