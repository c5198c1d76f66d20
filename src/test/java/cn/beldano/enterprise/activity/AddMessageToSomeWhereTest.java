/*
 * Checks one path of AddMessageToSomeWhere. A CircleMessage is passed under CircleChatMsgToAdd,
 * the to-do option is picked and the title bar's right button confirms it. The started intent must
 * target LXActivityTodoEdit in add mode and carry the message text under Transmit_content, and the
 * screen must be finishing.
 */
package cn.beldano.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

/** A group-chat message forwarded as a to-do opens a new to-do in the to-do editor with its text. */
@RunWith(RobolectricTestRunner.class)
public class AddMessageToSomeWhereTest {

	@Test
	public void chatMessageBecomesNewToDo() {
		CircleMessage msg = new CircleMessage();
		msg.setContent("周五前交报价单");
		AddMessageToSomeWhere a = Robolectric.buildActivity(AddMessageToSomeWhere.class,
				new Intent().putExtra("CircleChatMsgToAdd", msg)).setup().get();
		a.findViewById(R.id.addmessage_todo).performClick();
		a.findViewById(R.id.titlebar_right_button).performClick();

		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LXActivityTodoEdit.class.getName(), next.getComponent().getClassName());
		// The edit type travels as a serializable extra, so the enum constant read back is
		// compared directly.
		assertEquals(LXActivityTodoEdit.ToDoEditType.add, next.getSerializableExtra(LXActivityTodoEdit.TYPE));
		assertEquals("周五前交报价单", next.getStringExtra(AddMessageToSomeWhere.Transmit_content));
		// The screen closes itself once it has handed the text on.
		assertEquals(true, a.isFinishing());
	}
}
