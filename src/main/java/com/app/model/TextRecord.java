/*
 * Five generic string slots with plain getters and setters, each starting empty.
 */
package com.app.model;

public class TextRecord {

    /**
     * parseBilling in BizStatusChecker fills first through fifth with a bill's number, date,
     * method, paid flag and total via optString, so a key missing from the reply leaves its slot
     * as "".
     */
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

    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }

    public void setFifth(String fifth) {
        this.fifth = fifth;
    }
}
