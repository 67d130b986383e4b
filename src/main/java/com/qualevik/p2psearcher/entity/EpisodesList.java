/*
 * Serializable holder pairing a total count with a list of Episodes; getCount returns the stored
 * total, which is kept apart from the list and need not equal its size.
 */
package com.qualevik.p2psearcher.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class EpisodesList implements Serializable
{
    private static final long serialVersionUID = 924668834961146983L;
    private int total;
    private ArrayList<Episodes> data;

    public int getCount()
    {
        return total;
    }

    public ArrayList<Episodes> getEpisodes()
    {
        return data;
    }

}
