package com.dorvetor.display.Models;

/** The entry called last: its code and number, the counter to go to, and its subpoint. */
public class AntreanModel {
    private String code;
    private String number;
    private String counter;
    private int idsubpoint;

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public String getCounter() {
        return counter;
    }

    public int getIdSubpoint() {
        return idsubpoint;
    }
}
