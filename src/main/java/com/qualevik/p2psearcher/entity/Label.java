/*
 * Serializable list entity holding one text label, with a getter and setter.
 */
package com.qualevik.p2psearcher.entity;

public class Label extends BaseListEntity
{
    private static final long serialVersionUID = -3555738689263672332L;
    private String label_text;

    public String getLabelText()
    {
        return label_text;
    }

    public void setLabelText(String label_text)
    {
        this.label_text = label_text;
    }
}
