/*
 * Tests VIN decoding and model lookup through the page interface. decodeVin takes a pattern with
 * '*' in the check-digit position. The same text with a digit there is refused, and an unknown
 * maker prefix gives an empty object. models answers a JSON array, which is empty when the make
 * has extra characters or the year has two digits.
 */
package com.beldeto.auto;

import static com.beldeto.auto.Screen.error;
import static com.beldeto.auto.Screen.ok;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleDirectoryTest {
    @Test public void decodeTakesOnlyThePattern() throws Exception {
        MainActivity.Page app = new Screen().app;
        JSONObject car = (JSONObject) ok(app.decodeVin("1HGCP268*8A"));
        // make, model and year come back as separate string fields, joined here to compare in one
        // step.
        assertEquals("HONDA Accord 2008", car.getString("make") + " " + car.getString("model") + " " + car.getString("year"));
        assertEquals("车型特征格式无效", error(app.decodeVin("1HGCP26808A")));
        assertEquals(0, ((JSONObject) ok(app.decodeVin("ZZZCP268*8A"))).length());
    }

    @Test public void modelsLeaveOutOtherMakes() throws Exception {
        MainActivity.Page app = new Screen().app;
        assertEquals("[\"75\"]", ok(app.models("Rover", "2003")).toString());
        assertEquals("[]", ok(app.models("Rover;", "2003")).toString());
        assertEquals("[]", ok(app.models("Rover", "03")).toString());
    }
}
