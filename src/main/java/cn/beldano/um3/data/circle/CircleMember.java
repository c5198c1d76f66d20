package cn.beldano.um3.data.circle;

public class CircleMember {
}
