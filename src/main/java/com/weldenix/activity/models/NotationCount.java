/*
 * Pairs a Count with an int Type; the TYPE_ constants give six type values, numbered 1 through 6.
 */
package com.weldenix.activity.models;

public class NotationCount {
	
	public static final int TYPE_REQUESTS = 1;
	public static final int TYPE_FOLLOWING = 2;
	public static final int TYPE_INCLUDE_ME = 3;
	public static final int TYPE_LIKED_BY_ME = 4;
	public static final int TYPE_FROME_ME = 5;
	public static final int TYPE_ALL_TOPICS = 6;
	
	private int Type;
	private int Count;

}
