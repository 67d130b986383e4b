/*
 * Serializable base for list entities that adds a helper turning a "yyyy-MM-dd HH:mm:ss" string
 * into whole seconds since the epoch.
 */
package com.qualevik.p2psearcher.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BaseListEntity implements Serializable
{

    private static final long serialVersionUID = -9140641063676523821L;

    public long parsePHPTimeString(String time_str)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long php_time = 0l;
        try
        {
            // Parses in the device's default time zone and drops milliseconds by integer division,
            // so a parse giving 1500000000999 ms returns 1500000000; on ParseException the trace
            // is printed and 0 is returned, while a null string throws NullPointerException, which
            // is not caught here.
            php_time = sdf.parse(time_str).getTime() / 1000;
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return php_time;
    }

}
