/*
 * Checks answer rules and inspections built from JSON or from stored values. It covers number
 * bounds when "min" or "precision" is absent, and mandatory photos on answers read back from
 * storage. It also covers percentage thresholds held as Double, and an inspection surviving a JSON
 * round trip when its vehicle has no call sign.
 */
package com.calsatra.push.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InspectionRulesTest {

    @Test
    public void numberWithoutMinimumTakesZeroAndNegativeAnswers() throws Exception {
        AnswerRule rule = new AnswerRule(new JSONObject()
                .put("hash", "q").put("type", 2).put("max", 12).put("precision", 1));
        // getMin and getMax return Object, so they are cast to Float; with no "min" key the test
        // still expects both zero and a negative value to fall between the bounds.
        float min = (Float) rule.getMin();
        float max = (Float) rule.getMax();
        assertTrue(rule.isBetween(0f, min, max));
        assertTrue(rule.isBetween(-3.5f, min, max));
        assertEquals("", rule.describeRange(-3.5f, min, max));
        // With only a maximum, the bounds text names just the upper limit, printed as a float (12
        // becomes 12.0).
        assertEquals("Value <= 12.0", rule.describeBounds(min, max));
    }

    @Test
    public void numberWithoutPrecisionDescribesItsBounds() throws Exception {
        AnswerRule rule = new AnswerRule(new JSONObject()
                .put("hash", "q").put("type", 2).put("min", 0).put("max", 12));
        // Integer bounds 0 and 12 come out as 0.0 and 12.0 even with no "precision" key.
        assertEquals("Value 0.0 ~ 12.0", rule.describeBounds(rule.getMin(), rule.getMax()));
    }

    @Test
    public void storedAnswerWithoutPhotoStillNeedsTheMandatoryPhoto() throws Exception {
        AnswerRule rule = new AnswerRule(new JSONObject()
                .put("hash", "q").put("type", 1).put("pass_value", true).put("mandatory_photo_fail", true));
        // An answer read back from the database has "" for no photo.
        CheckValue stored = new CheckValue(new JSONObject().put("mBoolValue", false).put("mComment", "cracked"));
        assertTrue(rule.isFailed(stored));
        assertFalse(rule.isFlagged(stored));
        // The same false answer with a photo path is not failed, so the missing photo alone
        // decides the result above.
        assertFalse(rule.isFailed(new CheckValue(false, "cracked", "/photos/1.jpeg")));
    }

    @Test
    public void percentageThresholdsReadBackFromStorageStillJudge() {
        // InspectionForm rebuilds the rules from the database with Double bounds and thresholds.
        AnswerRule rule = new AnswerRule(0.0, 100.0, 25.0, null, 5, "q", "Fuel", "", "tag", 3, null, 0,
                false, false, false, false);
        // With 25.0 in the threshold slot, a reading of 10 evaluates to TRUE and 50 to FALSE, both
        // as Boolean objects.
        assertEquals(Boolean.TRUE, rule.evaluate(new CheckValue(10, null, null)));
        assertEquals(Boolean.FALSE, rule.evaluate(new CheckValue(50, null, null)));
        AnswerRule noThresholds = new AnswerRule(0.0, 100.0, null, null, 5, "q", "Fuel", "", "tag", 3, null, 0,
                false, false, false, false);
        // Without thresholds the rule gives no verdict at all: null rather than FALSE.
        assertNull(noThresholds.evaluate(new CheckValue(10, null, null)));
    }

    @Test
    public void inspectionOfVehicleWithoutCallSignReadsBack() throws Exception {
        Vehicle vehicle = new Vehicle(new JSONObject().put("hash", "veh-1").put("plate_number", "LM21 KLM"));
        Template template = new Template(new JSONObject().put("hash", "tpl-1").put("title", "Daily check"));
        Inspection inspection = new Inspection("insp-1", vehicle, template, 100, 200, null, new ArrayList<>(), 2);

        // The inspection is written with toJsonString and parsed back; its null call sign must
        // read back as null.
        Inspection read = new Inspection(new JSONObject(inspection.toJsonString()));

        assertEquals("veh-1", read.getVehicle().getHash());
        assertNull(read.getVehicle().getCallSign());
        assertEquals("LM21 KLM", read.getVehicle().getPlateNumber());
        assertEquals(2, read.getStatus());
    }
}
