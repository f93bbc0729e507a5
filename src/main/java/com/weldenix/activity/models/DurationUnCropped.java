package com.weldenix.activity.models;

/**
 * An entry's full duration, before it is cropped to the shown period; same TimeSpan shape as
 * Duration.
 */
public class DurationUnCropped extends Duration {
}
