/*
 * Two helpers: a timestamp string for use in filenames, and a filter keeping the active entries of
 * a TimesheetActivity list.
 */
package com.weldenix.activity.util;

import com.weldenix.activity.models.TimesheetActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MiscUtils
{
    /**
     * Gets the current timestamp.
     */
    public static String getCurrentTimestamp()
    {
        // A three-letter year pattern still prints the full year, since SimpleDateFormat does not
        // truncate a year field longer than two letters.
        SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyMMdd_HHmmss");

        return filenameFormat.format(new Date());
    }

    /**
     * Returns a new list in input order; null input gives an empty list, never null.
     */
    public static TimesheetActivity.List getActiveActivities (TimesheetActivity.List results)
    {
        TimesheetActivity.List newList = new TimesheetActivity.List();

        if (results != null)
        {
            for (int i = 0; i < results.size(); i++)
            {
                TimesheetActivity result = results.get(i);

                if (result.isActive())
                {
                    newList.add(result);
                }
            }
        }

        return newList;
    }
}
