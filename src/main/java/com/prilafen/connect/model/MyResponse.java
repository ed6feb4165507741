/*
 * Public fields hold a numeric id, success and failure counts, and Result entries.
 */
package com.prilafen.connect.model;

import java.util.List;

public class MyResponse {
    public long multicast_id;
    public int success;
    public int failure;
    public int canonical_ids;
    public List<Result> resultLists;
}
