package cn.beldano.umlx.bean.notepad;

public class LXLogEnclosureBean {
}
