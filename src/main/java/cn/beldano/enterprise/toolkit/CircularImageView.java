package cn.beldano.enterprise.toolkit;

public class CircularImageView {
}
