package cn.beldano.enterprise.view;

/**
 * The listener MessageListView keeps for its owner (setOnCheckChildListener); the list calls no
 * member of it.
 */
public interface CheckChildListener {
}
