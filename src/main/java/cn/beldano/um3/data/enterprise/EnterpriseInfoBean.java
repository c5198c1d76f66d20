package cn.beldano.um3.data.enterprise;

public class EnterpriseInfoBean {
}
