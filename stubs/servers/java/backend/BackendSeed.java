/*
 * Part of the stand-in for the app's backend (see BackendServer): what an organisation has set up
 * before its devices register (its features and settings, its fleet and inspection templates,
 * the countries with incident alerts and threat reports). Everything the backend answers is
 * computed from this and from what the devices send.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class BackendSeed {
    private BackendSeed() {
    }

    public static BackendState create() {
        try {
            BackendState state = new BackendState();
            state.enterpriseKeys.add("FIELD-OPS-2024");
            state.defaultAppSettings = new JSONObject()
                    .put("polling", new JSONObject().put("enabled", true).put("locked", false))
                    .put("tracking", new JSONObject().put("enabled", true).put("interval_seconds", 900)
                            .put("interval_locked", false).put("locked", false))
                    .put("emergency", new JSONObject().put("interval_seconds", 15).put("interval_locked", true))
                    .put("shake_for_emergency", new JSONObject().put("enabled", true).put("level", "med").put("locked", false))
                    .put("heartbeat", new JSONObject().put("enabled", true).put("interval_seconds", 86400))
                    .put("contacts", new JSONArray()
                            .put(new JSONObject().put("title", "Monitoring team").put("phone", "+15550100024").put("default", true))
                            .put(new JSONObject().put("title", "Site manager").put("phone", "+15550100042").put("default", false)));
            state.logo = solidPng(0x1E5AA8);

            state.addTag("tag-safety", "Safety", "#D32F2F", "Affects the safety of the vehicle", "Take the vehicle off the road");
            state.addTag("tag-service", "Service", "#F9A825", "Needs service soon", "Book a service");

            state.addGroup("grp-vans", "Vans");
            state.addVehicle("grp-vans", "veh-van-1", "VAN 1", "KX19 ABC", "Van");
            state.addVehicle("grp-vans", "veh-van-2", "VAN 2", "KX20 DEF", "Van");
            state.addGroup("grp-trucks", "Trucks");
            state.addVehicle("grp-trucks", "veh-truck-1", "TRUCK 1", "LM18 GHJ", "Truck");
            state.addVehicle("grp-trucks", "veh-truck-2", null, "LM21 KLM", null);

            state.addTemplate("tpl-daily", "Daily check", "Before the first trip of the day", "grp-vans", "grp-trucks");
            state.addQuestion("tpl-daily", "Outside", question("q-lights", "Lights work", 1, "tag-safety")
                    .put("pass_value", true).put("mandatory_comment_fail", true).put("mandatory_photo_fail", true));
            state.addQuestion("tpl-daily", "Outside", question("q-tyre", "Tyre tread depth (mm)", 2, "tag-safety")
                    .put("min", 0).put("max", 12).put("min_threshold", 1.6).put("precision", 1));
            state.addQuestion("tpl-daily", "Inside", question("q-fuel", "Fuel level", 3, "tag-service")
                    .put("min", 0).put("max", 100).put("step", 5).put("min_threshold", 25));
            state.addQuestion("tpl-daily", "Inside", question("q-brakes", "Brakes", 4, "tag-safety")
                    .put("pass_value", true).put("mandatory_comment_fail", true));
            state.addTemplate("tpl-load", "Load check", "Before a loaded trip", "grp-trucks");
            state.addQuestion("tpl-load", "Load", question("q-straps", "Load strapped down", 1, "tag-safety")
                    .put("pass_value", true).put("mandatory_photo_pass", true));
            state.addQuestion("tpl-load", "Load", question("q-weight", "Load weight (t)", 2, "tag-service")
                    .put("max", 40).put("max_threshold", 32).put("precision", 2));

            long now = BackendState.now();
            state.addCountry("france", "France");
            state.addAlert("france", "Transport strike", "Rail and bus services are disrupted in Paris.",
                    2.3522, 48.8566, "transport", "Transport", now - 3 * 3600);
            state.addAlert("france", "Demonstration", "A large demonstration is planned in Lyon.",
                    4.8357, 45.7640, "civil-unrest", "Civil unrest", now - 26 * 3600);
            state.addThreatReport("france", "Crime", "Pickpocketing is common in tourist areas.", 2);
            state.addThreatReport("france", "Terrorism", "The threat level is raised at public events.", 3);
            state.addCountry("kenya", "Kenya");
            state.addAlert("kenya", "Flooding", "Heavy rain has flooded roads in Nairobi.",
                    36.8219, -1.2921, "weather", "Weather", now - 50 * 60);
            state.addThreatReport("kenya", "Crime", "Street crime is high in city centres after dark.", 4);
            state.addThreatReport("kenya", "Health", "Malaria is present outside the highlands.", 3);
            state.addCountry("united-kingdom", "United Kingdom");
            state.addAlert("united-kingdom", "Storm", "High winds are expected on the west coast.",
                    -3.1883, 55.9533, "weather", "Weather", now - 5 * 3600);
            state.addThreatReport("united-kingdom", "Crime", "Crime levels are moderate.", 2);
            return state;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject question(String hash, String title, int type, String tag) throws JSONException {
        return new JSONObject().put("hash", hash).put("title", title).put("desc", "").put("type", type).put("tag", tag)
                .put("mandatory_comment_pass", false).put("mandatory_comment_fail", false)
                .put("mandatory_photo_pass", false).put("mandatory_photo_fail", false);
    }

    private static byte[] solidPng(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
