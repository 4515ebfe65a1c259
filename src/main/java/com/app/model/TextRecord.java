package com.app.model;

public class TextRecord {

    private String fifth = "";
    private String first = "";
    private String fourth = "";
    private String second = "";
    private String third = "";

    public String getFifth() {
        return fifth;
    }

    public String getFirst() {
        return first;
    }

    public String getFourth() {
        return fourth;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
