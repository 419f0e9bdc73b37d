/*
 * Holds one row of the RecentTouchPoint table apart from its ID; RecentManager matches rows on the
 * profileID and locRef pair.
 */
package com.pelnobex.campusm.recent;

import java.io.Serializable;

public class RecentTouchPoint implements Serializable{

    private static final long serialVersionUID = 5545605753151897682L;
    private String profileID;
    private String locRef;
    /**
     * Written to and read from the create_date column as a long.
     */
    private long createDate;

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getLocRef() {
        return locRef;
    }

    public void setLocRef(String locRef) {
        this.locRef = locRef;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
