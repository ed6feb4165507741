/*
 * Carries one public message_id string, null until assigned.
 */
package com.prilafen.connect.model;

public class Result {
    public String message_id;
}
