/*
 * Holds a response total with a list of Torrent items and a list of Episodes; total and items have
 * setters, while the episodes list can only be read.
 */
package com.qualevik.p2psearcher.entity;

import java.util.ArrayList;

/** 
 * @ClassName: Result 
 * @Description: 返回的Json类型转换实体类
 */
public class Result extends BaseEntity
{
    private static final long serialVersionUID = 2627546742220004637L;
    private int total;
    private ArrayList<Torrent> items;
    /**
     * No setter exists, so no code in this class ever assigns it and it stays null unless set some
     * other way.
     */
    private ArrayList<Episodes> list_episodes;

    public int getTotal()
    {
        return total;
    }

    public ArrayList<Torrent> getItems()
    {
        return items;
    }
    
    public void setTotal(int total)
    {
        this.total = total;
    }
    
    public void setItems(ArrayList<Torrent> items)
    {
        this.items = items;
    }
    
    public ArrayList<Episodes> getEpisodesList()
    {
        return list_episodes;
    }

}
