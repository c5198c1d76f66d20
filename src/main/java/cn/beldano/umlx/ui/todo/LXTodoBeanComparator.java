package cn.beldano.umlx.ui.todo;

import cn.beldano.umlx.bean.todo.LXTodoBean;

import java.util.Comparator;

/** 按创建时间从新到旧排序 */
public class LXTodoBeanComparator implements Comparator<LXTodoBean> {

    @Override
    public int compare(LXTodoBean lhs, LXTodoBean rhs) {
        // Newest first: a larger createdate sorts earlier. Explicit comparisons avoid overflow
        // from subtraction.
        return (lhs.getCreatedate() > rhs.getCreatedate()) ? -1 : ((lhs.getCreatedate() < rhs.getCreatedate()) ? 1 : 0);
    }
}
