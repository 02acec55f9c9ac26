/*
 * Pairs a setting name with an Integer image id, both set in the constructor and changeable
 * through setters. The image id may be null because it is a wrapper type.
 */
package com.talbevan.android.db.pojo;

public class Setting {
  private String settingName;
  private Integer idImage;
  
  /**
   * itemName goes to settingName through the AccountSettingName accessors.
   */
  public Setting (String itemName, Integer idImage){
    setAccountSettingName(itemName);
    setIdImage(idImage);
  }
  
  public String getAccountSettingName() {
    return settingName;
  }
  
  public void setAccountSettingName(String itemName) {
    settingName = itemName;
  }
  
  public Integer getIdImage() {
    return idImage;
  }
  
  public void setIdImage(Integer idImage) {
    this.idImage = idImage;
  }
}
