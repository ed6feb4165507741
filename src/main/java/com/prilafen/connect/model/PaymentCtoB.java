/*
 * Wraps one Integer result code, which stays null after the no-arg constructor until setResultCode
 * assigns it.
 */
package com.prilafen.connect.model;

public class PaymentCtoB {
private Integer ResultCode;


    public PaymentCtoB() {
    }

    public PaymentCtoB(Integer ResultCode) {
        this.ResultCode = ResultCode;

    }

    public Integer getResultCode() {
        return ResultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.ResultCode = resultCode;
    }



}
