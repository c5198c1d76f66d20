package cn.beldano.enterprise.db.bean;

public class AgendaBean {
}
