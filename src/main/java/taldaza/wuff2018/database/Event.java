package taldaza.wuff2018.database;

/**
 * Plain row holder with no equals override, so list lookups such as indexOf match by identity.
 */
public class Event {

    public int id;
    public int servid;
    public String eventname;
    public String eventnameen;
    public String eventdesc;
    public String eventdescen;
    public String starttime;
    public String endtime;
    public String leader;
    public String leaderen;
    public int permanent;
    public String lastmodified;
    //alarm: Info about if user set an alarm for this event or not
    // 1 - there is an alarm set
    // 0 - no alarm set
    // inserted as 0 - look at DatabaseHelper.addEvent
    public int alarm;
}
