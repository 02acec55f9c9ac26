/*
 * Describes one profile attribute: its id, name, allowed values (coded captions or min/max ranges)
 * and the codes selected for it. multiSelect controls selection. Above 1 it caps how many codes
 * can be held; otherwise each new selection replaces the previous one. isCompiled recomputes its
 * flag from the current selection on every call, and toString renders the id with the selected
 * codes.
 */
package com.talbevan.android.db.pojo;

import java.util.ArrayList;

public class Profile {

	private long idAttribute;
	private String name;
	private ArrayList<Value> values = new ArrayList<Value>();
	private int multiSelect;
	private Boolean required=false;
	private ArrayList<Integer> valuesSelected = new ArrayList<Integer>();
	private Boolean isCompiled=false;

	public long getIdAttribute() {
		return idAttribute;
	}

	public void setIdAttribute(long idAttribute) {
		this.idAttribute = idAttribute;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

  /**
   * Adds a coded choice; the range variant below adds a min/max pair instead. Both append to the
   * same values list.
   */
  public void addValue(Integer code, String caption) {
    Value value = new Value();
    value.setCaption(caption);
    value.setCode(code);
    values.add(value);
  }

  public void addValue(int minValue, int maxValue){
    Value value = new Value();
    value.setMinValue(minValue);
    value.setMaxValue(maxValue);
    values.add(value);
  }
	public ArrayList<Value> getValues() {
		return values;
	}

	public int getMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(int multiSelect) {
		this.multiSelect = multiSelect;
	}

  public Boolean getRequired() {
    return required;
  }

	public void setRequired(Boolean required) {
		this.required = required;
	}

  public ArrayList<Integer> getValuesSelected() {
    return valuesSelected;
  }
  /**
   * With multiSelect above 1, the code is added until the list holds multiSelect entries; after
   * that the call adds nothing and returns 1. For example, with multiSelect 3 the fourth call
   * returns 1. Duplicates are not checked. Otherwise the list is cleared first, so it holds at
   * most one code, and the call returns 0.
   */
  public int setValuesSelected(Integer valueSelected) {
    int ret=0;
    if (multiSelect>1) {
      if (multiSelect!=valuesSelected.size())
        valuesSelected.add(valueSelected);
      else
        ret=1;
    } else {
        valuesSelected.clear();
      valuesSelected.add(valueSelected);
    }
    return ret;      
  }
  public void removeValuesSelected(Integer valueSelected) {
    // The Integer argument selects List.remove(Object), so this removes by value, not by index.
    // Only the first match is removed, and a missing code changes nothing.
    valuesSelected.remove(valueSelected);      
  }

  public Boolean isCompiled() {
    // The stored flag is refreshed only here, so it is current only as of the last call.
    isCompiled = valuesSelected.size() > 0;
    return isCompiled;
  }

  @Override
  public String toString(){
    // Produces e.g. {idAttribute:7,values:[2,5]}; the keys are unquoted, and only selected codes
    // are listed, not captions.
    String lbl = "{";
    lbl+="idAttribute:"+this.getIdAttribute()+",values:[";
    boolean noFirst = false;
    for (Integer i: valuesSelected) {
      if (noFirst)
        lbl+=(","+i);
      else
        lbl+=i;
      noFirst = true;
    }
    return lbl+"]}";
  }
}
