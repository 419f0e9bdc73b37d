/*
 * Static search helpers, each turning one data source into cmSearchResultData rows. The sources
 * are menu entries, pocket guide items, map positions, alerts, and file folders and files. Each
 * row has a description, an in-app action URI and a data type number: menu 0, pocket guide 1,
 * location 2, alert 3, file 4, folder 5. A caller stops a running search by setting the flag on
 * the InterruptHandler it passed. The menu, location and alert searches then return the rows built
 * so far, the pocket guide search sorts what it has, and doSearchOnPG returns an empty list. The
 * remaining helpers read and write search history and suggestions.
 */
package com.pelnobex.campusm.localSearch;

import android.app.Activity;
import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.object.Alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Searches through different fragment types/menu items for certain keywords and returns a result data object
 */
public class cmSearchManager {
    public static ArrayList<cmSearchResultData> doSearchOnMenuItem(String keyword, Activity act){
        return doSearchOnMenuItem(keyword, act, null);
    }
    /**
     * Matches the keyword as a case-insensitive substring of each menu entry's "desc", folding
     * case with the UK locale, so "lib" matches "Main Library". Non-HashMap entries, entries whose
     * "excludeFromSearch" is "Y" in any case, and entries whose "menuRefCode" is "TILE" are
     * skipped. A null activity returns null instead of an empty list.
     */
    public static ArrayList<cmSearchResultData> doSearchOnMenuItem(String keyword, Activity act, InterruptHandler interrupt) {
        if(act != null){
            cmApp app = (cmApp) act.getApplication();
            ArrayList<cmSearchResultData>  list = new ArrayList<cmSearchResultData>();
            ArrayList<Object> menuItems = app.menu;
            for(Object tmp:menuItems){
                //Stop search work if interrupted
                if(interrupt != null && interrupt.interrupted){
                    return list;
                }
                if(tmp instanceof HashMap){
                    @SuppressWarnings("unchecked")
                    HashMap<String,String> menuItem = (HashMap<String, String>)tmp;
                    if(menuItem.get("excludeFromSearch") != null && menuItem.get("excludeFromSearch").equalsIgnoreCase("Y")){
                        continue;
                    }
                    // "desc", and "menuRefCode" below, are read with no null check, so every
                    // searchable menu entry needs both keys.
                    String desc = menuItem.get("desc").toLowerCase(Locale.UK);


                    if(desc.contains(keyword.toLowerCase(Locale.UK))&&!menuItem.get("menuRefCode").equals("TILE")){
                        cmSearchResultData searchResult = new cmSearchResultData();
                        searchResult.setDesc(menuItem.get("desc"));
                        searchResult.setIconURL(menuItem.get("gridImg"));
                        searchResult.setActions("campusm://menu?menucode=" + menuItem.get("code"));
                        searchResult.setMenuCode(menuItem.get("code"));
                        searchResult.setDataType(0);
                        list.add(searchResult);
                    }
                }
            }
            return list;
        }else{
            return null;
        }

    }
    /**
     * getPocketGuideItems does the matching with the keyword; this loop only maps rows, sorts them
     * and fills in missing menu codes. Unlike the other searches, interrupt is dereferenced with
     * no null check, so callers must pass a handler.
     */
    public static ArrayList<cmSearchResultData> doSearchOnPocketGuide(String keyword, Activity act, InterruptHandler interrupt) {
        if (act != null) {
            cmApp app = (cmApp) act.getApplication();
            String profileid = app.profileId;
            ArrayList<Object> getPGItems = app.dh.getPocketGuideItems(profileid, keyword, null);
            ArrayList<cmSearchResultData> list = new ArrayList<cmSearchResultData>();
            for (Object obj : getPGItems) {
                if (interrupt.interrupted) {
                    break;
                }
                @SuppressWarnings("unchecked")
                HashMap<String, String> pgItem = (HashMap<String, String>) obj;
                cmSearchResultData searchResult = new cmSearchResultData();
                searchResult.setDataType(1);
                String menuCode = pgItem.get("menuCode");

                // An empty or missing "menuCode" falls back to "searchMenuCode".
                if(menuCode == null || menuCode.equals("")){
                    menuCode = pgItem.get("searchMenuCode");
                }
                searchResult.setMenuCode(menuCode);

                searchResult.setDesc(pgItem.get("desc"));
                searchResult.setSectionTitle(null);
                searchResult.setActions("campusm://pocketguide?pg_code=" + pgItem.get("itemNo"));


                //If this query was run in a section we have to return the parent menuCode to the SearchFragment
                String useParentId = pgItem.get("parentItemNo");
                // "parentItemNo" must be present in each row; an empty value falls back to
                // "searchMenuCode".
                if(useParentId.equals("")){
                    useParentId = pgItem.get("searchMenuCode");
                }

                //If the search was run on the profile-level, the pgItem should have a menuCode set. Otherwise we'll have to map the
                //parent-id back to a menuCode
                if(menuCode == null || menuCode.equals("")){
                    // If neither code column gave a menu code, it is looked up from the parent id
                    // and overwrites the one already set.
                    menuCode = app.dh.getMenuCodeFromParentId(useParentId, app.profileId);
                    searchResult.setMenuCode(menuCode);
                }
                searchResult.setParentId(useParentId);
                list.add(searchResult);
            }

            // Orders results by menu code parsed as an integer, for example "7" before "12". If
            // either code does not parse, the pair compares as equal, and because Collections.sort
            // is stable those rows keep their order relative to each other.
            Collections.sort(list, new Comparator<cmSearchResultData>() {
                @Override
                public int compare(cmSearchResultData lhs, cmSearchResultData rhs) {
                    int i = 0;
                    try{
                        int mc1 = Integer.parseInt(lhs.getMenuCode());
                        int mc2 = Integer.parseInt(rhs.getMenuCode());
                        i = mc1 - mc2;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return i;
                }
            });

            return list;
        } else {
            return null;
        }
    }
    public static ArrayList<cmSearchResultData> doSearchOnPG(String keyword, Activity act){
        return doSearchOnPG(keyword,act,null);
    }
    /**
     * Scans every pocket guide item of the profile and matches the keyword against the lowercased
     * "desc" and the lowercased stored content. The keyword itself is not lowercased, so matching
     * ignores case only when the keyword is passed in lower case. There is no null check on the
     * activity.
     */
    public static ArrayList<cmSearchResultData> doSearchOnPG(String keyword, Activity act, InterruptHandler interrupt){
        cmApp app = (cmApp) act.getApplication();
        ArrayList<cmSearchResultData> result = new ArrayList<cmSearchResultData>();
        ArrayList<Object> pgItems = app.dh.getPGItemsFromProfileID(app.profileId);
        for(Object tmp:pgItems){
            // An interrupt at any of the three checks empties the result, so an interrupted scan
            // returns no rows at all.
            if(interrupt != null && interrupt.interrupted){
                result.clear();
                break;
            }
            if(tmp instanceof HashMap){
                @SuppressWarnings("unchecked")
                HashMap<String,String> pgItem = (HashMap<String, String>)tmp;
                String sectionTitle = "";
                String desc = pgItem.get("desc").toLowerCase(Locale.UK);
                String htmlContent = "";
                // Content is looked up, and the section title set to the original-case desc, only
                // for items with an "itemNo"; otherwise the title stays "".
                if(pgItem.get("itemNo") != null) {
                    sectionTitle = pgItem.get("desc");
                    htmlContent = app.dh.getContentForItemNo(pgItem.get("itemNo"), app.profileId);
                    if (htmlContent != null) {
                        htmlContent = htmlContent.toLowerCase(Locale.UK);
                    }
                }
                boolean isInDesc=false;
                boolean isInContent=false;

                if(desc!=null&&desc.contains(keyword)){
                    isInDesc=true;
                }
                if(htmlContent!=null&&htmlContent.contains(keyword)){
                    isInContent=true;
                }
                if(interrupt != null && interrupt.interrupted){
                    result.clear();
                    break;
                }
                if(isInDesc||isInContent){
                    // A match is kept only if the item has content or a "url"; the description
                    // stored is the lowercased copy.
                    if(htmlContent!=null||pgItem.get("url")!=null){
                        cmSearchResultData searchResult = new cmSearchResultData();
                        searchResult.setDesc(desc);
                        // Items without a menu code link by item number, and the others link by
                        // menu code.
                        if(pgItem.get("menuCode") == null) {
                            searchResult.setActions("campusm://pocketguide?pg_code=" + pgItem.get("itemNo"));
                        }else{
                            searchResult.setActions("campusm://pocketguide?menu_code=" + pgItem.get("menuCode"));
                        }
                        searchResult.setDataType(1);
                        searchResult.setMenuCode(pgItem.get("menuCode"));
                        searchResult.setSectionTitle(sectionTitle);

                        if(interrupt != null && interrupt.interrupted){
                            result.clear();
                            break;
                        }
                        result.add(searchResult);
                    }
                }
            }
        }
        return result;
    }
    public static ArrayList<cmSearchResultData> doSearchOnLocation(String keyword, Activity act){
        return doSearchOnLocation(keyword, act, null);
    }
    /**
     * Delegates with a null map code, so no section titles are set.
     */
    public static ArrayList<cmSearchResultData> doSearchOnLocation(String keyword, Activity act, InterruptHandler interrupt){
        return doSearchOnLocation(keyword, act, null, interrupt);
    }
    public static ArrayList<cmSearchResultData> doSearchOnLocation(String keyword, Activity act, String mapCode, InterruptHandler interrupt){
        if(act != null){
            cmApp app = (cmApp) act.getApplication();
            ArrayList<cmSearchResultData> list = new ArrayList<cmSearchResultData>();
            ArrayList<Object> locItems = app.dh.searchPositionByProfileId(keyword, app.profileId, mapCode);
            for(Object tmp:locItems){
                if(interrupt != null && interrupt.interrupted){
                    return list;
                }

                // When the profile has more than one map, the map's name is prefixed to the
                // category, for example map "North" and category "Labs" give "North, Labs". That
                // map lookup must return at least one row for the item's "mapCode".
                int maps=app.dh.getMaps(app.profileId).size();
                @SuppressWarnings("unchecked")
                HashMap<String,String> locItem = (HashMap<String,String>)tmp;
                String desc = locItem.get("desc");
                String notes = locItem.get("note");
                String locCatDesc = locItem.get("locCatDesc");
                if(maps>1){
                    ArrayList<Object> mapsArray=app.dh.getMaps(app.profileId,locItem.get("mapCode"));
                    @SuppressWarnings("unchecked")
                            HashMap<String,String> mapItem=(HashMap<String,String>) mapsArray.get(0);
                    String mapDesc=mapItem.get("desc");
                    locCatDesc=mapDesc+", "+locCatDesc;
                }
                cmSearchResultData searchResult = new cmSearchResultData();
                searchResult.setDesc(desc);
                searchResult.setDetail(notes);
                searchResult.setSubTitle(locCatDesc);
                searchResult.setActions("campusm://uniloc?posCode=" + locItem.get("posCode"));
                // For locations the menu code field carries the position code.
                searchResult.setMenuCode(locItem.get("posCode"));
                searchResult.setDataType(2);


                // Section titles are set only when the search was limited to a map code.
                if(mapCode != null && locItem.get("locCatDesc") != null){
                    searchResult.setSectionTitle(locItem.get("locCatDesc"));
                }
                list.add(searchResult);
            }

            return list;
        }else{
            return null;
        }

    }
    public static ArrayList<cmSearchResultData> doSearchOnAlerts(String keyword, Activity act){
        return doSearchOnAlerts(keyword,act,null);
    }
    /**
     * An alert matches when its title or message contains the keyword, ignoring case with the UK
     * locale. A null title or message cannot match, but the alert can still match through the
     * other field.
     */
    public static ArrayList<cmSearchResultData> doSearchOnAlerts(String keyword, Activity act, InterruptHandler interrupt) {
        if(act != null){
            cmApp app = (cmApp) act.getApplication();
            ArrayList<cmSearchResultData> result = new ArrayList<cmSearchResultData>();
            for(Alert alert:app.getAlerts()){
                if(interrupt != null && interrupt.interrupted){
                    return result;
                }
                String title = alert.getTitle();
                String message = alert.getMessage();
                boolean isInTitle=false;
                boolean isInDetail=false;
                if(title != null && title.toLowerCase(Locale.UK).contains(keyword.toLowerCase(Locale.UK))){
                    isInTitle=true;
                }
                if(message != null && message.toLowerCase(Locale.UK).contains(keyword.toLowerCase(Locale.UK))){
                    isInDetail=true;
                }
                if(isInDetail||isInTitle){
                    cmSearchResultData searchResult = new cmSearchResultData();
                    searchResult.setDesc(title);
                    searchResult.setDetail(message);
                    searchResult.setActions("campusm://alerts?selectCode=" + alert.getCode());
                    searchResult.setDataType(3);
                    result.add(searchResult);
                }
            }
            return result;
        }else{
            return null;
        }
    }
    /**
     * Searches folders and then files under "/root", so folder rows (type 5) come before file rows
     * (type 4), and either lookup returning null just adds nothing. There is no null check on the
     * context.
     */
    public static ArrayList<cmSearchResultData> doSearchOnFiles(String keyword, Context context){
        FileManager fileManager = new FileManager(context);
        ArrayList<cmSearchResultData> out = new ArrayList<cmSearchResultData>();

        ArrayList<FolderData> directorySearch = fileManager.searchFolderByCondition(keyword, "/root");
        if(directorySearch != null){
            for(FolderData folder:directorySearch){
                cmSearchResultData newItem = new cmSearchResultData();
                newItem.setDesc(folder.getName());
                newItem.setActions("campusm://resource?id=" + folder.getPath());
                newItem.setDataType(5);

                out.add(newItem);
            }
        }

        ArrayList<FileData> fileSearch = fileManager.searchFileByCondition(keyword, "/root");
        if(fileSearch != null){
            for(FileData file:fileSearch){
                cmSearchResultData newItem = new cmSearchResultData();
                newItem.setDesc(file.getFileName());
                newItem.setActions("campusm://resource?id=" + file.getPath());
                newItem.setDataType(4);

                out.add(newItem);
            }
        }

        return out;
    }
    /**
     * Returns null, not an empty list, when the context is null.
     */
    public static ArrayList<String> getSearchHistory(Context context,String profileId,String menuCode, int limit){
        ArrayList<String> out=null;
        if(context!=null){
            cmApp app = (cmApp) context.getApplicationContext();
            out= app.dh.getSearchHistory(menuCode,profileId,limit);
        }
        return out;
    }
    /**
     * Unlike the getters, this dereferences the context with no null check.
     */
    public static void addSearchHistoryTerm(Context context,String keyword,String profileId, String menuCode){
       cmApp app = (cmApp) context.getApplicationContext();
       app.dh.insertSearchHistory(keyword,profileId,menuCode);
    }
    public static ArrayList<String> getSearchRecommendations(Context context,String term,String profileId,String menuCode,int limit){
        ArrayList<String> out=null;
        if(context!=null){
            cmApp app = (cmApp) context.getApplicationContext();
            out= app.dh.getSearchSuggestions(term,profileId,menuCode,limit);
        }
        return out;
    }
    public static String testSuggestions(Context context){
        cmApp app = (cmApp) context.getApplicationContext();
        return app.dh.getAllWSSuggestions();
    }

    /**
     * The flag is set by the caller and read between items by the search loops; nothing here
     * resets it, so each search needs a fresh handler.
     */
    public static class InterruptHandler {
        public boolean interrupted = false;
    }

}
