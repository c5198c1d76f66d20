// Stand-in for PoorEdit's Text part (sun.bob.pooredit): a text editor over an EditText.
package sun.bob.pooredit.views;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class Text extends EditView {

    private final EditText base;

    public Text(Context context) {
        super(context);
        base = new EditText(context);
        base.setBackgroundColor(0);
        addView(base, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        base.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) editing = Text.this;
            }
        });
    }

    public EditText getBaseText() {
        return base;
    }
}
