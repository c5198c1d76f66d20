// Stand-in for PoorEdit's EditView (sun.bob.pooredit): the base of its editor parts; editing is the
// part that last took the focus.
package sun.bob.pooredit.views;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class EditView extends LinearLayout {

    public static EditView editing;

    public EditView(Context context) {
        super(context);
    }
}
