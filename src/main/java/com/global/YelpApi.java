package com.global;

/**
 * Provider class handed to ServiceBuilder in YelpClient; it adds no members.
 */
public class YelpApi extends org.scribe.a.a.b_2 {

}
