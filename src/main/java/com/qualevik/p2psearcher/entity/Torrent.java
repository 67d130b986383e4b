/*
 * Serializable entity for one torrent listing: a numeric id, an info hash, a name, a type, a
 * creation time, a link, a resource type and an episode time kept both as a long and as a string,
 * plus an isNew flag. Only the id, hash, name, type and isNew have setters; the other values can
 * only be read.
 */
package com.qualevik.p2psearcher.entity;

public class Torrent extends BaseListEntity
{
    private static final long serialVersionUID = -9156581336507652817L;
    private long id;
    private String info_hash;
    private String info_name;
    private String type;
    /**
     * Kept as a raw string; parsePHPTimeString from the base class can turn such a string into
     * seconds when needed.
     */
    private String create_time;
    private String full_link;
    private String resource_type;
    /**
     * The long and string forms are stored separately and nothing here keeps them in step, so they
     * can disagree.
     */
    private long episode_time;
    private String episode_time_str;

    /**
     * Defaults to false and is changed only by callers through setNew.
     */
    private boolean isNew = false;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getInfoHash()
    {
        return info_hash;
    }

    public void setInfoHash(String info_hash)
    {
        this.info_hash = info_hash;
    }

    public String getInfoName()
    {
        return info_name;
    }

    public void setInfoName(String info_name)
    {
        this.info_name = info_name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getCreateTime()
    {
        return create_time;
    }

    public String getFullLink()
    {
        return full_link;
    }

    public String getResourceType()
    {
        return resource_type;
    }

    public long getEpisodeTime()
    {
        return episode_time;
    }

    public String getEpisodeTimeStr()
    {
        return episode_time_str;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }
}
