/*
 * Holds one place's id and description, filled from the JSON keys of the same names.
 */
package com.quatalor.core.model;

import java.io.Serializable;

/**
 * One place found by a query (Gson-mapped from the answer's "results").
 */
public class FillrAddressQueryResult implements Serializable {

    private String place_id;
    private String description;
}
