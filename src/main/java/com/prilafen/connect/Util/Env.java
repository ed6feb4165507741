/*
 * Two constants, SANDBOX and PRODUCTION, with no fields or behaviour.
 */
package com.prilafen.connect.Util;

/**
 * Environment enumeration
 */
public enum Env {

    SANDBOX,
    PRODUCTION
}
