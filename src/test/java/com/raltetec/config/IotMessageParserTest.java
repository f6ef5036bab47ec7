package com.raltetec.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.raltetec.models.BoilerMode;
import com.raltetec.models.RaltetecSchedule;
import com.raltetec.models.RaltetecSensor;
import com.raltetec.models.RaltetecTemperature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GatewayStub;
import stubs.IotDataStub;
import stubs.Stubs;

/** The shadow rules the main screen rests on, on a shadow the gateway stand-in reports. */
@RunWith(RobolectricTestRunner.class)
public class IotMessageParserTest {
    private final IotMessageParser parser = new IotMessageParser();

    private static String shadow(String thing, String change) {
        Stubs.start();
        GatewayStub.seed(thing);
        if (change != null) GatewayStub.report(thing, change);
        return IotDataStub.shadow(thing);
    }

    @Test
    public void temperaturesAreTenthsAndTheOutsideOneIsSigned() {
        String shadow = shadow("gw-parser-1", "{\"UD1\":{\"ambient\":19.5,\"external\":-3.5}}");
        RaltetecTemperature t = parser.parseTemperature(shadow, "UD1", "gw-parser-1");
        assertEquals(19.5f, t.getAmbientTemperature(), 0f);
        // The change leaves the target and the mode alone, so 21.0 and WINTER here come from the
        // seeded shadow.
        assertEquals(21.0f, t.getTargetTemperature(), 0f);
        assertEquals(-3.5f, t.getExternalTemperature(), 0f);
        assertEquals(BoilerMode.WINTER, t.getModalita());
    }

    @Test
    public void payloadCarriesTheSetPointAndTheModeAsTheDeviceReadsThem() throws Exception {
        String shadow = shadow("gw-parser-2", null);
        RaltetecTemperature t = parser.parseTemperature(shadow, "UD1", "gw-parser-2");
        // The schedule parse takes the tempOff value from the parsed temperature, so
        // parseTemperature has to run first.
        RaltetecSchedule s = parser.parseSchedule(shadow, "UD1", "gw-parser-2", t.getTempOff());
        t.setTargetTemperature(22.0f);
        t.setModalita(BoilerMode.SUMMER);

        JSONObject desired = new JSONObject(parser.getPayload(shadow, "UD1", s, t, false, false, "gw-parser-2",
                IIotMessageParser.ResetAwayStatus.NONE)).getJSONObject("state").getJSONObject("desired");
        byte[] union = Base64.decode(desired.getString("UD1"), Base64.DEFAULT);
        // The set point is 16 bits, little-endian, in bytes 2 and 3: 22.0 °C is 220 tenths, low
        // byte 220 and high byte 0.
        assertEquals(220, (union[2] & 0xFF) | (union[3] & 0xFF) << 8);
        assertEquals(0xFF - 2, union[15] & 0xFF);                // SUMMER is written as 0xFF - 2
        // The calendar block UD1_C is expected to be 112 bytes long.
        assertEquals(112, Base64.decode(desired.getString("UD1_C"), Base64.DEFAULT).length);
    }

    @Test
    public void payloadsKeepTheBoilerParametersTheAwayModeAndTheSensor() throws Exception {
        // The reported away value of 2 must come back out of both payloads, at bits 5 and 6 of
        // byte 19.
        String shadow = shadow("gw-parser-3", "{\"UD1\":{\"away\":2}}");
        RaltetecTemperature t = parser.parseTemperature(shadow, "UD1", "gw-parser-3");
        RaltetecSchedule s = parser.parseSchedule(shadow, "UD1", "gw-parser-3", t.getTempOff());
        t.setTempWaterMin(400);
        t.setBandaProporzionaleMTA(20);
        RaltetecSensor sensor = new RaltetecSensor();
        sensor.setPosition("UD2");
        t.setSensor(sensor);

        JSONObject desired = new JSONObject(parser.getPayload(shadow, "UD1", s, t, false, false, "gw-parser-3",
                IIotMessageParser.ResetAwayStatus.NONE)).getJSONObject("state").getJSONObject("desired");
        JSONObject preset = new JSONObject(parser.getPayloadForPreset(shadow, "UD1", "gw-parser-3", t, s, 1,
                null, null, null, false, false, false)).getJSONObject("state").getJSONObject("desired");
        // Both the plain payload and the preset payload are checked the same way, so neither drops
        // these values.
        for (JSONObject payload : new JSONObject[] {desired, preset}) {
            byte[] union = Base64.decode(payload.getString("UD1"), Base64.DEFAULT);
            // 400 is 0x190, so byte 50 holds 0x90 and byte 51 holds 0x01.
            assertEquals(400, (union[50] & 0xFF) | (union[51] & 0xFF) << 8);
            assertEquals(20, union[55]);
            assertEquals(2, (union[19] >> 5) & 3);                   // away mode (location)
            // The sensor set at position "UD2" must add a UD2 key to the desired state.
            assertTrue(payload.has("UD2"));
        }
    }
}
