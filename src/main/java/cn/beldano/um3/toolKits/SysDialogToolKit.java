/*
 * Builds AppCompat alert dialogs with one fixed light alert theme, either as message dialogs or as
 * item-list dialogs, each with up to three buttons. The get* methods only configure and return a
 * builder, while the Show* methods call the matching get* method, show a dialog at once and return
 * the builder. Every builder is created by getBuilder, so the theme is set in one place.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.beldano.umlxe.R;

public class SysDialogToolKit {
	
	public static AlertDialog.Builder ShowInfoBuilder(Context context, String title,String message)
	{
		// The short form gives all three buttons empty labels and null listeners, so only the
		// title and message are supplied.
		AlertDialog.Builder b = getInfoBuilder(context, title, message, "", "", "", null, null, null);
		// Builder.show() creates and shows a new AlertDialog, and that dialog is discarded here,
		// so callers get only the builder back; calling show() on it again opens a second dialog.
		b.show();
		return b;
	}
	public static AlertDialog.Builder ShowInfoBuilder(Context context, String title,String message,
			String positivestr, String neutralstr, String negativestr,
			DialogInterface.OnClickListener positivevocl, DialogInterface.OnClickListener neutralvocl, DialogInterface.OnClickListener negativevocl)
	{
		AlertDialog.Builder b = getInfoBuilder(context, title, message,
				positivestr, neutralstr, negativestr, positivevocl, neutralvocl, negativevocl);
		b.show();
		return b;
	}
	public static AlertDialog.Builder ShowListBuilder(Context context,String[] items, String title,String message,
			DialogInterface.OnClickListener itemocl,String positivestr, String neutralstr, String negativestr,
			DialogInterface.OnClickListener positivevocl, DialogInterface.OnClickListener neutralvocl, DialogInterface.OnClickListener negativevocl)
	{
		AlertDialog.Builder b = getListBuilder(context, items, title, message, itemocl,
				positivestr, neutralstr, negativestr, positivevocl, neutralvocl, negativevocl);
		b.show();
		return b;
	}
	
	public static AlertDialog.Builder getInfoBuilder(Context context, String title,String message,
			String positivestr, String neutralstr, String negativestr,
			DialogInterface.OnClickListener positivevocl, DialogInterface.OnClickListener neutralvocl, DialogInterface.OnClickListener negativevocl){
		AlertDialog.Builder builder = getBuilder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positivestr, positivevocl)
		.setNeutralButton(neutralstr, neutralvocl)
		.setNegativeButton(negativestr, negativevocl);
		return builder;
	}
	public static AlertDialog.Builder getListBuilder(Context context,String[] items, String title,String message,
			DialogInterface.OnClickListener itemocl,String positivestr, String neutralstr, String negativestr,
			DialogInterface.OnClickListener positivevocl, DialogInterface.OnClickListener neutralvocl, DialogInterface.OnClickListener negativevocl){
		AlertDialog.Builder builder = getBuilder(context);
		builder.setTitle(title);
		// The message is applied only when there is no item list, so with items present the
		// message argument is ignored and the list is what the dialog displays.
		if (items == null) builder.setMessage(message);
		// When items is null this passes a null array along with itemocl, leaving the dialog as a
		// message dialog.
		builder.setItems(items, itemocl)
		.setPositiveButton(positivestr, positivevocl)
		.setNeutralButton(neutralstr, neutralvocl)
		.setNegativeButton(negativestr, negativevocl);
		return builder;
	}
	
	public static AlertDialog.Builder getBuilder(Context context){
		// Every dialog from this class uses the AppCompat light alert theme from the support
		// library resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
		return builder;
	}

}
