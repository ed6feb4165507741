package com.prilafen.connect.model;

/**
 * The OAuth token answer of the Daraja API; the field name is the JSON key.
 */
public class AccesToken2 {
    /**
     * Gson fills this field by its name, so renaming it breaks token parsing.
     */
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
