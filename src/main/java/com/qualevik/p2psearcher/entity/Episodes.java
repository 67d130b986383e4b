/*
 * Serializable record for a series entry holding descriptive text, total and current counts, a
 * state and an update day each paired with display text, pinyin sort values, timing values and a
 * map from integer keys to lists of Torrent items. Every field is read through a getter, and only
 * the isNew flag has a setter, so the other values are never changed by code in this class.
 */
package com.qualevik.p2psearcher.entity;

import java.util.ArrayList;
import java.util.Map;

public class Episodes extends BaseListEntity
{
    private static final long serialVersionUID = -1996725965908084813L;
    private int episodes_id;
    private String episodes_name;
    private String episodes_starring;
    private String episodes_desc;
    private String episodes_poster_path;
    private int episodes_total_count;
    private int episodes_current_count;
    private int episodes_state;
    private String episodes_state_text;
    /**
     * Kept as a string, while the newest and earliest times below are longs; nothing here derives
     * one from the other.
     */
    private String episodes_added_time;
    private long newest_added_time;
    private long earliest_added_time;

    private int episodes_upday;
    private String episodes_upday_text;

    private String episodes_pinyin;
    private String episodes_pinyin_initial;

    /**
     * Groups Torrent entries under integer keys; getEpisodesItem returns this map itself, so
     * callers share it and any change they make is seen through this object.
     */
    private Map<Integer, ArrayList<Torrent>> episodes_item;
    private String episodes_item_firist_added_time;

    /**
     * Defaults to false and is the only field callers can change, through setNew.
     */
    private boolean isNew = false;

    public Map<Integer, ArrayList<Torrent>> getEpisodesItem()
    {
        return episodes_item;
    }

    public String getEpisodesName()
    {
        return episodes_name;
    }

    public String getEpisodesStarring()
    {
        return episodes_starring;
    }

    public String getEpisodesDesc()
    {
        return episodes_desc;
    }

    public int getEpisodesState()
    {
        return episodes_state;
    }

    /**
     * Returns the state's display text, not the numeric code that getEpisodesState returns.
     */
    public String getStrEpisodesState()
    {
        return episodes_state_text;
    }

    public int getEpisodesTotalCount()
    {
        return episodes_total_count;
    }

    public int getEpisodesCurrentCount()
    {
        return episodes_current_count;
    }

    public int getEpisodesId()
    {
        return episodes_id;
    }

    public String getEpisodesPosterPath()
    {
        return episodes_poster_path;
    }

    public String getEpisodesAddedTime()
    {
        return episodes_added_time;
    }

    public long getEarliestAddedTime()
    {
        return earliest_added_time;
    }

    public long getNewestAddedTime()
    {
        return newest_added_time;
    }

    public int getEpisodesUpday()
    {
        return episodes_upday;
    }

    public String getEpisodesUpdayText()
    {
        return episodes_upday_text;
    }

    /**
     * Returns the pinyin initial field despite the getter's name.
     */
    public String getEpisodesInitialText()
    {
        return episodes_pinyin_initial;
    }

    public String getEpisodesPinyin()
    {
        return episodes_pinyin;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public String getEpisodesItemFiristAddedTime()
    {
        return episodes_item_firist_added_time;
    }

}
