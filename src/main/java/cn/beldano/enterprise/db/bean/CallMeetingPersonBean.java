/*
 * Holds one meeting participant. The name and numeric id come from the two-argument constructor or
 * from setters. There are also admin and speaker flags, two int statuses and a reason string, all
 * stored with no checks.
 */
package cn.beldano.enterprise.db.bean;

public class CallMeetingPersonBean {
    private String personName;//参会人姓名
    private int    umid;//参会人ID
    private boolean isAdmin;
    private boolean isSpeaker;
    /**
     * callStatue and agreeStatue are plain ints with no range check and read 0 until set.
     */
    private int callStatue;
    private String reason;
    private int agreeStatue;

    /**
     * Leaves umid at 0, personName null and both flags false.
     */
    public CallMeetingPersonBean(){}

    /**
     * Sets only umid and name; the flags, statuses and reason keep their defaults.
     */
    public CallMeetingPersonBean(int umid,String personName){
        this.umid=umid;
        this.personName=personName;
    }
    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    /**
     * Prints only name and umid and leaves out the flags, statuses and reason. For example, umid 7
     * with a null name gives CallMeetingPersonBean----->personName:null,umid:7.
     */
    public String entityToString(){
        String bean="CallMeetingPersonBean----->"
                +"personName:"+personName
                +",umid:"+umid;
        return bean;
    }

    public int getUmid() {
        return umid;
    }

    public void setUmid(int umid) {
        this.umid = umid;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * The setter is named setAdmin and the getter isAdmin, which is the bean naming for a boolean
     * property called admin.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    public void setSpeaker(boolean speaker) {
        isSpeaker = speaker;
    }

    public int getCallStatue() {
        return callStatue;
    }

    public void setCallStatue(int callStatue) {
        this.callStatue = callStatue;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getAgreeStatue() {
        return agreeStatue;
    }

    public void setAgreeStatue(int agreeStatue) {
        this.agreeStatue = agreeStatue;
    }
}
