/*
 * Holds one recent menu item as stored in the RecentMenuItem table, one field per column except
 * the row ID, with plain getters and setters that do no validation. RecentManager fills it from
 * query rows and reads every field back when writing, where a string field left null can't be
 * bound.
 */
package com.pelnobex.campusm.recent;

import java.io.Serializable;

public class RecentMenuItem implements Serializable
{
  private static final long serialVersionUID= 1L;
  private String            code;
  private String            desc;
  private String            aekcode;
  private String            sid;
  private String            mapcode;
  private String            locationCode;
  /**
   * Timestamp written to and read from the create_date column as a long.
   */
  private long              date;
  private String            gridImage;
  private String            profileID;
  /**
   * Together with profileID this forms the table's unique key, so one item per mcode is kept for
   * each profile.
   */
  private String            mcode;

  public String getCode()
  {
    return this.code;
  }

  public void setCode(String code)
  {
    this.code= code;
  }

  public String getDesc()
  {
    return this.desc;
  }

  public void setDesc(String desc)
  {
    this.desc= desc;
  }

  public String getAekcode()
  {
    return this.aekcode;
  }

  public void setAekcode(String aekcode)
  {
    this.aekcode= aekcode;
  }

  public String getSid()
  {
    return this.sid;
  }

  public void setSid(String sid)
  {
    this.sid= sid;
  }

  public String getMapcode()
  {
    return this.mapcode;
  }

  public void setMapcode(String mapcode)
  {
    this.mapcode= mapcode;
  }

  public String getLocationCode()
  {
    return this.locationCode;
  }

  public void setLocationCode(String locationCode)
  {
    this.locationCode= locationCode;
  }

  public long getDate()
  {
    return date;
  }

  public void setDate(long date)
  {
    this.date= date;
  }

  public String getGridImage(){
    return this.gridImage;
  }

  public void setGridImage(String gridImage){
    this.gridImage= gridImage;
  }

  public String getProfileID(){
    return this.profileID;
  }

  public void setProfileID(String profileID){
    this.profileID= profileID;
  }

  public String getMCode(){
    return this.mcode;
  }

  public void setMCode(String menuRef){
    this.mcode = menuRef;
  }

}
