/*
 * Collects key/value pairs as strings in two parallel lists and renders them as a JSON object
 * string. Each put overload logs and skips a pair with a null or empty key or a null value, and
 * the String overload also skips an empty value. Both lists therefore always grow together and
 * stay the same length. Duplicate keys are kept, and each one appears in the output.
 */
package com.talbevan.android.db.pojo;

import android.util.Log;

import java.util.ArrayList;

public class Params {
  
  private ArrayList<String> paramsKeys = new ArrayList<String>();
  private ArrayList<String> paramsValues = new ArrayList<String>();
  
  public void put(String key, String value) {
    if (key==null || key.equalsIgnoreCase("") || value==null || value.equalsIgnoreCase("")) {
      Log.e("Params","ERROR in params Setting...key "+key+" or value "+value+" is malformed");
      return;
    }
    paramsKeys.add(key);
    paramsValues.add(value);
  }
  
  public void put(String key, Integer value) {
    if (key==null || key.equalsIgnoreCase("") || value==null) {
      Log.e("Params","ERROR in params Setting...value "+value+" is a null Integer or key "+key+" is empty");
      return;
    }
    paramsKeys.add(key);
    paramsValues.add(value.toString());
  }
  
  public void put(String key, Long value) {
    if (key==null || key.equalsIgnoreCase("") || value==null) {
      Log.e("Params","ERROR in params Setting...value "+value+" is a null Long or key "+key+" is empty");
      return;
    }
    paramsKeys.add(key);
    paramsValues.add(value.toString());
  }
  
  public String getAllParams() {
    // With no pairs stored, the result is "{}".
    String paramsStr = "{";
    for (int i=0;paramsKeys.size()>i;i++) {
      if (i==0) {
        paramsStr+="\""+paramsKeys.get(i)+"\":"+"\""+paramsValues.get(i)+"\"";
      } else if (!paramsValues.get(i).contains("["))  {
        paramsStr+=",\""+paramsKeys.get(i)+"\":"+"\""+paramsValues.get(i)+"\"";
      } else {
        paramsStr+=",\""+paramsKeys.get(i)+"\":"+paramsValues.get(i);
      }
    }
    paramsStr+="}";
    return paramsStr;
  }
}
