package com.adventnet.nba.engine;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.meta.NbaAlertProfile;

import java.util.ArrayList;

/**
 * The alert (attack) profiles an event is matched against. The host supplies the implementation;
 * its single instance registers itself here when it is created, and getInstance returns it (null
 * until then). NbaEngine.start creates it.
 */
public abstract class AttackProfile
{
    private static AttackProfile profileOne = null;

    protected AttackProfile()
    {
        profileOne = this;
    }

    public static AttackProfile getInstance()
    {
        return profileOne;
    }

    /**
     * Drops the loaded profiles and loads them again.
     */
    public abstract void reinit();

    /**
     * Loads the profiles from the database.
     */
    public abstract void load();

    /**
     * Returns the ids of the enabled profiles the event matches, or null for none.
     */
    public abstract Integer[] getAlertIds(Event evt);

    public abstract Integer[] getProfileIDList();

    public abstract NbaAlertProfile getAlertProfile(Integer id);

    /**
     * Adds (isupdate false) or updates the profile given as the list id, name, description,
     * state, criteria logic, email, SMS, count, with its streams and field ranges; new filter
     * ids are allocated above maxfid.
     */
    public abstract boolean updateAlertProfile(ArrayList profile, String[] stmlist, ArrayList fieldrangelist, int maxfid, boolean isupdate);

    public abstract boolean removeAlertProfile(Integer id);

    public abstract boolean updateStatus(String[] idlist, int state);

    public abstract boolean clearProfileEvents(String[] idlist);

    /**
     * Returns the range of the field given by its name for the value (a point or a range).
     */
    public abstract Object getFieldDetails(String field, String value);

    /**
     * Returns the single point of the field given by its name for the value.
     */
    public abstract Object getFieldPointDetails(String field, String value);
}
