/*
 * Holds one visit record: an id, a visit count, and create and pause timestamps, with lag derived
 * from the timestamps. setOnPauseTime recomputes lag from the create time already stored, so
 * setOnCreateTime has to run before it for the lag to be meaningful.
 */
package com.talbevan.android.db.pojo;

public class Analytic {
  private long id;
  private int visited;
  private double lag;
  private long onCreateTime;
  private long onPauseTime;
  
  public long getId() {
    return id;
  }
  public void setId(long id) {
    this.id = id;
  }
  public int getVisited() {
    return visited;
  }
  public void setVisited(int visited) {
    this.visited = visited;
  }
  public double getLag() {
    return lag;
  }
  public void setLag(double lag) {
    this.lag = lag;
  }
  public long getOnCreateTime() {
    return onCreateTime;
  }
  public void setOnCreateTime(long onCreateTime) {
    this.onCreateTime = onCreateTime;
  }
  public long getOnPauseTime() {
    return onPauseTime;
  }
  public void setOnPauseTime(long onPauseTime) {
    this.onPauseTime = onPauseTime;
    calculateLag();
  }
  private void calculateLag() {
    // Lag is the time difference divided by 1000, e.g. create 5000 and pause 7500 give 2.5; a
    // pause earlier than the create time gives a negative lag.
    setLag((double)((onPauseTime - onCreateTime)) / 1000);
  }
}
