/*
 * A serializable holder for one entry: its grouping fields (funtypecode, funtypename,
 * funtypeorder), its display data (caption, memo, URL, icon name, icon bytes and MD5, background
 * color) and local state such as the unread count, show state and add flag. The afinal SQLite @Id
 * annotation marks id0 as the key, and id is kept as a separate field. Callers fill it through the
 * setters or refresh it from another instance with coypIn. EntityToString and toString render the
 * fields as text for logging.
 */
package cn.beldano.business.lytax.bean;

import com.afinal.annotation.sqlite.Id;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Each field has a plain getter and setter. sCaption, sMemo and sUrl each have two pairs,
 * getsX/setsX and getSX/setSX, and both pairs read and write the same field.
 */
public class UMTaxBean implements Serializable{

    private int funtypecode;
    private int funtypeorder;
    private String funtypename;

    /**
     * Starts at 0. coypIn leaves it unchanged, so it keeps its local value when another bean is
     * copied in.
     */
    private int orderid= 0;//应用对应的ID
    /**
     * Starts as an empty string rather than null. coypIn does not copy it.
     */
    private String backgroundColor = "";//应用背景颜色
    /**
     * Kept apart from the copied fields: coypIn never touches umid.
     */
    private int umid ;// 发送 umid

    /**
     * The key for the afinal SQLite mapping. It is distinct from id, and coypIn does not copy it,
     * so copying server data into a stored bean keeps that bean's key.
     */
    @Id private int id0;
    /**
     * The entry's own number. coypIn copies it, unlike id0.
     */
    private int id;
    private int orgid;
    private String sCaption;
    private String sMemo;
    private String sUrl;
    private  int pictype;// 图片 Icon 编号
    /**
     * Starts as an empty string. coypIn does not copy it, so a stored image hash stays on the
     * target bean.
     */
    private String imageMd5 = "";//存储图片的MD5
    private String image; // 图片 Icon 名称
    /**
     * Raw icon bytes. setImgbyte stores the reference it is given, so after coypIn both beans
     * point to the same array, and a change to that array shows in both.
     */
    private byte[] imgbyte;
    private int itype;
    private int showorder;
    /**
     * Stored as a double, while lastdate and lastdate_left are longs. coypIn copies datetime and
     * lastdate but not lastdate_left.
     */
    private double datetime;
    private long lastdate;
    private long lastdate_left;
    private int prnno;
    private int funtype;
    private int mode;
    private String parameter;
    private int editmode;
    private String editurl;
    private int sendType;

    /**
     * localItemType, enterpriseType and the fields below hold local state. coypIn copies
     * localItemType and enterpriseType but not localShowState, unReadMsgCount or isAdd.
     */
    private int localItemType;// 本地定义item是否显示，
    private int enterpriseType;
    private int localShowState;
    private int unReadMsgCount;
    /**
     * Starts at 0. coypIn does not copy it, so the add/remove choice survives a refresh from
     * another bean.
     */
    private int isAdd = 0; // 0加，1去;

    public int getFuntypecode() {
        return funtypecode;
    }

    public void setFuntypecode(int funtypecode) {
        this.funtypecode = funtypecode;
    }

    public int getFuntypeorder() {
        return funtypeorder;
    }

    public void setFuntypeorder(int funtypeorder) {
        this.funtypeorder = funtypeorder;
    }

    public String getFuntypename() {
        return funtypename;
    }

    public void setFuntypename(String funtypename) {
        this.funtypename = funtypename;
    }

    public int getOrderid() {
        return orderid;
    }

    public void setOrderid(int orderid) {
        this.orderid = orderid;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }


    public int getUmid() {
        return umid;
    }

    public void setUmid(int umid) {
        this.umid = umid;
    }


    public int getId() {
        return id;
    }


    public int getIsAdd() {
        return isAdd;
    }



    public String getsCaption() {
        return sCaption;
    }

    public void setsCaption(String sCaption) {
        this.sCaption = sCaption;
    }

    public String getsMemo() {
        return sMemo;
    }

    public void setsMemo(String sMemo) {
        this.sMemo = sMemo;
    }

    public String getsUrl() {
        return sUrl;
    }

    public void setsUrl(String sUrl) {
        this.sUrl = sUrl;
    }

