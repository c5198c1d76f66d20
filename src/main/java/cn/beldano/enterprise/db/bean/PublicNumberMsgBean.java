package cn.beldano.enterprise.db.bean;

public class PublicNumberMsgBean {
}
