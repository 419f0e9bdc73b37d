package com.pelnobex.campusm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;

public class DataHelper {

  private SQLiteDatabase db;
/*****LOCATIONS******/
  
  public HashMap<String,String> getLocFromPosCode(String posCode,String profileid){
    
    // Stays null when posCode is null or when neither a posCode nor a locRef match exists for the
    // profile; callers must check for null.
    HashMap<String,String> out = null;
    if(posCode != null){
    Cursor c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
        "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
        "district", "county", "postCode", "imgIcon"}, "posCode = ? and profileid = ?", new String[]{posCode,profileid}, null, null, null);
    // Only the first matching row is used; any further rows with the same posCode are ignored.
    if (c.moveToFirst()) {
      out = new HashMap<String,String>();
      out.put("posCode", c.getString(0));
      out.put("desc", c.getString(1));
      out.put("note", c.getString(2));
      out.put("img", c.getString(3));
      out.put("mapCode", c.getString(4));
      out.put("locCatDesc", c.getString(5));
      out.put("locCode", c.getString(6));
      out.put("locRef", c.getString(7));
      out.put("latitude", c.getString(8));
      out.put("longitude", c.getString(9));
      out.put("itemorder", c.getString(10)); 
      out.put("houseName", c.getString(11)); 
      out.put("houseNo", c.getString(12)); 
      out.put("flat", c.getString(13)); 
      out.put("streetName", c.getString(14)); 
      out.put("town", c.getString(15)); 
      out.put("district", c.getString(16)); 
      out.put("county", c.getString(17)); 
      out.put("postCode", c.getString(18)); 
      out.put("imgIcon", c.getString(19)); 
     }
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    // check by locRef in place of posCode
    if(out == null){
      // This fallback runs only when no row matched by posCode; the same value is then tried as a
      // locRef. It does not select imgIcon, so a map found this way has no "imgIcon" key, and
      // callers must allow for that.
      c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
          "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
          "district", "county", "postCode"}, "locRef = ? and profileid = ?", new String[]{posCode,profileid}, null, null, null);
      if (c.moveToFirst()) {
        out = new HashMap<String,String>();
        out.put("posCode", c.getString(0));
        out.put("desc", c.getString(1));
        out.put("note", c.getString(2));
        out.put("img", c.getString(3));
        out.put("mapCode", c.getString(4));
        out.put("locCatDesc", c.getString(5));
        out.put("locCode", c.getString(6));
        out.put("locRef", c.getString(7));
        out.put("latitude", c.getString(8));
        out.put("longitude", c.getString(9));
        out.put("itemorder", c.getString(10)); 
        out.put("houseName", c.getString(11)); 
        out.put("houseNo", c.getString(12)); 
        out.put("flat", c.getString(13)); 
        out.put("streetName", c.getString(14)); 
        out.put("town", c.getString(15)); 
        out.put("district", c.getString(16)); 
        out.put("county", c.getString(17)); 
        out.put("postCode", c.getString(18));
      }
  
      // ensure cursor is closed
      if(c != null){
        if(!c.isClosed()){
          c.close();
        }
      }
    }
    }
    return out;
  }
  
  /**
   * Same lookup as the two-argument form but also restricted to one map, so the same posCode on
   * another map is not returned.
   */
  public HashMap<String,String> getLocFromPosCode(String posCode,String profileid, String mapCode){
    
    // Null when posCode is null or nothing matches on this map and profile.
    HashMap<String,String> out = null;
    if(posCode != null){
    Cursor c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
        "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
        "district", "county", "postCode", "imgIcon"}, "posCode = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileid,mapCode}, null, null, null);
    if (c.moveToFirst()) {
      out = new HashMap<String,String>();
      out.put("posCode", c.getString(0));
      out.put("desc", c.getString(1));
      out.put("note", c.getString(2));
      out.put("img", c.getString(3));
      out.put("mapCode", c.getString(4));
      out.put("locCatDesc", c.getString(5));
      out.put("locCode", c.getString(6));
      out.put("locRef", c.getString(7));
      out.put("latitude", c.getString(8));
      out.put("longitude", c.getString(9));
      out.put("itemorder", c.getString(10)); 
      out.put("houseName", c.getString(11)); 
      out.put("houseNo", c.getString(12)); 
      out.put("flat", c.getString(13)); 
      out.put("streetName", c.getString(14)); 
      out.put("town", c.getString(15)); 
      out.put("district", c.getString(16)); 
      out.put("county", c.getString(17)); 
      out.put("postCode", c.getString(18)); 
      out.put("imgIcon", c.getString(19)); 
     }
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    // check by locRef in place of posCode
    if(out == null){
      // Fallback by locRef, narrowed to the same mapCode. As above, imgIcon is not selected, so
      // the returned map lacks that key.
      c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef",
          "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town",
          "district", "county", "postCode"}, "locRef = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileid,mapCode}, null, null, null);
      if (c.moveToFirst()) {
        out = new HashMap<String,String>();
        out.put("posCode", c.getString(0));
        out.put("desc", c.getString(1));
        out.put("note", c.getString(2));
        out.put("img", c.getString(3));
        out.put("mapCode", c.getString(4));
        out.put("locCatDesc", c.getString(5));
        out.put("locCode", c.getString(6));
        out.put("locRef", c.getString(7));
        out.put("latitude", c.getString(8));
        out.put("longitude", c.getString(9));
        out.put("itemorder", c.getString(10)); 
        out.put("houseName", c.getString(11)); 
        out.put("houseNo", c.getString(12)); 
        out.put("flat", c.getString(13)); 
        out.put("streetName", c.getString(14)); 
        out.put("town", c.getString(15)); 
        out.put("district", c.getString(16)); 
        out.put("county", c.getString(17)); 
        out.put("postCode", c.getString(18));
      }
  
      // ensure cursor is closed
      if(c != null){
        if(!c.isClosed()){
          c.close();
        }
      }
    }
    }
    return out;
  }
  
  /**
   * Searches the locations of a map category for a term
   * @return a list of location maps
   */
  public ArrayList<Object> getLocsSearch(String mapCode, String catCode, String searchTerm,String profileid){
    ArrayList<Object> out = new ArrayList<Object>();
    // The search term is wrapped in % on both sides and matched against desc, note and locCatDesc;
    // any one match is enough. A null searchTerm becomes the literal pattern "%null%". Results
    // follow itemorder.
    Cursor c = db.query("positions", new String[]{"posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef", "latitude",
        "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town", "district", "county",
        "postCode", "imgIcon"}, 
        "profileid = ? and mapCode = ? and locCode = ? and (desc like ? or note like ? or locCatDesc like ?) ", 
        new String[]{profileid, mapCode,catCode,"%"+searchTerm+"%","%"+searchTerm+"%","%"+searchTerm+"%"}, null, null, "itemorder");
    if (c.moveToFirst()) {
      do {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("posCode", c.getString(0));
        item.put("desc", c.getString(1));
        item.put("note", c.getString(2));
        item.put("img", c.getString(3));
        item.put("mapCode", c.getString(4));
        item.put("locCatDesc", c.getString(5));
        item.put("locCode", c.getString(6));
        item.put("locRef", c.getString(7));
        item.put("latitude", c.getString(8));
        item.put("longitude", c.getString(9));
        item.put("itemorder", c.getString(10)); 
        item.put("houseName", c.getString(11)); 
        item.put("houseNo", c.getString(12)); 
        item.put("flat", c.getString(13)); 
        item.put("streetName", c.getString(14)); 
        item.put("town", c.getString(15)); 
        item.put("district", c.getString(16)); 
        item.put("county", c.getString(17)); 
        item.put("postCode", c.getString(18)); 
        item.put("imgIcon", c.getString(19)); 
        out.add(item);
      } while (c.moveToNext());
    }
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
  /****POCKETGUIDE****/
  /**
   * The number of pocket guide items of a profile
   * @return the count
   */
  public int getPGItemsCount(String profileid){
    // Only the row count is needed, so just the id column is fetched.
    Cursor c = db.query("pgitems", new String[]{"id"}, "profileid = ?", new String[]{profileid}, null, null, null);
    int out = c.getCount();
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
  /**
   * Passing a null keyword returns every item of the menu for the profile.
   */
  public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileid){
    return getPGItemsFromMenuCode(menuCode,profileid,null);
  }
  
  /**
   * With a keyword, an extra LIKE clause and a third bound argument are added together so
   * placeholders and arguments stay in step; with a null keyword all items of the menu are
   * returned.
   */
  public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileid, String keyword){
    String sql_where_kw = "";
	String[] sql_where_args;
    if(keyword!=null){
      sql_where_kw = " AND desc LIKE ?";
      sql_where_args = new String[]{menuCode,profileid,"%"+keyword+"%"};
    }else{
     sql_where_args = new String[]{menuCode,profileid};
    }
	String sql_where  = "menuCode = ? AND profileid = ?" + sql_where_kw;
    ArrayList<Object> out = new ArrayList<Object>();
    Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, sql_where, sql_where_args, null, null, "itemorder");
    if (c.moveToFirst()) {
      do {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("desc", c.getString(0));
        item.put("itemNo", c.getString(1));
        item.put("menuCode", c.getString(2));
        item.put("type", c.getString(3));
        item.put("stylesheet", c.getString(4));
        item.put("url", c.getString(5));
        item.put("parentItemNo", c.getString(6));
        out.add(item);
      } while (c.moveToNext());
    }
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
  /**
   * desc LIKE is always applied here; a null keyword gives the pattern "%null%". menuCode, when
   * given, adds a third argument placed last to match its clause at the end.
   */
  public ArrayList<Object> getPocketGuideItems1(String profileid, String keyword, String menuCode){
      String where_menuCode = "";
      String[] sql_args;
      String sql_where;
      String[] sql_colsDesc = {"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"};
      // Results are grouped by menu and then by parent rather than by itemorder.
      String orderby = "menuCode ASC, parentItemNo ASC";
      if(menuCode != null){
          where_menuCode = " AND menuCode = ?";
          sql_args = new String[]{profileid,"%"+keyword+"%",menuCode};
      }
      else{
          sql_args = new String[]{profileid,"%"+keyword+"%"};
      }
      sql_where = "profileid = ? AND desc LIKE ?" + where_menuCode;
      // AND binds tighter than OR in SQLite, so the WHERE clause is a set of separate OR branches,
      // each repeating its own profile and excludeFromSearch filters. Without menuCode there are
      // two branches (title match, or search-content match); with menuCode a third branch matches
      // content by the item's own menuCode instead of searchMenuCode.
      ArrayList<Object> outItems = new ArrayList<Object>();
      Cursor getItems = db.query("pgitems", sql_colsDesc, sql_where, sql_args, null, null, orderby);
      if (getItems.getCount() > 0) {
          getItems.moveToFirst();
          while(!getItems.isAfterLast()) {
              HashMap<String,String> data = new HashMap<String,String>();
              data.put(sql_colsDesc[0], getItems.getString(0));
              data.put(sql_colsDesc[1], getItems.getString(1));
              data.put(sql_colsDesc[2], getItems.getString(2));
              data.put(sql_colsDesc[3], getItems.getString(3));
              data.put(sql_colsDesc[4], getItems.getString(4));
              data.put(sql_colsDesc[5], getItems.getString(5));
              data.put(sql_colsDesc[6], getItems.getString(6));
              outItems.add(data);
              getItems.moveToNext();
          }
      }
      
      if (getItems  != null) {
          if (!getItems.isClosed()) {
              getItems.close();
          }
      }
      return outItems;
  }
  
  /**
   * Returns null for a null or empty itemid, or when no row has that itemNo. The query filters on
   * itemNo only.
   */
  public HashMap<String, String> getItemByItemNo(String profileid, String itemid){
      HashMap<String, String> out = null;
      if(itemid != null && !itemid.equals("")){
          String getItemQuery = "SELECT desc, itemNo, menuCode, type, parentItemNo FROM pgitems WHERE itemNo = ?";
          Cursor getItem = db.rawQuery(getItemQuery, new String[]{itemid});
          if (getItem.getCount() != 0) {
              getItem.moveToFirst();
              out = new HashMap<String, String>();
              out.put("desc", getItem.getString(0));
              out.put("itemNo", getItem.getString(1));
              out.put("menuCode", getItem.getString(2));
              out.put("type", getItem.getString(3));
              out.put("parentItemNo", getItem.getString(4));
              if (getItem  != null) {
                  if (!getItem.isClosed()) {
                      getItem.close();
                  }
              }
          }
      }
      return out;
  }
  
  /**
   * Walks up the parent chain until an item with a non-empty menuCode (or searchMenuCode) is
   * found. A null or empty parentId ends the walk and yields null.
   */
  public String getMenuCodeFromParentId(String parentId, String profileId){
      String out = null;
      if(parentId != null && !parentId.equals("")){
          HashMap<String, String> item = getItemByItemNo(profileId, parentId);
          String menuCode = item.get("menuCode");
          if (menuCode == null || menuCode.equals("")) {
              menuCode = item.get("searchMenuCode");
          }
          if(menuCode != null && !menuCode.equals("")){
              out = menuCode;
          }
          else{
              // Recurses on this item's parent; the chain of parentItemNo values must end at an
              // empty or null parent for this to stop.
              out = getMenuCodeFromParentId(item.get("parentItemNo"),profileId);
          }
      }
      return out;
  }
  
  public ArrayList<Object> getPocketGuideItems(String profileid, String keyword, String menuCode){
      ArrayList<Object> items;
      String sql;
      String sql_menuCode = "";
      String sql_menuCode_left = "";
      // Both LIKE patterns use the sanitised keyword, so the keyword is sanitised once here before
      // building the pattern.
      String keyword_sanitised = sanitiseKeywords(keyword);
      String keyword_pattern = "%" + keyword_sanitised + "%";
      ArrayList<String> sql_args = new ArrayList<String>();
      if(menuCode != null) {
          sql_menuCode = "AND pg.searchMenuCode = ? ";
          sql_menuCode_left = "OR c.content LIKE(?) AND pg.profileid = ?"
                  + " AND pg.excludeFromSearch != 'Y' AND pg.menuCode = ? ";
      }
      // The LEFT OUTER JOIN keeps items that have no pgsearchcontent row, so a title match still
      // returns them. An item with several content rows can appear once per matching row.
      // c.content is selected but not copied into the result maps.
      sql = "SELECT pg.desc, pg.itemNo, pg.menuCode, pg.type, pg.stylesheet, pg.url, pg.parentItemNo, pg.searchMenuCode, c.content " + 
              "FROM pgitems AS pg LEFT OUTER JOIN pgsearchcontent AS c ON c.itemNo = pg.itemNo " + 
              "WHERE pg.desc LIKE(?) AND pg.excludeFromSearch != 'Y' AND pg.profileid = ? " + sql_menuCode +
                      "OR c.content LIKE(?) AND pg.profileid = ? AND pg.excludeFromSearch != 'Y' " + sql_menuCode + sql_menuCode_left +
              "ORDER BY pg.parentItemNo DESC, pg.desc ASC";
      // The arguments must follow the order of the ? placeholders in the SQL above: pattern and
      // profile for the title branch, then pattern and profile for the content branch, with
      // menuCode after each branch that uses it. Without menuCode that is 4 arguments; with
      // menuCode it is 8 (pattern, profile, menuCode, pattern, profile, menuCode, pattern,
      // profile, menuCode) minus none, matching the three branches.
      sql_args.add(keyword_pattern);
      sql_args.add(profileid);
      if(menuCode != null) {
          sql_args.add(menuCode);
      }
      sql_args.add(keyword_pattern);
      sql_args.add(profileid);
      if(menuCode != null) {
          sql_args.add(menuCode);
          sql_args.add(keyword_pattern);
          sql_args.add(profileid);
          sql_args.add(menuCode);
      }
      
      Cursor getItems = db.rawQuery(sql, sql_args.toArray(new String[sql_args.size()]));        
      items = new ArrayList<Object>();
      
      // On an empty result moveToFirst leaves the cursor after the last row, so the loop does not
      // run and an empty list is returned.
      getItems.moveToFirst();
      while(!getItems.isAfterLast()) {
          HashMap<String,String> data = new HashMap<String,String>();
          data.put("desc", getItems.getString(0));
          data.put("itemNo", getItems.getString(1));
          data.put("menuCode", getItems.getString(2));
          data.put("type", getItems.getString(3));
          data.put("stylesheet", getItems.getString(4));
          data.put("url", getItems.getString(5));
          data.put("parentItemNo", getItems.getString(6));
          data.put("searchMenuCode", getItems.getString(7));
          items.add(data);
          getItems.moveToNext();
      }
      getItems.close();
      
      return items;
  }
  
  /**
   * Each item in the menu that matches the keyword is followed in the list by the matches found
   * beneath it. tempItems is shared across iterations and is not cleared.
   */
  public ArrayList<Object> getRecursivePocketGuideSearchByMenuItem(String menuCode, String profileid, String keyword){
      ArrayList<Object> items, tempItems, curItems;
      String keyword_sanitised = sanitiseKeywords(keyword);
      items = new ArrayList<Object>();
      tempItems = new ArrayList<Object>();
      // The keyword is sanitised here and passed on already sanitised to the deeper searches,
      // which sanitise it again.
      curItems = getPGItemsFromMenuCode(menuCode, profileid, keyword_sanitised);
      for(Object obj : curItems){
          // Add and get any sub-items
          HashMap<String, String> h = (HashMap<String, String>)obj;
          tempItems.addAll(getRecursivePocketGuideSearchByItemNo(h.get("itemNo"), profileid, keyword_sanitised));
          items.add(obj);
          items.addAll(tempItems);
      }
      return items;
  }
  
  /**
   * All pocket guide items of the profile, in itemorder, without any filtering by menu or parent.
   */
  public ArrayList<Object> getPGItemsFromProfileID(String profileid){
    ArrayList<Object> out = new ArrayList<Object>();
    Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, "profileid = ?", new String[]{profileid}, null, null, "itemorder");
    if (c.moveToFirst()) {
      do {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("desc", c.getString(0));
        item.put("itemNo", c.getString(1));
        item.put("menuCode", c.getString(2));
        item.put("type", c.getString(3));
        item.put("stylesheet", c.getString(4));
        item.put("url", c.getString(5));
        item.put("parentItemNo", c.getString(6));
        out.add(item);
      } while (c.moveToNext());
    }
    
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
  
    /**
     * A null keyword returns all children of the parent item.
     */
    public ArrayList<Object> getPGItemsFromParentItemNo(String parentItemNo, String profileid) {
        return getPGItemsFromParentItemNo(parentItemNo, profileid, null);
    }
    
    /**
     * The keyword clause is added only when the sanitised keyword is not null, keeping
     * where-clause and argument count in step.
     */
    public ArrayList<Object> getPGItemsFromParentItemNo(String parentItemNo, String profileid, String keyword) {
        String keyword_sanitised = sanitiseKeywords(keyword);
        String sql_where = "parentItemNo = ? AND profileid = ?";
        String[] sql_where_args = new String[]{parentItemNo, profileid};
        if(keyword_sanitised != null){
            sql_where += " AND desc LIKE ?";
            sql_where_args = new String[]{parentItemNo, profileid, "%"+keyword_sanitised+"%"};
        }
        
        ArrayList<Object> out = new ArrayList<Object>();
        Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, sql_where, sql_where_args, null, null, "itemorder");
        if (c.moveToFirst()) {
            do {
                HashMap<String,String> item = new HashMap<String,String>();
                item.put("desc", c.getString(0));
                item.put("itemNo", c.getString(1));
                item.put("menuCode", c.getString(2));
                item.put("type", c.getString(3));
                item.put("stylesheet", c.getString(4));
                item.put("url", c.getString(5));
                item.put("parentItemNo", c.getString(6));
                out.add(item);
            } while (c.moveToNext());
        }
        
        // ensure cursor is closed
        if(c != null){
            if(!c.isClosed()){
                c.close();
            }
        }
        
        return out;
  }
  
  /**
   * Goes one level down only: it returns the direct children of itemNo that match the keyword,
   * without searching their own children.
   */
  public ArrayList<Object> getRecursivePocketGuideSearchByParentItemNo(String itemNo, String profileid, String keyword){
      ArrayList<Object> items, curItems;
      items = new ArrayList<Object>();
      curItems = getPGItemsFromParentItemNo(itemNo, profileid, sanitiseKeywords(keyword));
      for(Object obj : curItems){
          items.add(obj);
      }
      return items;
  }
  
  /**
   * A null keyword returns the item regardless of its desc.
   */
  public ArrayList<Object> getPGItemsFromItemNo(String itemNo, String profileid){
    return getPGItemsFromItemNo(itemNo, profileid, null);
  }
  
  /**
   * Usually returns at most one row per itemNo and profile, and none when the keyword does not
   * match its desc.
   */
  public ArrayList<Object> getPGItemsFromItemNo(String itemNo, String profileid, String keyword){
      String keyword_sanitised = sanitiseKeywords(keyword);
      String sql_where = "itemNo = ? AND profileid = ?";
      String[] sql_where_args;
      if(keyword_sanitised != null){
          sql_where += " AND desc LIKE ?";
          sql_where_args = new String[]{itemNo, profileid, "%"+keyword_sanitised+"%"};
      }
      else{
          sql_where_args = new String[]{itemNo, profileid};
      }
      ArrayList<Object> out = new ArrayList<Object>();
      Cursor c = db.query("pgitems", new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"}, sql_where, sql_where_args, null, null, "itemorder");
      if (c.moveToFirst()) {
          do {
              HashMap<String,String> item = new HashMap<String,String>();
              item.put("desc", c.getString(0));
              item.put("itemNo", c.getString(1));
              item.put("menuCode", c.getString(2));
              item.put("type", c.getString(3));
              item.put("stylesheet", c.getString(4));
              item.put("url", c.getString(5));
              item.put("parentItemNo", c.getString(6));
              out.add(item);
          } while (c.moveToNext());
      }
      
      // ensure cursor is closed
      if(c != null){
          if(!c.isClosed()){
              c.close();
          }
      }
      
      return out;
    }
  
    /**
     * Returns the matching children of the item, not the item itself; an item whose desc does not
     * match the keyword yields an empty list even if its children match.
     */
    public ArrayList<Object> getRecursivePocketGuideSearchByItemNo(String itemNo, String profileid, String keyword){
        ArrayList<Object> items, tempItems, curItems;
        items = new ArrayList<Object>();
        String keyword_sanitised = sanitiseKeywords(keyword);
        tempItems = new ArrayList<Object>();
        curItems = getPGItemsFromItemNo(itemNo, profileid, keyword_sanitised);
        for(Object obj : curItems){
            // Add and get any sub-items
            HashMap<String, String> h = (HashMap<String, String>)obj;
            tempItems.addAll(getRecursivePocketGuideSearchByParentItemNo(h.get("itemNo"), profileid, keyword_sanitised));
        }
        items.addAll(tempItems);
        return items;
    }
  
  /**
   * @return HashMap<String,String> uid mapped to text
   */
  public HashMap<String,String> getLanguageMapping(String languagePackID){
    HashMap<String,String> out = new HashMap<String,String>();
    Cursor c = db.query("language", new String[]{"uid","text"}, "languageid = ?",new String[]{languagePackID}, null, null, null);
    if (c.moveToFirst()) {
      do {
        out.put(c.getString(0), c.getString(1));
      } while (c.moveToNext());
    }
      
    // ensure cursor is closed
    if(c != null){
      if(!c.isClosed()){
        c.close();
      }
    }
    
    return out;
  }
}
