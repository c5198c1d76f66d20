package cn.beldano.enterprise.view.pulltorefresh;

public class PullToRefreshMsgView {
}
