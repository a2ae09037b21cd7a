/*
 * Holds the points of one achievement by its id; the id is fixed at construction and only the
 * points can change.
 */
package it.ikon.isonzoxr.models;

/**
 * Points of one achievement of the paths; stored with Gson by StorageData.
 */
public class Achievement {

    private int id;
    private int points;

    public Achievement(int id, int points) {
        this.id = id;
        this.points = points;
    }

    public int getId() {
        return id;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
