/*
 * Declares an empty model class with no fields or methods.
 */
package com.weldenix.activity.models;

public class ResponseList {

}
