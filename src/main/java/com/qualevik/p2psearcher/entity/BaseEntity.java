/*
 * Serializable base type with no fields, extended by ErrorMsg and Result.
 */
package com.qualevik.p2psearcher.entity;

import java.io.Serializable;

public class BaseEntity implements Serializable
{

    private static final long serialVersionUID = -1657624310454290939L;

    public BaseEntity()
    {

    }

}
