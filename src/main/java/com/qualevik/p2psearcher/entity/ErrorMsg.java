/*
 * Error entity with a code and message, plus a static factory that parses a JSON string into one
 * with Gson.
 */
package com.qualevik.p2psearcher.entity;

import com.google.gson.Gson;

public class ErrorMsg extends BaseEntity
{
    private static final long serialVersionUID = 3727235046362131774L;
    private int error_code;
    private String error_msg;

    public int getErrorCode()
    {
        return error_code;
    }

    public String getErrorMsg()
    {
        return error_msg;
    }
    
    public void setErrorCode(int error_code)
    {
        this.error_code = error_code;
    }
    
    public void setErrorMsg(String error_msg)
    {
        this.error_msg = error_msg;
    }
    
    public static ErrorMsg getErrorMsg(String json)
    {
        Gson gson = new Gson();
        ErrorMsg emsg = null;
        try
        {
            // Any exception thrown while parsing is swallowed, so malformed input yields null;
            // Gson also returns null for a null or empty string, so callers must check for null.
            emsg = gson.fromJson(json, ErrorMsg.class);
        }
        catch(Exception e)
        {
            
        }
        return emsg;
    }
    
}
