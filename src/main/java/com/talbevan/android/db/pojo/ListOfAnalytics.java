/*
 * Collects Analytic records under one type name, merges records that share an id, and renders them
 * as a JSON-like fragment. addAnalytic updates analytics and the checkId index together.
 * getAnalytics returns the live list, so adding through it bypasses the index.
 */
package com.talbevan.android.db.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListOfAnalytics {
  private String type;
  private List<Analytic> analytics = new ArrayList<Analytic>();
  /**
   * Maps each Analytic id to its position in analytics.
   */
  private HashMap<Long, Integer> checkId = new HashMap<Long, Integer>();
  public ListOfAnalytics(String type) {
    super();
    this.setType(type);
  }
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }
  public List<Analytic> getAnalytics() {
    return analytics;
  }
  
  public void addAnalytic(Analytic analytic) {
    Integer position = contains(analytic.getId());
    if (position== null){
      analytics.add(analytic);
      checkId.put(analytic.getId(), analytics.size()-1);
    } else {
      // A repeated id adds its lag and visit count into the stored record, e.g. lags 1.5 and 2.0
      // become 3.5; the passed object itself is not kept.
      analytics.get(position).setLag(analytics.get(position).getLag() + analytic.getLag());
      analytics.get(position).setVisited(analytics.get(position).getVisited() + analytic.getVisited());
    }
  }
  private Integer contains(long id) {
    if (checkId.containsKey(id)){
      return checkId.get(id);
    }
    return null;
  }
  public String getParameters() {
    if (analytics.size()>0) {
      String entries = "";
      for (Analytic analytic:analytics) {
        // Rounds lag to three decimals, e.g. 2.34567 becomes 2.346.
        double rounded = Math.rint(analytic.getLag() * Math.pow(10, 3)) / Math.pow(10, 3);
        entries+=",{"+"\"i\":"+analytic.getId()+",\"v\":"+analytic.getVisited()+",\"l\":"+rounded+"}";
      }
      // replaceFirst removes the comma in front of the first entry, giving e.g. "type":
      // [{"i":1,"v":2,"l":3.5}] with no outer braces. An empty list returns an empty string.
      return "\""+type+"\": [" + entries.replaceFirst(",", "") + "]";
    }
    return "";
  }
}
