/*
 * Stores device samples and one last-update time per user in a local SQLite database, and turns
 * the samples in a time window into chart rows. open must run before any other call, because it
 * creates the DbHelper and the writable database that every query and insert uses. close releases
 * that database. getStatistics reads the samples in the window and sorts them into the empty
 * buckets from loadMapStructure, which are hourly or daily. It fills each bucket with no samples
 * from populateEmptyParts, replaces relay status with the bucket's on-percentage, and returns one
 * list ordered by bucket and then by time.
 */
package com.raltetec.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.raltetec.models.AnalyticsItem;
import com.raltetec.models.DeviceStatistic;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSource {

    /**
     * Stays null until open runs, so any query before open fails.
     */
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private Context context;

    public DataSource(Context context) {
        this.context = context;
    }

    /**
     * getWritableDatabase creates the file and runs DbHelper.onCreate on the first open, and
     * throws SQLException if the file cannot be opened. It returns this so that calls can be
     * chained.
     */
    public DataSource open() throws SQLException {
        dbHelper = new DbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the stored TIME parsed as a Long, or null when the user has no row. USERNAME is the
     * primary key, so the loop sees at most one row. A stored value that is not a number makes
     * Long.valueOf throw NumberFormatException.
     */
    public Long getLastUpdateTime(String username){
        String where = DbHelper.USERNAME + "=?";
        String columns[] = {DbHelper.USERNAME,DbHelper.TIME};
        Cursor cursor = database.query(DbHelper.DATABASE_TABLE_STATISTICS_LAST, columns,where , new String[]{String.valueOf(username)}, null, null, null);
        Long lastUpdateTime = null;
        while (cursor.moveToNext())
        {
            lastUpdateTime =  Long.valueOf(cursor.getString(cursor.getColumnIndex(DbHelper.TIME)));
        }
        cursor.close();
        return lastUpdateTime;
    }

    public void saveLastUpdate(String username,String lastUpdate)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DbHelper.USERNAME, username);
        initialValues.put(DbHelper.TIME, lastUpdate);

        // USERNAME is the primary key, so saving a second time for the same user throws. Once a
        // row exists, updateLastUpdate must be used instead.
        database.insertOrThrow(DbHelper.DATABASE_TABLE_STATISTICS_LAST, null, initialValues);
    }

    public void updateLastUpdate(String username,String lastUpdate)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DbHelper.USERNAME, username);
        initialValues.put(DbHelper.TIME, lastUpdate);

        // Changes only an existing row for this username. When there is no such row, nothing is
        // written and no error is raised.
        database.update(DbHelper.DATABASE_TABLE_STATISTICS_LAST, initialValues, DbHelper.USERNAME + "= ?", new String[]{String.valueOf(username)});
    }


    public void saveStatistics(DeviceStatistic stat) {

        // Converts milliseconds to whole seconds, which is the unit of the TIME column. For
        // example, 1700000000500 becomes 1700000000.
        int time = (int) (stat.getTime()/1000);

        ContentValues initialValues = new ContentValues();
        initialValues.put(DbHelper.ID, stat.getId());
        initialValues.put(DbHelper.THINGID, stat.getThingId());
        initialValues.put(DbHelper.USERNAME, stat.getUsername());
        initialValues.put(DbHelper.DEVICECODE, stat.getDeviceCode());
        initialValues.put(DbHelper.TEMPAMBIENT, stat.getTempAmbient());
        initialValues.put(DbHelper.TEMPEXT, stat.getTempExt());
        initialValues.put(DbHelper.TEMPSET, stat.getTempSet());
        initialValues.put(DbHelper.RLESTATUS, stat.getLedStatus());
        initialValues.put(DbHelper.TIME, time);

        // ID is the table's primary key, so inserting a sample whose id is already stored throws.
        database.insertOrThrow(DbHelper.DATABASE_TABLE_STATISTICS, null, initialValues);

    }

    public List<AnalyticsItem> getStatistics(String username, String thingId, String deviceCode,
                                             long startFilterTime, long endFilterTime, int chartRange) {

        // The window bounds are converted to seconds in the same way as saveStatistics, so the
        // start is inclusive and the end is exclusive. thingId and deviceCode are bound as
        // arguments, not joined into the SQL.
        String where = DbHelper.THINGID + "=?" +
                " and " + DbHelper.DEVICECODE + "=?" +
                " and " + DbHelper.TIME + " >= " + (int)(startFilterTime/1000) +
                " and " + DbHelper.TIME + " < " + (int)(endFilterTime/1000);

        String columns[] = {DbHelper.TEMPAMBIENT,DbHelper.TEMPEXT, DbHelper.TEMPSET,
                DbHelper.RLESTATUS, DbHelper.INTERNAL_HUMIDITY, DbHelper.TIME};

        Cursor cursor = database.query(DbHelper.DATABASE_TABLE_STATISTICS, columns,
                where , new String[]{String.valueOf(thingId), String.valueOf(deviceCode)}, null, null, null);

        List<AnalyticsItem> list = new ArrayList<>();

        // Every key built in the loop below has to match one of this map's keys.
        Map<String, List<AnalyticsItem>> aggregationMap = loadMapStructure(startFilterTime, endFilterTime, chartRange);

        // chartRange 0 gives hourly buckets such as "14:00" with labels such as "14:10". Any other
        // value gives daily "dd/MM" buckets with "dd/MM HH:mm" labels. These formats use the
        // default time zone.
        SimpleDateFormat keyFormat = new SimpleDateFormat("HH");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        if(chartRange != 0) {
            keyFormat = new SimpleDateFormat("dd/MM");
            timeFormat = new SimpleDateFormat("dd/MM HH:mm");
        }

        while (cursor.moveToNext())
        {
            float tempExt = cursor.getFloat(cursor.getColumnIndex(DbHelper.TEMPEXT));
            float tempAm = cursor.getFloat(cursor.getColumnIndex(DbHelper.TEMPAMBIENT));
            float tempSet = cursor.getFloat(cursor.getColumnIndex(DbHelper.TEMPSET));
            long time = cursor.getLong(cursor.getColumnIndex(DbHelper.TIME));
            int internalHumidity = cursor.getInt(cursor.getColumnIndex(DbHelper.INTERNAL_HUMIDITY));
            int rleStatus = cursor.getInt(cursor.getColumnIndex(DbHelper.RLESTATUS));

            // Turns the stored seconds back into milliseconds for formatting.
            Timestamp stamp = new Timestamp(time*1000);
            String key;
            String formattedTime;
            if(chartRange == 0) {
                key = keyFormat.format(stamp) + ":00";
                formattedTime = timeFormat.format(stamp);
            } else{
                key = keyFormat.format(stamp);
                formattedTime = timeFormat.format(stamp);
            }
            AnalyticsItem a = new AnalyticsItem(key,formattedTime,tempAm,tempExt,tempSet,rleStatus,internalHumidity);
            aggregationMap.get(key).add(a);
        }
        cursor.close();

        // Buckets come in the time order loadMapStructure made them in.
        for(String key : aggregationMap.keySet()){
            List<AnalyticsItem> bucket = aggregationMap.get(key);
            // An empty bucket is swapped for placeholder rows, so every bucket still adds rows to
            // the chart.
            if(bucket.size() == 0)
                bucket = populateEmptyParts(chartRange,key);
            else{
                // relay status becomes the percentage of samples with the relay on
                int statusCount = 0;
                for (AnalyticsItem sample : bucket) if (sample.getRleStatus() != 0) statusCount++;
                // Integer percentage, rounded down. For example, 3 of 4 samples on gives 300 / 4 =
                // 75. The bucket is not empty here, so the division is by at least 1.
                statusCount = (statusCount * 100) / bucket.size();
                for(AnalyticsItem item : bucket)
                    item.setRleStatus(statusCount);
            }
            list.addAll(bucket);
        }


        // Buckets keep the time order loadMapStructure made them in; within a bucket the formatted
        // time strings ("HH:mm" or "dd/MM HH:mm" of one day) sort lexically in time order.
        List<String> bucketOrder = new ArrayList<>(aggregationMap.keySet());
        Collections.sort(list, new Comparator<AnalyticsItem>() {
            @Override
            public int compare(AnalyticsItem o1, AnalyticsItem o2) {
                // indexOf scans the whole key list for each comparison, so each comparison costs
                // time in proportion to the number of buckets.
                int byBucket = Integer.compare(bucketOrder.indexOf(o1.getGroupLabel()), bucketOrder.indexOf(o2.getGroupLabel()));
                return byBucket != 0 ? byBucket : o1.getTime().compareTo(o2.getTime());
            }
        });

        return list;
    }

    /**
     * Builds placeholder rows with temperatures of -100, relay status 0 and humidity -1. Mode 0
     * gives six rows for the hour at 10-minute steps, so "14:00" becomes "14:00", "14:10" and so
     * on up to "14:50". Any other mode gives 24 × 6 = 144 rows labelled key + " HH:mm".
     */
    private List<AnalyticsItem> populateEmptyParts(int mode, String key) {
        List<AnalyticsItem> list = new ArrayList<>();

        if (mode == 0){
            for(int i = 0; i < 6; i++){
                // replace changes every ":00" in the key, and an hour key has exactly one.
                String time = key.replace(":00", (":" + String.format("%02d", (i*10))));
                AnalyticsItem a = new AnalyticsItem(key,time,-100f,-100f,-100f,0,-1);
                list.add(a);
            }
        } else {
            for(int j = 0; j < 24; j++) {
                String defaultHour = String.format("%02d", j) + ":00";
                for (int i = 0; i < 6; i++) {
                    String time = key + " " + defaultHour.replace(":00", (":" + String.format("%02d", (i * 10))));
                    AnalyticsItem a = new AnalyticsItem(key,time,-100f,-100f,-100f,0,-1);
                    list.add(a);
                }
            }
        }
        return list;
    }

    /**
     * Builds empty bucket lists keyed as getStatistics expects. chartRange 0 gives 24 keys,
     * "00:00" to "23:00". Other values give one "dd/MM" key per day. Keys are in time order.
     */
    private Map<String, List<AnalyticsItem>> loadMapStructure(long startFilterTime, long endFilterTime, int chartRange) {

        Map<String,List<AnalyticsItem>> map =  new LinkedHashMap<>();

        if(chartRange == 0) {
            for(int i = 0; i<24; i++) {
                String hour = String.format("%02d", i) + ":00";
                List<AnalyticsItem> aList = new ArrayList<>();
                map.put(hour,aList);
            }
        }
        else{

            // The "MM:dd" pattern lets split(":") return the month first and the day second.
            SimpleDateFormat sdfTemp = new SimpleDateFormat("MM:dd");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
            String startDatesToSplit = sdfTemp.format(new Timestamp(startFilterTime));
            String[] startDates = startDatesToSplit.split(":");
            int startDay = Integer.parseInt(startDates[1]);
            String[] endDates = sdfTemp.format(new Timestamp(endFilterTime)).split(":");
            int endDay = Integer.parseInt(endDates[1]);

            // range crosses a month boundary: one key per day from the start day to the end day
            if(!startDates[0].equals(endDates[0])){
                // Each pass adds i days to the start time, rolling over into the next month, and
                // adds that day's key. The loop stops once the end time's own key is present.
                for(int i = 0; !map.containsKey(sdf.format(new Timestamp(endFilterTime))); i++){
                    List<AnalyticsItem> aList = new ArrayList<>();
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(startFilterTime);
                    c.add(Calendar.DAY_OF_WEEK, i);
                    map.put(sdf.format(c.getTime()), aList);
                }
            }
            else {
                // Within a single month, the day numbers run from startDay to endDay inclusive.
                // For example, days 3 to 6 give "03/MM" to "06/MM", using the start month.
                for (int i = startDay; i <= endDay; i++) {
                    List<AnalyticsItem> aList = new ArrayList<>();
                    map.put((String.format("%02d", i) + "/" + startDates[0]), aList);
                }
            }
        }
        return map;
    }




}
