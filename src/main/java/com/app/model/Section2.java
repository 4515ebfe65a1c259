/*
 * Empty public class with no fields, methods or state.
 */
package com.app.model;

public class Section2 {

}
