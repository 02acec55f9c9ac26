package com.talbevan.android.db.pojo;

public class Setting {
  private String settingName;
  private Integer idImage;
  
  /**
   * pathImage is stored as idImage, and itemName goes to settingName through the
   * AccountSettingName accessors.
   */
  public Setting (String itemName, Integer pathImage){
    setAccountSettingName(itemName);
    setIdImage(pathImage);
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
  
  public void setIdImage(Integer pathImage) {
    this.idImage = pathImage;
  }
}
