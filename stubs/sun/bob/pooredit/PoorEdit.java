// Stand-in for PoorEdit (sun.bob.pooredit), a markdown checklist editor view. This one keeps the
// markdown text it is given in one plain text editor and exports it unchanged (with the user's edits).
// In browse mode (setBManager(true)) the text is read-only and a tap goes to the CustomOnClickListener,
// or to the view's own OnClickListener when there is none.
package sun.bob.pooredit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import sun.bob.pooredit.views.Text;

public class PoorEdit extends LinearLayout {

    public interface CustomOnClickListener {
        void onMyClick();
    }

    private final Text text;
    private CustomOnClickListener customListener;

    public PoorEdit(Context context) {
        this(context, null);
    }

    public PoorEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        text = new Text(context);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setBManager(boolean browse) {
        EditText base = text.getBaseText();
        base.setFocusable(!browse);
        base.setFocusableInTouchMode(!browse);
        base.setCursorVisible(!browse);
        base.setOnClickListener(!browse ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customListener != null) customListener.onMyClick();
                else performClick();
            }
        });
    }

    public void setCustomOnClickListener(CustomOnClickListener listener) {
        customListener = listener;
    }

    /** Shows content in place of what was there; the flag is not used by this stand-in. */
    public void loadMKContent(String content, boolean flag) {
        text.getBaseText().setText(content == null ? "" : content);
    }

    public String exportMKContent() {
        return text.getBaseText().getText().toString();
    }

    /** There is one editor part here, so there is nothing to select. */
    public void setCurInstance() {
    }
}
