package cn.beldano.enterprise.view.swipemenulistview;

public class SwipeMenu {
}
