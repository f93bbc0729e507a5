/*
 * Wraps a single private int as a response object type.
 */
package com.weldenix.activity.network;

public class SimpleIntResponse {
    private int d;
}