    public void setIsAdd(int isAdd) {
        this.isAdd = isAdd;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSCaption() {
        return sCaption;
    }

    public void setSCaption(String sCaption) {
        this.sCaption = sCaption;
    }

    public String getSMemo() {
        return sMemo;
    }

    public void setSMemo(String sMemo) {
        this.sMemo = sMemo;
    }

    public String getSUrl() {
        return sUrl;
    }

    public void setSUrl(String sUrl) {
        this.sUrl = sUrl;
    }

    public byte[] getImgbyte() {
        return imgbyte;
    }

    public void setImgbyte(byte[] imgbyte) {
        this.imgbyte = imgbyte;
    }

    public int getItype() {
        return itype;
    }

    public void setItype(int itype) {
        this.itype = itype;
    }

    public int getShoworder() {
        return showorder;
    }

    public void setShoworder(int showorder) {
        this.showorder = showorder;
    }

    public double getDatetime() {
        return datetime;
    }

    public void setDatetime(double datetime) {
        this.datetime = datetime;
    }

    public int getPrnno() {
        return prnno;
    }

    public void setPrnno(int prnno) {
        this.prnno = prnno;
    }

    public int getFuntype() {
        return funtype;
    }

    public void setFuntype(int funtype) {
        this.funtype = funtype;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPictype() {return pictype;}

    public void setPictype(int pictype) {this.pictype = pictype;}

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public int getLocalItemType() {
        return localItemType;
    }

    public void setLocalItemType(int localItemType) {
        this.localItemType = localItemType;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    /**
     * Overwrites this bean's id, text, icon name and bytes, type, order, date, mode, parameter,
     * org and group fields with those of info, including any null values. It leaves id0, umid,
     * orderid, backgroundColor, imageMd5, isAdd, editmode, editurl, localShowState, unReadMsgCount
     * and lastdate_left unchanged. A null info throws NullPointerException on the first getter
     * call.
     */
    public void coypIn(UMTaxBean info) {
        setId(info.getId());
        setSCaption(info.getSCaption());
        setSMemo(info.getSMemo());
        setSUrl(info.getSUrl());
        setImgbyte(info.getImgbyte());
        setItype(info.getItype());
        setShoworder(info.getShoworder());
        setDatetime(info.getDatetime());;
        setPrnno(info.getPrnno());
        setFuntype(info.getFuntype());
        setPictype(info.getPictype());
        setMode(info.getMode());
        setLocalItemType(info.getLocalItemType());
        setSendType(info.getSendType());
        setImage(info.getImage());
        setParameter(info.getParameter());
        setEnterpriseType(info.getEnterpriseType());
        setOrgid(info.getOrgid());
        // Only lastdate is copied here; lastdate_left keeps its current value.
        setLastdate(info.getLastdate());


        // The group fields (code, name, order) come over together with the entry, so the bean
        // moves to info's group.
        setFuntype(info.getFuntype());
        setFuntypecode(info.getFuntypecode());
        setFuntypename(info.getFuntypename());
        setFuntypeorder(info.getFuntypeorder());
    }


    public int getEditmode() {
        return editmode;
    }

    public void setEditmode(int editmode) {
        this.editmode = editmode;
    }

    public String getEditurl() {
        return editurl;
    }

    public void setEditurl(String editurl) {
        this.editurl = editurl;
    }

    public int getLocalShowState() {
        return localShowState;
    }

    public void setLocalShowState(int localShowState) {
        this.localShowState = localShowState;
    }

    public int getUnReadMsgCount() {
        return unReadMsgCount;
    }

    public void setUnReadMsgCount(int unReadMsgCount) {
        this.unReadMsgCount = unReadMsgCount;
    }

    public int getId0() {
        return id0;
    }

    public void setId0(int id0) {
        this.id0 = id0;
    }

    public int getEnterpriseType() {
        return enterpriseType;
    }

    public void setEnterpriseType(int enterpriseType) {
        this.enterpriseType = enterpriseType;
    }

    public int getOrgid() {
        return orgid;
    }

    public void setOrgid(int orgid) {
        this.orgid = orgid;
    }

    /**
     * Builds a short log line by plain concatenation. Only the first five pieces end with a comma,
     * so the later pieces run together: with id 5, an empty imageMd5 and itype 0 the text contains
     * "getId:5getImageMd5:itype:0".
     */
    public String EntityToString() {
        String localItemType = "getLocalItemType:" + getLocalItemType() +",";
        String localShowState = "getLocalShowState:" + getLocalShowState() +",";
        String enterpriseType = "getEnterpriseType:" + getEnterpriseType()+",";
        String orgid = "getOrgid:" + getOrgid()+",";
        String sCaption = "getSCaption:" + getSCaption()+",";
        String id = "getId:" + getId();
        String image = "getImageMd5:" + getImageMd5();
        String itype = "itype:" + getItype();
        String funtype = "funtype:" + getFuntype();
        String umid = "umid:" + getUmid();
        String isAdd = "isAdd:" + getIsAdd();
        String orderid = "orderid:" + getOrderid();
        String orderid2 = "orderid:" + getBackgroundColor();

        return localItemType + localShowState + enterpriseType + orgid+sCaption + id + image + itype + funtype + umid + isAdd + orderid+orderid2;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public long getLastdate() {
        return lastdate;
    }

    public void setLastdate(long lastdate) {
        this.lastdate = lastdate;
    }

    public long getLastdate_left() {
        return lastdate_left;
    }

    public void setLastdate_left(long lastdate_left) {
        this.lastdate_left = lastdate_left;
    }

    /**
     * Lists every field, with imgbyte printed element by element through Arrays.toString, so a
     * bean holding a large icon gives a very long string.
     */
    @Override
    public String toString() {
        return "UMTaxBean{" +
                "id0=" + id0 +
                ", id=" + id +
                ", orgid=" + orgid +
                ", sCaption='" + sCaption + '\'' +
                ", sMemo='" + sMemo + '\'' +
                ", sUrl='" + sUrl + '\'' +
                ", pictype=" + pictype +
                ", imageMd5='" + imageMd5 + '\'' +
                ", image='" + image + '\'' +
                ", imgbyte=" + Arrays.toString(imgbyte) +
                ", itype=" + itype +
                ", showorder=" + showorder +
                ", datetime=" + datetime +
                ", lastdate=" + lastdate +
                ", lastdate_left=" + lastdate_left +
                ", prnno=" + prnno +
                ", funtype=" + funtype +
                ", mode=" + mode +
                ", parameter='" + parameter + '\'' +
                ", editmode=" + editmode +
                ", editurl='" + editurl + '\'' +
                ", sendType=" + sendType +
                ", localItemType=" + localItemType +
                ", enterpriseType=" + enterpriseType +
                ", localShowState=" + localShowState +
                ", unReadMsgCount=" + unReadMsgCount +
                ", isAdd=" + isAdd +
                ", umid=" + umid +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", funtypecode=" + funtypecode +
                ", funtypeorder=" + funtypeorder +
                ", funtypename='" + funtypename + '\'' +
                ", orderid=" + orderid +
                '}';
    }
}
