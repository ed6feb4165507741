package com.prilafen.connect.model;

//this is the call back that will help the app process the result
//of the payment stk push....whether the payment was sucessful or not
public class LNMResult {

    /**
     * Public fields with no accessors, all kept as strings, including the codes. Compare
     * ResponseCode and ResultCode as text, not numbers.
     */
    public String MerchantRequestID;
    public String CheckoutRequestID;
    public String ResponseCode;
    public String ResponseDescription;
    public String CustomerMessage;
    public String ResultCode;

    public LNMResult() {
    }

}
