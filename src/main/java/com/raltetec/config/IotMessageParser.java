/*
 * Converts between the gateway's device-shadow JSON and the app's models. Each shadow entry holds
 * a Base64 byte block. The nested classes decode and encode three kinds of block: a unit block
 * under the unit's id and under UD1–UD3, a 112-byte chrono block under the id plus "_C", and a
 * 50-byte UDVER block. The parse methods read the "state.reported" section into
 * RaltetecTemperature, RaltetecSchedule or preset data. The payload methods re-encode the edited
 * models into a "state.desired" section, first reading the current reported chrono so the bytes
 * the models don't carry are kept.
 */
package com.raltetec.config;

import android.util.Base64;
import android.util.Log;

import com.raltetec.models.BoilerMode;
import com.raltetec.models.RaltetecSchedule;
import com.raltetec.models.RaltetecSensor;
import com.raltetec.models.RaltetecSlot;
import com.raltetec.models.RaltetecTemperature;
import com.raltetec.models.Preset;
import com.raltetec.util.Constants;
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds no state, so one instance can serve any number of calls. Each call builds its own decoder
 * objects from the response string it is given.
 */
public class IotMessageParser implements IIotMessageParser{

    @Inject
    public IotMessageParser() {}

    /**
     * Works on a raw unit block rather than a shadow JSON, and treats a block as a sensor when its
     * model byte (byte 14) equals 1.
     */
    @Override
    public boolean checkIfSensor( String response, String addressGateway){
        // An empty block counts as a sensor. A non-empty one is decoded, and the result depends
        // only on the model byte.
        if(response.isEmpty())
           return true;

            UnionData unionData = new UnionDataImpl();
            unionData.parseData(response, addressGateway);

            if(unionData.getModelloStufa() != 1)
                return false;
            else
                return true;

    }

