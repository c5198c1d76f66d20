package cn.beldano.enterprise.view.horizonscrollview;

public class CenterLockHorizontalScrollview {
}
