/*
 * Holds the eleven string fields of an STK push request, set once through the constructor and read
 * only through getters. Gson writes each field under its SerializedName key when the body is
 * serialized.
 */
package com.prilafen.connect.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an STK push request. The constructor takes Amount before TransactionType, in the order
 * Daraja.requestMPESAExpress passes them; the JSON names are the ones the Daraja API expects.
 */
public class LNMExpress {
    /**
     * The annotations, not the Java field names, decide the JSON keys, so a field can be renamed
     * freely but a key string cannot.
     */
    @SerializedName("BusinessShortCode")
    private String businessShortCode;
    @SerializedName("Password")
    private String password;
    /**
     * The caller builds the password from this same timestamp.
     */
    @SerializedName("Timestamp")
    private String timestamp;
    /**
     * A whole number kept as text rather than a numeric type, so Gson writes it as a JSON string.
     */
    @SerializedName("Amount")
    private String amount;
    @SerializedName("TransactionType")
    private String transactionType;
    @SerializedName("PartyA")
    private String partyA;
    /**
     * PaymentOptionDialog passes the business short code here and the customer's phone in PartyA.
     */
    @SerializedName("PartyB")
    private String partyB;
    @SerializedName("PhoneNumber")
    private String phoneNumber;
    @SerializedName("CallBackURL")
    private String callBackURL;
    @SerializedName("AccountReference")
    private String accountReference;
    @SerializedName("TransactionDesc")
    private String transactionDesc;

    /**
     * All eleven parameters are Strings, so swapping two compiles without any warning; callers
     * must keep this exact order.
     */
    public LNMExpress(String businessShortCode, String password, String timestamp, String amount,
                      String transactionType, String partyA, String partyB, String phoneNumber,
                      String callBackURL, String accountReference, String transactionDesc) {
        this.businessShortCode = businessShortCode;
        this.password = password;
        this.timestamp = timestamp;
        this.amount = amount;
        this.transactionType = transactionType;
        this.partyA = partyA;
        this.partyB = partyB;
        this.phoneNumber = phoneNumber;
        this.callBackURL = callBackURL;
        this.accountReference = accountReference;
        this.transactionDesc = transactionDesc;
    }

    public String getBusinessShortCode() {
        return businessShortCode;
    }

    public String getPassword() {
        return password;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getAmount() {
        return amount;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getPartyA() {
        return partyA;
    }

    public String getPartyB() {
        return partyB;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCallBackURL() {
        return callBackURL;
    }

    public String getAccountReference() {
        return accountReference;
    }

    public String getTransactionDesc() {
        return transactionDesc;
    }
}