    /**
     * Same test as checkIfSensor, but first extracts the block stored under OTid from
     * state.reported.
     */
    @Override
    public boolean checkIfSensorFromShadow(String response, String OTid, String addressGateway) {
        if(response.isEmpty())
            return false;

        try {
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String unionBlock;
            // A missing OTid key and an empty value are handled alike: both skip decoding and fall
            // through to the "true" branch below.
            if (reported.has(OTid)) {
                unionBlock = reported.getString(OTid);
            }
            else unionBlock=null;
            if(unionBlock!=null&&!unionBlock.isEmpty()) {
                UnionData unionData = new UnionDataImpl();
                unionData.parseData(unionBlock, addressGateway);
                if (unionData.getModelloStufa() != 1)
                    return false;
                else return true;
            }
            else
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the JSON cannot be parsed or lacks "state" or "reported". An empty
        // response also gives false, unlike checkIfSensor.
        return false;
    }


    /**
     * Decodes the unit block under OTId into a RaltetecTemperature and attaches at most one sensor
     * found in UD1–UD3. If the UDVER block is present, it adds the values decoded from it. Returns
     * null on an empty response and whenever an exception is thrown before the model is created.
     * If an exception is thrown later, the partly filled model is returned.
     */
    @Override
    public RaltetecTemperature parseTemperature(String response, String OTId, String addressGateway) {

        RaltetecTemperature raltetecTemperature = null;
        RaltetecSensor raltetecSensor = null;

        if( response.isEmpty())
            return null;

        try{
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String unionBlock;

            Timber.i(reported.toString(1));

            // getString throws when OTId is absent, which lands in the catch below and returns
            // null.
            unionBlock =reported.getString(OTId);
            UnionDataImpl unionData = new UnionDataImpl();
            boolean result = unionData.parseData(unionBlock, addressGateway);

            String ud1Block="", ud2Block="", ud3Block="";
            // UD1 is read without a has() check, so a shadow lacking UD1 throws here and the
            // method returns null. UD2 and UD3 are optional below.
            if(!"".equals(ud1Block= reported.getString("UD1"))){
                UnionData sensore = new UnionDataImpl();
                sensore.parseData(ud1Block, addressGateway);
                // The sensor's fields are stored under the unit block's field names. For example,
                // pellet level comes from tempSet and battery level from livelloBatteria.
                // getPayload and getPayloadForPreset write them back into the same fields.
                if(1 == sensore.getModelloStufa()){
                    raltetecSensor = new RaltetecSensor();
                    raltetecSensor.setDistant(sensore.getTempAmbiente());
                    raltetecSensor.setPelletLevel(sensore.getTempSet());
                    raltetecSensor.setTemperatureSerbatoio( sensore.getTempPercepita());
                    raltetecSensor.setTaraturaSerbatoio( sensore.getTempDifferenzialeInf());
                    raltetecSensor.setNotificationLevel( sensore.getTempDifferenzialeSup());
                    raltetecSensor.setBatteryLevel( sensore.getLivelloBatteria());
                    raltetecSensor.setAttivaTaratura( sensore.getStatoStufa());
                    raltetecSensor.setPosition("UD1");
                }
            }

            // The blocks are checked in order UD1, UD2, UD3, and each match replaces
            // raltetecSensor. If both UD1 and UD3 hold sensors, only the UD3 one is kept.
            if(reported.has("UD2")) {
                ud2Block = reported.getString("UD2");
            }
            if(!"".equals(ud2Block)){
                UnionData sensore = new UnionDataImpl();
                sensore.parseData(ud2Block, addressGateway);
                if(1 == sensore.getModelloStufa()){
                    raltetecSensor = new RaltetecSensor();
                    raltetecSensor.setDistant(sensore.getTempAmbiente());
                    raltetecSensor.setPelletLevel(sensore.getTempSet());
                    raltetecSensor.setTemperatureSerbatoio( sensore.getTempPercepita());
                    raltetecSensor.setTaraturaSerbatoio( sensore.getTempDifferenzialeInf());
                    raltetecSensor.setNotificationLevel( sensore.getTempDifferenzialeSup());
                    raltetecSensor.setBatteryLevel( sensore.getLivelloBatteria());
                    raltetecSensor.setAttivaTaratura( sensore.getStatoStufa());
                    raltetecSensor.setPosition("UD2");
                }
            }
            if(reported.has("UD3")){
                ud3Block = reported.getString("UD3");
            }
            if(!"".equals(ud3Block)){
                UnionData sensore = new UnionDataImpl();
                sensore.parseData(ud3Block, addressGateway);
                if(1 == sensore.getModelloStufa()){
                    raltetecSensor = new RaltetecSensor();
                    raltetecSensor.setDistant(sensore.getTempAmbiente());
                    raltetecSensor.setPelletLevel(sensore.getTempSet());
                    raltetecSensor.setTemperatureSerbatoio( sensore.getTempPercepita());
                    raltetecSensor.setTaraturaSerbatoio( sensore.getTempDifferenzialeInf());
                    raltetecSensor.setNotificationLevel( sensore.getTempDifferenzialeSup());
                    raltetecSensor.setBatteryLevel( sensore.getLivelloBatteria());
                    raltetecSensor.setAttivaTaratura( sensore.getStatoStufa());
                    raltetecSensor.setPosition("UD3");
                }
            }

            // UnionDataImpl.parseData returns true whenever it finishes without throwing, so this
            // branch runs for every block that decodes.
            if(result){
                System.out.println("Parse result: " + result);
                System.out.println("Temp.Ambiente: " + unionData.getTempAmbiente());
                System.out.println("Temp.Set: " + unionData.getTempSet());
                raltetecTemperature = new RaltetecTemperature(unionData.getTempAmbiente(), unionData.getTempSet(), unionData.getTempEsterna(),
                        unionData.getTempPercepita(), unionData.getUmidita(), unionData.getStatoDocking().getStatoCrono(),unionData.getStatoDocking().getStatoRle());
                raltetecTemperature.setMeteo(unionData.getMeteo());
                raltetecTemperature.setStufaStatus(unionData.getStatoStufa());
                raltetecTemperature.setAlarm(unionData.getAllarmi());
                raltetecTemperature.setSensor(raltetecSensor);

                raltetecTemperature.setSanitaryTemp(unionData.tempSanitario);
                raltetecTemperature.setSetMandata(unionData.setMandata);
                raltetecTemperature.setOffsetMandata(unionData.offsetMandata);
                raltetecTemperature.setMinSanitary(unionData.minSanitary);
                raltetecTemperature.setMaxSanitary(unionData.maxSanitary);
                raltetecTemperature.setMinBoilerFlow(unionData.minBoilerFlow);
                raltetecTemperature.setMaxBoilerFlow(unionData.maxBoilerFlow);

                // Without UDVER, the remote-assistance flag, coordinates and model number are not
                // set here, and modalitaAttiva is never set.
                if(reported.has("UDVER")){
                    String udverData = reported.getString("UDVER");
                    UdverDataImpl udver = new UdverDataImpl();
                    udver.parseData(udverData);
                    // The UDVER parse result is not checked. A block that is not 50 bytes leaves
                    // modello, latitude and longitude at 0, so modalitaAttiva below becomes false.
                    raltetecTemperature.setRemoteAssistance(udver.getAssistance() == 0 ? false : true);
                    raltetecTemperature.setLatitude(udver.latitude);
                    raltetecTemperature.setLongitude(udver.longitude);
                    raltetecTemperature.setModello(udver.modello);

                    // Active only if the unit reports the mode-active bit and the model number is
                    // between 1 and 1000. For example, modello 1001 gives false even when the bit
                    // is set.
                    raltetecTemperature.setModalitaAttiva( !unionData.getModalitaAttiva() || udver.modello < 1 || udver.modello > 1000 ? false : true );

                }

                raltetecTemperature.setActiveAwayDevices(unionData.activeAwayDevices);
                raltetecTemperature.setAwayDevicesStatus(unionData.awayDevicesStatus);
                raltetecTemperature.setAwayHours(unionData.awayHours);

                raltetecTemperature.setTempOff(unionData.getTempOff());
                raltetecTemperature.setReleError(unionData.getReleError());
                raltetecTemperature.setOtError(unionData.getOtError());

                raltetecTemperature.setVisualizzaModalita(unionData.visualizzaModalita);
                raltetecTemperature.setModalita(unionData.getModalita());


                // For models 1001–1500 the confirmed mode comes from byte 14. All other models
                // reuse the byte 15 mode. Without UDVER, getModello() is whatever the model holds
                // by default.
                if(raltetecTemperature.getModello()>=1001 && raltetecTemperature.getModello()<=1500){
                    raltetecTemperature.setModalitaConfirm(unionData.getModalitaConfirm());
                }else{
                    raltetecTemperature.setModalitaConfirm(unionData.getModalita());
                }

                //Controllo se TempOff è sballato
                float tempOff = unionData.getTempOff();
                // A tempOff outside 45–400 is replaced by a default that depends on the mode: 100
                // for OFF, SUMMER and WINTER, 300 for COOLING. Any other mode keeps the raw value.
                // For example, a raw 20 in WINTER becomes 100.
                if(tempOff < 45 || tempOff> 400){
                    if(raltetecTemperature.getModalita() == BoilerMode.OFF || raltetecTemperature.getModalita() == BoilerMode.SUMMER || raltetecTemperature.getModalita()==BoilerMode.WINTER)
                        raltetecTemperature.setTempOff(100);
                    else if(raltetecTemperature.getModalita() == BoilerMode.COOLING)
                        raltetecTemperature.setTempOff(300);
                }
                // The set temperature is clamped to 45–300 before conversion. For example, 320
                // becomes 300 and 30 becomes 45.
                raltetecTemperature.setTargetTemperature(Constants.getFloat(coerceInRange(45, 300, unionData.getTempSet())));
                raltetecTemperature.setAwayMode( unionData.awayMode);
                raltetecTemperature.setVersione(unionData.versione);

                raltetecTemperature.setTempWaterMin( unionData.tempWaterMin);
                raltetecTemperature.setTempMinOtc( unionData.tempMinOtc);
                raltetecTemperature.setTempMaxOtc( unionData.tempMaxOtc);
                raltetecTemperature.setBandaProporzionaleMTA( unionData.bandaProporzionaleMTA);
                raltetecTemperature.setTempoIntegrativoMTA( unionData.tempoIntegrativoMTA);
                raltetecTemperature.setAntilegionella( unionData.antilegionella);
                raltetecTemperature.setTempAntigelo( unionData.tempAntigelo);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return raltetecTemperature;
    }

    /**
     * Builds a weekly schedule from the chrono block under CRid + "_C". Each day's four slots are
     * expanded with gap slots held at tempOff. Returns null on an empty response, a missing key,
     * or a block that is not 112 bytes.
     */
    @Override
    public RaltetecSchedule parseSchedule(String response, String CRid, String addressGateway, float tempOff) {

        RaltetecSchedule raltetecSchedule = null;

        if( response.isEmpty() )
            return null;
        try{
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String chronoData = reported.getString(CRid + "_C");

            ChronoImpl chrono = new ChronoImpl();
            boolean result = chrono.parseData(chronoData, true);
            if(result){
                raltetecSchedule = new RaltetecSchedule();
                int currentTimeStart=0, currentTimeEnd=0, gapStart=0;
                int count=0;
                // Each day's four chrono slots become nine RaltetecSlots: a gap slot before each real
                // slot, plus one trailing gap. Real slots 32–48 and 64–72 give gap 0–32, real
                // 32–48, gap 48–64, real 64–72, and so on, up to a final gap that ends at 96.
                for(int i=0; i<7; i++){
                    count=0;
                    gapStart=0;

                    for(int j=0; j<4; j++) {
                        currentTimeStart = chrono.getWeekChronoValues()[i].getSlots()[j].getTimeStart();
                        // A negative start on the first slot becomes 0. On a later slot it becomes
                        // the previous slot's end, which leaves a zero-length gap. For example, an
                        // end of 40 followed by a start of -1 gives a gap of 40–40.
                        if(currentTimeStart<0 && j==0)
                            currentTimeStart=0;
                        else if(currentTimeStart<0 && j>0)
                            currentTimeStart=currentTimeEnd;

                        currentTimeEnd = chrono.getWeekChronoValues()[i].getSlots()[j].getTimeEnd();
                        // count++ passes the current index and then increments, so the count-1
                        // further along this argument list equals that same index. Each slot is
                        // therefore stored at the position it records.
                        raltetecSchedule.addSchedule(i, count++,
                                new RaltetecSlot(false, gapStart, currentTimeStart , Constants.getInt(tempOff), count-1,
                                        true, 0, 0 ));

                        raltetecSchedule.addSchedule(i, count++,
                                new RaltetecSlot(true, currentTimeStart,  currentTimeEnd ,
                                        chrono.getWeekChronoValues()[i].getSlots()[j].getTemperature(), count-1, true, 0, 96));

                        // This holds the end of the real slot as the start of the next gap.
                        // It is a time in quarter-hours, and it restarts at 0 each day.
                        gapStart = currentTimeEnd;

                        if(j==3)
                            raltetecSchedule.addSchedule(i, count++,
                                    new RaltetecSlot(false, gapStart, 96 , Constants.getInt(tempOff), count-1,
                                            true, 0, 0 ));
                    }
                }
                raltetecSchedule.setSanitaryChrono(chrono.getSanitaryChrono());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return raltetecSchedule;
    }

    /**
     * Edits the four-slot preset numbered index (1-based) and optionally the per-day preset
     * choice. It re-encodes the whole chrono and the unit block from raltetecTemperature, and
     * returns a one-line desired-state JSON. Only JSONException is caught. Any other exception,
     * such as a wrong index or a short timeRanges list, reaches the caller.
     */
    @Override
    public String getPayloadForPreset(String response, String CRid, String addressGateway, RaltetecTemperature raltetecTemperature,
                                      RaltetecSchedule schedule, int index, List<MultiRangeSeekBar.TimeRange> timeRanges, List<Float> temperatures,
                                      List<? extends Preset> days, boolean newTimeRanges, boolean newTemperatures,
                                      boolean newDays) {
        String jsonString= "";

        try {
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String chronoData = reported.getString(CRid + "_C");

            ChronoImpl chrono = new ChronoImpl();
            chrono.parseData(chronoData, true);
            if(newTimeRanges){
                // chrono.presets holds the same Day objects that getASCIIData serialises, so
                // editing this day's slots changes the encoded preset directly.
                Day currentDay = chrono.presets[index-1];
                for(int j=0; j<currentDay.getSlots().length; j++){
                    MultiRangeSeekBar.Time st = timeRanges.get(j).getStartTime();
                    MultiRangeSeekBar.Time et = timeRanges.get(j).getEndTime();
                    //On gateway quarter of hours
                    currentDay.getSlots()[j].setTimeStart( ((st.getHour()*60)/15) + st.getQuarter());
                    currentDay.getSlots()[j].setTimeEnd(((et.getHour()*60)/15) + et.getQuarter());
                    if(newTemperatures) {
                        // Temperatures are stored in tenths of a degree. For example, 21.5 becomes
                        // 215. New temperatures are applied only when newTimeRanges is also true,
                        // because this step sits inside that branch.
                        currentDay.getSlots()[j].setTemperature((int) (temperatures.get(j) * 10));
                    }
                }
            }
            if(newDays){
                // The copy turns List<? extends Preset> into the List<Preset> that setDayPresets
                // takes. getASCIIData reads seven entries, so days needs at least seven.
                chrono.setDayPresets(new ArrayList<>(days));
            }

            // Writes back the sanitary bytes that parseSchedule took from the reported chrono, so
            // bytes 96–111 survive the re-encode.
            chrono.setSanitaryChrono(schedule.getSanitaryChrono());

            UnionDataImpl unionData = new UnionDataImpl();

            // The unit block is rebuilt from the model rather than from the reported block. Any
            // byte that getASCIIData does not write is sent as zero.
            unionData.setTempAmbiente(Constants.getInt(raltetecTemperature.getAmbientTemperature()));
            unionData.setTempSet(Constants.getInt(raltetecTemperature.getTargetTemperature()));
            unionData.setTempEsterna(Constants.getInt(raltetecTemperature.getExternalTemperature()));
            unionData.setTempPercepita(Constants.getInt(raltetecTemperature.getPerceivedTemperature()));
            unionData.setStatoDocking(new StatoDocking());
            unionData.getStatoDocking().setStato(raltetecTemperature.getDockingStatus());
            unionData.setTempOff(Constants.getInt(raltetecTemperature.getTempOff()));
            unionData.setModalita(raltetecTemperature.getModalita());

            unionData.tempSanitario =Constants.getInt(raltetecTemperature.getTempSanitario());
            unionData.setMandata = Constants.getInt(raltetecTemperature.getSetMandata());
            unionData.offsetMandata = (int) raltetecTemperature.getOffsetMandata();

            unionData.setTempOff(Constants.getInt(raltetecTemperature.getTempOff()));
            unionData.setModalita(raltetecTemperature.getModalita());

            unionData.activeAwayDevices = raltetecTemperature.getActiveAwayDevices();
            unionData.awayDevicesStatus = raltetecTemperature.getAwayDevicesStatus();
            unionData.awayHours = raltetecTemperature.getAwayHours();
            unionData.awayMode = raltetecTemperature.getAwayMode();
            unionData.tempWaterMin = raltetecTemperature.getTempWaterMin();
            unionData.tempMinOtc = raltetecTemperature.getTempMinOtc();
            unionData.tempMaxOtc = raltetecTemperature.getTempMaxOtc();
            unionData.bandaProporzionaleMTA = raltetecTemperature.getBandaProporzionaleMTA();
            unionData.tempoIntegrativoMTA = raltetecTemperature.getTempoIntegrativoMTA();
            unionData.antilegionella = raltetecTemperature.getAntilegionella();
            unionData.tempAntigelo = raltetecTemperature.getTempAntigelo();

            // Android's Base64.DEFAULT output can contain line breaks. They are removed so each
            // block stays a single JSON string value.
            String chronoDataBase64 = chrono.getASCIIData(addressGateway).replace("\n", "");
            String unionDataBase64 = unionData.getASCIIData(addressGateway).replace("\n", "");

            JSONObject jsonOut = new JSONObject();
            JSONObject state = new JSONObject();
            JSONObject desired = new JSONObject();
            desired.put(CRid, unionDataBase64);
            desired.put(CRid + "_C", chronoDataBase64);

            state.put("desired", desired);

            jsonOut.put("state", state);

            //Check if there is a sensor with data to add
            if(raltetecTemperature.getSensor()!=null){
                // desired is already attached to jsonOut. org.json keeps the object itself, so the
                // sensor entry added here still appears in the output, under the key of the slot
                // the sensor came from.
                UnionData sensorData = new UnionDataImpl();
                sensorData.setTempAmbiente(raltetecTemperature.getSensor().getDistant());
                sensorData.setTempSet(raltetecTemperature.getSensor().getPelletLevel());
                sensorData.setTempPercepita(raltetecTemperature.getSensor().getTemperatureSerbatoio());
                sensorData.setTempDifferenzialeInf(raltetecTemperature.getSensor().getTaraturaSerbatoio());
                sensorData.setTempDifferenzialeSup(raltetecTemperature.getSensor().getNotificationLevel());
                sensorData.setStatoStufa(raltetecTemperature.getSensor().getAttivaTaratura());
                String sensorDataBase64 = sensorData.getASCIIData(addressGateway).replace("\n", "");
                desired.put(raltetecTemperature.getSensor().getPosition(), sensorDataBase64);
            }
            // Newlines are stripped as well, so the returned payload is always a single line.
            jsonString = jsonOut.toString(0);
            jsonString = jsonString.replace("\n", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }



        return jsonString;
    }

    /**
     * Builds the desired-state payload for a schedule and temperature change. With isResetStatus
     * set, it instead sends "-" for both the unit and chrono entries without reading response. On
     * any exception it returns "".
     */
    @Override
    public String getPayload(String response, String chronoID, RaltetecSchedule raltetecSchedule, RaltetecTemperature raltetecTemperature,
                             boolean isResetStatus, boolean updateReported, String addressGateway, ResetAwayStatus resetAwayStatus) {

        String jsonString= "";
        try{

            // In the reset branch, response, the models and resetAwayStatus are never read.
            if(isResetStatus){
                JSONObject jsonOut = new JSONObject();
                JSONObject state = new JSONObject();
                JSONObject desired = new JSONObject();
                desired.put(chronoID, "-");
                desired.put(chronoID + "_C", "-");
                state.put("desired", desired);
                jsonOut.put("state", state);
                jsonString = jsonOut.toString(0);

            }else {
                JSONObject object = new JSONObject(response);
                JSONObject stateObject = object.getJSONObject("state");
                JSONObject reported = stateObject.getJSONObject("reported");
                String chronoData = reported.getString(chronoID + "_C");

                Chrono chrono = new ChronoImpl();
                // The reported chrono is decoded first, so preset data and sanitary bytes that the
                // schedule doesn't carry are taken from the device's current values.
                chrono.parseData(chronoData, true);
                for(int i=0; i<7; i++){
                    int size = raltetecSchedule.getDaySchedule(i).size();
                    int realPos = 0;
                    for(int j=0; j<size; j++){
                        RaltetecSlot slot = raltetecSchedule.getSlotSchedule(i, j);
                        // Only the real slots are copied back, in order, into positions 0–3. This
                        // undoes the nine-slot expansion in parseSchedule. A day with more than
                        // four real slots overruns the array, which is caught and gives "".
                        if(slot.getRealSlot()){
                            chrono.getWeekChronoValues()[i].getSlots()[realPos].setTimeStart(slot.getRealStartTime());
                            chrono.getWeekChronoValues()[i].getSlots()[realPos].setTimeEnd(slot.getRealEndTime());
                            // Each copy goes into the week entry for day i. getASCIIData encodes
                            // from presets and dayPresets, not from the week entries.
                            chrono.getWeekChronoValues()[i].getSlots()[realPos].setTemperature( Constants.getInt( slot.getTemperature()));

                            realPos++;
                        }
                    }
                }

                // Filled field by field from the model, the same way as in getPayloadForPreset.
                // The values range-checked in getASCIIData are corrected there before encoding.
                UnionDataImpl unionData = new UnionDataImpl();
                unionData.setTempAmbiente(Constants.getInt(raltetecTemperature.getAmbientTemperature()));
                unionData.setTempSet(Constants.getInt(raltetecTemperature.getTargetTemperature()));
                unionData.setTempEsterna(Constants.getInt(raltetecTemperature.getExternalTemperature()));
                unionData.setTempPercepita(Constants.getInt(raltetecTemperature.getPerceivedTemperature()));
                unionData.setStatoDocking(new StatoDocking());
                unionData.getStatoDocking().setStato(raltetecTemperature.getDockingStatus());
                unionData.tempSanitario = Constants.getInt(raltetecTemperature.getTempSanitario());
                unionData.setMandata = Constants.getInt(raltetecTemperature.getSetMandata());
                unionData.offsetMandata = (int) raltetecTemperature.getOffsetMandata();

                unionData.setTempOff(Constants.getInt(raltetecTemperature.getTempOff()));
                unionData.setModalita(raltetecTemperature.getModalita());
                unionData.activeAwayDevices = raltetecTemperature.getActiveAwayDevices();
                unionData.awayDevicesStatus = raltetecTemperature.getAwayDevicesStatus();
                unionData.awayHours = raltetecTemperature.getAwayHours();
                unionData.awayMode = raltetecTemperature.getAwayMode();
                unionData.tempWaterMin = raltetecTemperature.getTempWaterMin();
                unionData.tempMinOtc = raltetecTemperature.getTempMinOtc();
                unionData.tempMaxOtc = raltetecTemperature.getTempMaxOtc();
                unionData.bandaProporzionaleMTA = raltetecTemperature.getBandaProporzionaleMTA();
                unionData.tempoIntegrativoMTA = raltetecTemperature.getTempoIntegrativoMTA();
                unionData.antilegionella = raltetecTemperature.getAntilegionella();
                unionData.tempAntigelo = raltetecTemperature.getTempAntigelo();

                String chronoDataBase64 = chrono.getASCIIData(addressGateway).replace("\n", "");
                String unionDataBase64 = unionData.getASCIIData(addressGateway).replace("\n", "");

                JSONObject jsonOut = new JSONObject();
                JSONObject state = new JSONObject();
                JSONObject desired = new JSONObject();
                desired.put(chronoID, unionDataBase64);
                desired.put(chronoID + "_C", chronoDataBase64);
                state.put("desired", desired);
                jsonOut.put("state", state);

                // A null resetAwayStatus throws here, and the method returns "". The reset values
                // go into the caller's RaltetecTemperature after the union block above was encoded,
                // so they appear in the next payload built from that object.
                switch (resetAwayStatus) {
                    case RESET_DEVICE: Arrays.fill(raltetecTemperature.getActiveAwayDevices(), true); break;
                    case RESET_STATUS: Arrays.fill(raltetecTemperature.getAwayDevicesStatus(), true); break;
                    case RESET_HOURS: raltetecTemperature.setAwayHours(0xFF); break;
                }

                // Adds the sensor under its UD position, as in getPayloadForPreset, using the same
                // field mapping that parseTemperature reads.
                if(raltetecTemperature.getSensor()!=null){
                    UnionData sensorData = new UnionDataImpl();
                    sensorData.setTempAmbiente(raltetecTemperature.getSensor().getDistant());
                    sensorData.setTempSet(raltetecTemperature.getSensor().getPelletLevel());
                    sensorData.setTempPercepita(raltetecTemperature.getSensor().getTemperatureSerbatoio());
                    sensorData.setTempDifferenzialeInf(raltetecTemperature.getSensor().getTaraturaSerbatoio());
                    sensorData.setTempDifferenzialeSup(raltetecTemperature.getSensor().getNotificationLevel());
                    sensorData.setStatoStufa(raltetecTemperature.getSensor().getAttivaTaratura());
                    String sensorDataBase64 = sensorData.getASCIIData(addressGateway).replace("\n", "");
                    desired.put(raltetecTemperature.getSensor().getPosition(), sensorDataBase64);
                }

                // The output is replaced by a fresh copy of the whole response. Its reported
                // section gets UDVER written back with the same value and the newly encoded
                // chrono. The desired object built above is not part of this copy.
                if(updateReported){
                    jsonOut = new JSONObject(response);
                    stateObject = jsonOut.getJSONObject("state");
                    JSONObject newReported = stateObject.getJSONObject("reported");
                    // getString throws if the response has no UDVER, so the method then returns
                    // "".
                    newReported.put("UDVER", reported.getString("UDVER"));
                    newReported.put(chronoID + "_C", chronoDataBase64);
                    stateObject.put("reported",newReported);
                    jsonOut.put("state", stateObject);
                }

                jsonString = jsonOut.toString(0);
                jsonString = jsonString.replace("\n", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Clamps temp to min..max, with min checked first. For example, (1, 15, 0) gives 1 and (1, 15,
     * 20) gives 15.
     */
    private static int coerceInRange(int min, int max, int temp){
       return Math.min(Math.max(temp, min), max);
    }
    private static float coerceInRange(float min, float max, float temp){
        return Math.min(Math.max(temp, min), max);
    }
    /**
     * Changes only the assistance byte of the reported UDVER block and sends the result back. With
     * update set, the whole reported section, now holding the new UDVER, is sent as both desired
     * and reported. Returns "" on any exception.
     */
    @Override
    public String getPayloadAssistance(String response, boolean isActivateAssistance, boolean update) {
        JSONObject jsonOut = new JSONObject();
        String jsonString= "";

        try {
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String udverData = reported.getString("UDVER");

            UdverData udver = new UdverDataImpl();
            udver.setAssistance(isActivateAssistance ? 1 : 0);
            // getAsciiData patches a copy decoded from the old block, so every byte except byte 24
            // keeps its reported value.
            String udverDataBase64 = udver.getAsciiData(udverData).replace("\n", "");
            // Writing the new value into reported matters only when update is true, because
            // reported is sent as the desired state below.
            reported.put("UDVER", udverDataBase64);

            JSONObject state = new JSONObject();
            JSONObject desired = new JSONObject();
            desired.put("UDVER", udverDataBase64);
            state.put("desired", desired);
            if (update) {

                // This replaces the desired object that held only UDVER.
                state.put("desired", reported);
                state.put("reported", reported);
            }
            jsonOut.put("state", state);
            jsonString = jsonOut.toString(0);
            jsonString = jsonString.replace("\n", "");
            Log.i("IOTMessageCustom10" + isActivateAssistance, jsonOut.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Returns the preset number (1–4) chosen for each of the seven days, read from the first seven
     * bytes of the chrono block. Any other byte value maps to Preset.None. A parse failure or a
     * block that is not 112 bytes gives an empty array.
     */
    @Override
    public Preset[] getPresetsList(String response, String chronoId, String addressGateway) {
        try {
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String chronoData = reported.getString(chronoId + "_C");

            Timber.i("getPresetsList: " + response);

            byte[] data = Base64.decode(chronoData, Base64.DEFAULT);
            // The exception only jumps to the catch, which returns an empty array.
            if(data.length != 112) {
                throw new Exception("Not gateway v2");
            }
            Preset[] status = new Preset[7];
            for (int i = 0; i < 7; i++) {
                switch (data[i]) {
                    case 1: status[i] = Preset.Preset1; break;
                    case 2: status[i] = Preset.Preset2; break;
                    case 3: status[i] = Preset.Preset3; break;
                    case 4: status[i] = Preset.Preset4; break;
                    default: status[i] = Preset.None; break;
                }
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Preset[0];
    }

    /**
     * Decodes one preset's four slots directly from the raw chrono bytes. It gives each slot's
     * time range and its temperature in degrees. index is 1-based, matching
     * chrono.presets[index-1] in getPayloadForPreset. Failures give an empty array.
     */
    @Override
    public Pair<MultiRangeSeekBar.TimeRange, Float>[] getPreset(String response, String referenceCode, String addressGateway, int index) {
        try {
            JSONObject object = new JSONObject(response);
            JSONObject stateObject = object.getJSONObject("state");
            JSONObject reported = stateObject.getJSONObject("reported");
            String chronoData = reported.getString(referenceCode + "_C");

            Timber.i("getTimeRangesForPreset: " + response);

            byte[] data = Base64.decode(chronoData, Base64.DEFAULT);
            if(data.length != 112) {
                throw new Exception("Not gateway v2");
            }
            Day day = new Day(new Slot[4] );
            for (int i = 0; i < 4; i++) {
                // Each preset takes 16 bytes from byte 16 onward, and each slot takes 4. For
                // example, index 2, slot 3 starts at 12 + 32 = 44.
                int byteid = i*4 + (4*4*(index));
                Slot slot = new Slot(
                        data[byteid],
                        data[byteid+1],
                        (data[byteid+3] & 0xFF) << 8 | data[byteid+2] & 0xFF);
                day.getSlots()[i] = slot;
            }
            Pair<MultiRangeSeekBar.TimeRange, Float>[] result = new Pair[4];
            for (int i = 0; i < day.getSlots().length; i++) {
                // Quarter-hours times 15 gives minutes. For example, 34 gives 510 minutes, which
                // is Time(8, 2): hour 510/60 = 8 and quarter (510 % 60)/15 = 2.
                int startingTime = day.getSlots()[i].getTimeStart()*15;
                int endTime = day.getSlots()[i].getTimeEnd()*15;
                MultiRangeSeekBar.TimeRange timeRange = new MultiRangeSeekBar.TimeRange(
                        new MultiRangeSeekBar.Time(startingTime/60, (startingTime%60)/15),
                        new MultiRangeSeekBar.Time(endTime/60, (endTime%60)/15)
                );
                // Tenths to degrees. For example, 215 becomes 21.5.
                Float temperature = (float) day.getSlots()[i].getTemperature() /10;
                result[i] = new Pair<>(timeRange, temperature);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair[0];
    }

    /**
     * Decoder for the 50-byte UDVER block. Only the model number, coordinates and assistance flag
     * are read. On writing, every byte but byte 24 is kept from the block it is given.
     */
    private static class UdverDataImpl extends UdverData {

        private int modello;
        private float latitude;
        private float longitude;

        @Override
        public boolean parseData(String response) {
            byte[] data = Base64.decode(response, Base64.DEFAULT);
            // A block of any other length leaves the fields unchanged and returns false.
            if (data.length != 50) return false;

            // 16-bit little-endian value. For example, byte 10 = 0xE9 and byte 11 = 0x03 give
            // 1001.
            modello = (data[11] & 0xFF) << 8 | (data[10] & 0xFF);


            // The four little-endian bytes are the raw bits of an IEEE float, so bytes 16–19 and
            // 20–23 are decoded as floats rather than integers.
            latitude = Float.intBitsToFloat((data[19] & 0xFF) << 24 | (data[18] & 0xFF) << 16 | (data[17] & 0xFF) << 8 | data[16] & 0xFF);
            longitude = Float.intBitsToFloat((data[23] & 0xFF) << 24 | (data[22] & 0xFF) << 16 | (data[21] & 0xFF) << 8 | data[20] & 0xFF);

            // The assistance byte is signed, so 0xFF would be stored as -1. parseTemperature
            // treats any non-zero value as enabled.
            setAssistance(data[24]);
            return true;
        }

        /**
         * Decodes oldRawData, overwrites byte 24 with the assistance value and re-encodes. The
         * block must be at least 25 bytes, and its length is not checked.
         */
        @Override
        public String getAsciiData(String oldRawData) {

            byte[] data = Base64.decode(oldRawData, Base64.DEFAULT);
            data[24] = (byte) getAssistance();
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
    }

    /**
     * Decoder and encoder for the unit block. parseData reads a block of at least 63 bytes, since
     * index 62 is its highest read. getASCIIData writes a fresh 100-byte block in which bytes it
     * doesn't assign stay zero. The package-visible fields carry the values UnionData has no
     * accessors for.
     */
    private static class UnionDataImpl extends UnionData {
        int awayHours;
        int awayMode;
        /**
         * One flag per away device, which means bit i of bytes 58 and 59. Encoding reads exactly
         * two entries.
         */
        boolean[] activeAwayDevices = new boolean[2];
        boolean[] awayDevicesStatus = new boolean[2];

        private BoilerMode modalitaConfirm;
        public boolean visualizzaModalita;
        public String versione;

        public BoilerMode getModalitaConfirm() {
            return modalitaConfirm;
        }

        public void setModalitaConfirm(BoilerMode modalitaConfirm) {
            this.modalitaConfirm = modalitaConfirm;
        }

        /*Nuovi Parametri*/
        public int minSanitary, maxSanitary, minBoilerFlow, maxBoilerFlow;
        public int setMandata, tempSanitario;
        public int offsetMandata;
        public int tempWaterMin;
        public int tempMaxOtc;
        public int tempMinOtc;
        public int bandaProporzionaleMTA;
        public int tempoIntegrativoMTA;
        public int antilegionella;
        public int tempAntigelo;



        @Override
        public boolean parseData(String oldRawData, String addressGateway) {
            // The block length is not checked. A decoded block shorter than 63 bytes throws
            // ArrayIndexOutOfBoundsException, which the calling parse method catches.
            byte[] data = Base64.decode(oldRawData, Base64.DEFAULT);

            Timber.i("data length : " + data.length);

            // Bit 4 of byte 19. Bits 5–6 of the same byte hold awayMode below.
            visualizzaModalita = (data[19] >> 4 & 0x1) == 1;

            // Two signed bytes shown high then low. For example, byte 45 = 3 and byte 44 = 12 give
            // "3.12".
            versione = data[45] + "." + data[44];

            setModalitaAttiva( ((data[18] >> 6) & 0x1) == 1   );
            // Byte 15 is the mode. Byte 14 gives both the confirmed mode and, below, the model
            // number that checkIfSensor tests.
            setModalita( BoilerMode.fromValue( data[15] ) );
            setModalitaConfirm( BoilerMode.fromValue(data[14]) );

            setReleError(((data[23] >> 3) & 0x1) == 1);
            // The error flag is set when the 2-bit field in bits 4–5 of byte 23 is 0 or 2. For
            // example, 0x20 (field 2) gives true, and 0x10 (field 1) gives false.
            setOtError(((data[23] >> 4) & 0x3) == 2 || ((data[23] >> 4) & 0x3) == 0);

            // Unsigned 16-bit little-endian, 0–65535. For example, 0x00 and 0x01 give 256.
            setTempAmbiente( (data[1] & 0xFF) << 8 | (data[0] & 0xFF) );
            setTempSet( (data[3] & 0xFF) << 8 | (data[2] & 0xFF) );

            // Unlike the other 16-bit fields, the external temperature is read as a signed short,
            // so bytes 0xF6 and 0xFF give -10 rather than 65526.
            ByteBuffer bb = ByteBuffer.wrap(data, 4, 2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            setTempEsterna(bb.getShort());

            setTempPercepita((data[7] & 0xFF) << 8 | (data[6] & 0xFF));
            // Single-byte fields are signed, so a byte of 0xC8 reads as -56.
            setTempDifferenzialeInf(data[8]);
            setTempDifferenzialeSup(data[9]);
            // When bit 3 of byte 22 is set, the weather value becomes -1 instead of byte 12.
            setMeteo( ((data[22] >> 3) & 1) == 1 ? -1 : data[12]);
            setStatoStufa(data[13]);
            setModelloStufa(data[14]);
            setAllarmi((data[17] & 0xFF) << 8 | (data[16] & 0xFF));
            setLivelloBatteria(data[21]);
            // Bytes 22–23 are also read above for the meteo and error bits. This relies on
            // getStatoDocking() returning an object.
            getStatoDocking().setStato(((data[23] & 0xFF) << 8 | (data[22] & 0xFF)));
            setTempOff((data[27] & 0xFF) << 8 | (data[26] & 0xFF));

            minSanitary = data[42];
            maxSanitary = data[43];
            minBoilerFlow = data[40];
            maxBoilerFlow = data[41];
            tempSanitario = (data[39] & 0xFF) << 8 | (data[38] & 0xFF);
            setMandata = (data[49] & 0xFF) << 8 | (data[48] & 0xFF);
            offsetMandata = data[54];

            // Fresh arrays are made on each parse, so flags from an earlier block never leak in.
            activeAwayDevices = new boolean[2];
            awayDevicesStatus = new boolean[2];

            int posAwayActAttivi = 58;
            int posAwayStatAttivi = 59;

            for(int i=0; i<2; i++){
                // Bit i of byte 58 gives device i's active flag, and bit i of byte 59 gives its
                // status. For example, byte 58 = 0b10 gives [false, true].
                activeAwayDevices[i] = ((data[posAwayActAttivi] >> i) & 0x1) == 1;
                awayDevicesStatus[i] = ((data[posAwayStatAttivi] >> i) & 0x1) == 1;
            }
            awayHours = (awayHours<0 || awayHours>255 ? 8 : awayHours);
            // Byte 60 is read as signed, so the 0xFF written for RESET_HOURS reads back as -1.
            awayHours = data[60];
            // Two-bit field in bits 5–6. For example, byte 19 = 0x40 gives awayMode 2.
            awayMode = (data[19] >> 5) & 3;

            tempWaterMin = (data[51] & 0xFF) << 8 | (data[50] & 0xFF);
            tempMaxOtc = data[52];
            tempMinOtc = data[53];
            bandaProporzionaleMTA = data[55];
            tempoIntegrativoMTA = (data[57] & 0xFF) << 8 | (data[56] & 0xFF);

            antilegionella = data[62];
            tempAntigelo = data[20];

            return true;

        }

        /**
         * Several setters below clamp or replace out-of-range values in this object's own fields
         * before writing them, so the object is changed by encoding. getModalita() must not be
         * null, and both away arrays need at least two entries.
         */
        @Override
        public String getASCIIData(String addressGateway) {

            // Bytes left unassigned, such as 4–7 for external and perceived temperature, are sent
            // as zero.
            final int byteSize = 100;

            byte[] data = new byte[byteSize];
            data[0] = (byte) ( getTempAmbiente() & 0xFF);
            data[1] = (byte) ( (getTempAmbiente() >> 8) & 0xFF);

            data[2] = (byte) ( getTempSet() & 0xFF );
            data[3] = (byte) ( (getTempSet() >> 8) & 0xFF );


            // The lower differential is clamped to 1–15. The upper one on the next lines is reset
            // to 1 when out of 0–15, so 20 becomes 1 there but 15 here.
            data[8] = (byte) coerceInRange(1, 15, getTempDifferenzialeInf());
            if(getTempDifferenzialeSup()<0 || getTempDifferenzialeSup()>15)
                data[9] = (byte) 1;
            else
                data[9] = (byte) getTempDifferenzialeSup();

            data[13] = (byte) getStatoStufa();

            // The frost temperature falls back to 45 outside 0–100.
            tempAntigelo = (tempAntigelo<0 || tempAntigelo>100 ? 45 : tempAntigelo);
            data[20] = (byte) tempAntigelo;

            //Docking
            data[22] = (byte) (getStatoDocking().getStato() & 0xFF);
            data[23] = (byte) ((getStatoDocking().getStato() >> 8) & 0xFF);

            data[26] = (byte) (getTempOff() & 0xFF);
            data[27] = (byte) ((getTempOff() >> 8) & 0xFF);

            // Each of these fields has its own range and fallback. For example, a sanitary
            // temperature of 90 becomes 450, and a flow setpoint of 800 becomes 45.
            tempSanitario = (tempSanitario<100 || tempSanitario>800 ? 450 : tempSanitario);
            data[38] = (byte) (tempSanitario & 0xFF);
            data[39] = (byte) ((tempSanitario >> 8) & 0xFF);


            setMandata = (setMandata<45 || setMandata>780 ? 45 : setMandata);
            data[48] = (byte) (setMandata & 0xFF);
            data[49] = (byte) ((setMandata >> 8) & 0xFF);


            tempWaterMin = (tempWaterMin<45 || tempWaterMin >900 ? 350 : tempWaterMin);
            data[50] = (byte) (tempWaterMin & 0xFF);
            data[51] = (byte) ((tempWaterMin >> 8) & 0xFF);


            // Out-of-range offsets become 0. The result is written to byte 54 only after the OTC
            // bytes.
            offsetMandata =(offsetMandata<-15 || offsetMandata>15 ? 0 : offsetMandata);

            tempMaxOtc=(tempMaxOtc<-25 || tempMaxOtc>35?25 :tempMaxOtc);
            data[52] = (byte)tempMaxOtc;

            tempMinOtc=(tempMinOtc<-25 || tempMinOtc>35?-5:tempMinOtc);
            data[53] = (byte)tempMinOtc;

            data[54] = (byte)offsetMandata;

            bandaProporzionaleMTA=(bandaProporzionaleMTA<0 || bandaProporzionaleMTA > 99 ? 10 : bandaProporzionaleMTA);
            data[55] = (byte)bandaProporzionaleMTA;


            tempoIntegrativoMTA=(tempoIntegrativoMTA<60 || tempoIntegrativoMTA>990 ? 300 : tempoIntegrativoMTA);
            data[56] = (byte) (tempoIntegrativoMTA & 0xFF);
            data[57] = (byte) ((tempoIntegrativoMTA >> 8) & 0xFF);

            // OR into bytes that start at zero, setting bit i for each true flag, which mirrors
            // the decoding in parseData.
            for (int i = 0; i < 2; i++) {
                data[58] |= ((activeAwayDevices[i] ? 1 : 0) << i);
                data[59] |= ((awayDevicesStatus[i] ? 1 : 0) << i);
            }

            data[60] = (byte)awayHours;

            // Only the awayMode bits are placed in byte 19. The other bits of that byte, including
            // the one parseData reads into visualizzaModalita, go out as zero.
            data[19] = (byte) (awayMode<<5);
            // The write value of the mode can differ from the value fromValue decodes.
            data[15] = (byte) getModalita().getWriteValue();


            data[62]=(byte)coerceInRange(0,99,antilegionella);

            // Bytes 68 through 82, fifteen in all, are always sent as 0xFF.
            for(int i=68; i<=82; i++){
                data[i] = (byte)0xFF;
            }

            return Base64.encodeToString(data, Base64.DEFAULT);
        }

    }

    /**
     * Decoder and encoder for the 112-byte chrono block. Bytes 0–6 hold each day's preset number
     * (0–4). Bytes 16–79 hold four presets of four 4-byte slots: start, end, and temperature as a
     * 16-bit little-endian value. Bytes 96–111 hold sanitary data. parseData must succeed before
     * getASCIIData, because encoding reads presets, dayPresets and sanitaryChronoData.
     */
    private static class ChronoImpl extends Chrono {
        /**
         * Filled by parseData with the same Day objects used to build the week entries.
         * getASCIIData encodes from this array.
         */
        public Day[] presets;

        private int[] dayPresets;
        private int[] sanitaryChronoData;

        /**
         * Preset1–4 map to 1–4 and None maps to 0. A null entry makes the switch throw. The list
         * length sets dayPresets' length, and encoding needs at least seven.
         */
        public void setDayPresets(List<Preset> days) {
            dayPresets = new int[days.size()];
            for (int i = 0; i < dayPresets.length; i++) {
                switch (days.get(i)) {
                    case Preset1: dayPresets[i] = 1; break;
                    case Preset2: dayPresets[i] = 2; break;
                    case Preset3: dayPresets[i] = 3; break;
                    case Preset4: dayPresets[i] = 4; break;
                    case None: dayPresets[i] = 0; break;
                }

            }
        }

        /**
         * Widens each byte to an int, keeping its sign. getSanitaryChrono narrows them back, so
         * the same bytes round-trip.
         */
        public void setSanitaryChrono(byte[] data) {
            sanitaryChronoData = new int[data.length];
            for(int i = 0; i < data.length; i++) {
                sanitaryChronoData[i] = data[i];
            }
        }

        /**
         * Throws if called before parseData or setSanitaryChrono has filled the array.
         */
        public byte[] getSanitaryChrono() {
            byte[] b = new byte[sanitaryChronoData.length];
            for (int i = 0; i < sanitaryChronoData.length; i++) {
                b[i] = (byte) sanitaryChronoData[i];
            }
            return b;
        }

        /**
         * Returns false without changing any state when the block is not 112 bytes, and true
         * otherwise. The generic flag is not read.
         */
        @Override
        public boolean parseData(String oldRawData, boolean generic) {
            byte[] data = Base64.decode(oldRawData, Base64.DEFAULT);
            if( data.length != 112)
                return false;

            // chrono and presets receive the same four Day objects. chrono is used only within
            // this method to build the week entries.
            Day[] chrono = new Day[4];
            presets = new Day[4];
            for (int i = 1; i <= 4; ++i) {
                Slot[] slots = new Slot[4];
                Day day = new Day(slots);
                for (int j = 0; j < 4; j++) {
                    // Preset i (1–4) starts at byte 16*i, and slot j adds 4*j. For example, preset
                    // 3, slot 2 starts at 48 + 8 = 56.
                    int byteid = j*4 + (4*4*(i));
                    Slot slot = new Slot(
                            data[byteid],           //start
                            data[byteid+1],         //end
                            (data[byteid+3] & 0xFF) << 8 | data[byteid+2] & 0xFF);
                    day.getSlots()[j] = slot;
                }
                chrono[i-1] = day;
                presets[i-1] = day;
            }

            dayPresets = new int[7];
            for (int i = 0; i < dayPresets.length; i++) {

                // A day byte of 0 gets four all-zero slots. Values 1–4 take the matching preset.
                // Any other value leaves that day's week entry as it was.
                if(data[i] == 0) {
                    Slot[] slots = new Slot[4];
                    for (int j = 0; j < slots.length; j++) slots[j] = new Slot(0,0,0);
                    getWeekChronoValues()[i] = new Day(slots);
                }

                else if( data[i] == 1 ) getWeekChronoValues()[i] = chrono[0].copy(chrono[0].getSlots());
                else if( data[i] == 2 ) getWeekChronoValues()[i] = chrono[1].copy(chrono[1].getSlots());
                else if( data[i] == 3 ) getWeekChronoValues()[i] = chrono[2].copy(chrono[2].getSlots());
                else if( data[i] == 4 ) getWeekChronoValues()[i] = chrono[3].copy(chrono[3].getSlots());

                // The raw byte is kept even when it is outside 0–4, so encoding writes it back
                // unchanged.
                dayPresets[i] = data[i];
            }

            // Bytes 96–111 are kept as signed ints and written back unchanged by getASCIIData.
            sanitaryChronoData = new int[16];
            for (int i = 96; i <= 111; i++) {
                sanitaryChronoData[i - 96] = data[i];
            }

            return true;
        }

        @Override
        public String getASCIIData(String addressGateway) {

            // Bytes 7–15 and 80–95 are never assigned, so they are always encoded as zero.
            byte[] data = new byte[112];
            for (int i = 0; i < 7; i++) {
                data[i] = (byte) dayPresets[i];
            }
            // Uses the same offsets parseData reads. A parse followed by an encode with no edits
            // reproduces those bytes exactly.
            for (int i = 1; i <= presets.length; i++) {
                for (int j = 0; j < 4; j++) {
                    int byteid = j*4 + (4*4*(i));
                    data[byteid] = (byte) presets[i-1].getSlots()[j].getTimeStart();
                    data[byteid+1] = (byte) presets[i-1].getSlots()[j].getTimeEnd();
                    data[byteid+2] = (byte) (presets[i-1].getSlots()[j].getTemperature() & 0xFF);
                    data[byteid+3] = (byte) ((presets[i-1].getSlots()[j].getTemperature() >> 8) & 0xFF);
                }
            }
            // Requires at least 16 sanitary entries. A shorter array set through setSanitaryChrono
            // throws here.
            for (int i = 96; i <= 111; i++) {
                data[i] = (byte) sanitaryChronoData[i - 96];
            }
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
    }
}
