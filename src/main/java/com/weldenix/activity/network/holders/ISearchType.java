package com.weldenix.activity.network.holders;

/**
 * Classes, into which contains search params
 */
public interface ISearchType {
}
