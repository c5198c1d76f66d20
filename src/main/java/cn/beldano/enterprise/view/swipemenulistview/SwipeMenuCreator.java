/*
 * Single-method callback interface: an implementer receives a SwipeMenu in create and sets it up.
 */
package cn.beldano.enterprise.view.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
