package com.raltetec.util;

import android.content.Context;

import com.raltetec.models.AnalyticsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One static cache shared by all callers, holding statistics for the last loaded range and period
 * type.
 */
public class DataProvider {
    private static List<AnalyticsItem> statisticalData = new ArrayList<>();
    private static long currentStartTime, currentEndTime;
    /**
     * -1 marks that nothing has been loaded yet.
     */
    private static int currentPeriodType = -1;

    public static List<AnalyticsItem> loadStatisticalData(Context context, long startTime, long endTime, int periodType,
                                                          String username, String thingId, String deviceCode, boolean emptyCache) {
        // A reload happens when emptyCache is true or the range or period type differs.
        // Otherwise the cached list is returned unchanged, with no new query.
        if (emptyCache || currentStartTime != startTime || currentEndTime != endTime || currentPeriodType != periodType) {
            currentStartTime = startTime;
            currentEndTime = endTime;
            currentPeriodType = periodType;
            statisticalData.clear();

            DataSource dataSource = new DataSource(context);
            dataSource.open();
            statisticalData = dataSource.getStatistics(username, thingId, deviceCode, currentStartTime, currentEndTime, currentPeriodType);
            dataSource.close();
        }
        return statisticalData;
    }
}
