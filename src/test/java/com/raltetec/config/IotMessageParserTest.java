package com.raltetec.config;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.raltetec.models.BoilerMode;
import com.raltetec.models.RaltetecSchedule;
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
        assertEquals(21.0f, t.getTargetTemperature(), 0f);
        assertEquals(-3.5f, t.getExternalTemperature(), 0f);
        assertEquals(BoilerMode.WINTER, t.getModalita());
    }

    @Test
    public void payloadCarriesTheSetPointAndTheModeAsTheDeviceReadsThem() throws Exception {
        String shadow = shadow("gw-parser-2", null);
        RaltetecTemperature t = parser.parseTemperature(shadow, "UD1", "gw-parser-2");
        RaltetecSchedule s = parser.parseSchedule(shadow, "UD1", "gw-parser-2", t.getTempOff());
        t.setTargetTemperature(22.0f);
        t.setModalita(BoilerMode.SUMMER);

        JSONObject desired = new JSONObject(parser.getPayload(shadow, "UD1", s, t, false, false, "gw-parser-2",
                IIotMessageParser.ResetAwayStatus.NONE)).getJSONObject("state").getJSONObject("desired");
        byte[] union = Base64.decode(desired.getString("UD1"), Base64.DEFAULT);
        assertEquals(220, (union[2] & 0xFF) | (union[3] & 0xFF) << 8);
        assertEquals(0xFF - 2, union[15] & 0xFF);                // SUMMER is written as 0xFF - 2
        assertEquals(112, Base64.decode(desired.getString("UD1_C"), Base64.DEFAULT).length);
    }
}
