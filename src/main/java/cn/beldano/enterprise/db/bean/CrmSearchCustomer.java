package cn.beldano.enterprise.db.bean;

public class CrmSearchCustomer {
}
