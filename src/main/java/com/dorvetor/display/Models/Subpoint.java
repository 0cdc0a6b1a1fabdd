package com.dorvetor.display.Models;

/** A subpoint (one service of a point), as the queue service lists it. */
public class Subpoint {
    private int id;
    private String nama;

    public int getId() {
        return id;
    }

    public String getNama() {
        return nama;
    }
}
