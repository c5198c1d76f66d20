/*
 * Reads and writes the device contacts through the Android contacts content provider, converting
 * between its raw contact and data rows and this app's User_Contact and PersonalInfor objects.
 * Lookups find a display name, raw contact id or contact id from a phone number, a name or a
 * contact id, and QueryDataTableInforByContactId turns one raw contact's data rows into a
 * PersonalInfor. Writes take one of two forms. Some queue ContentProviderOperation lists applied
 * in one batch, with name and phone rows pointing back to the raw contact insert by its list
 * index. Others insert a raw contact first and then each data row under the id it returns.
 * InsertContacts ties these together: it checks a mobile number with getContactId and
 * queryNameByNum, then either calls UpdateContacts or inserts a fresh contact.
 */
package cn.beldano.um3.toolKits;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.User_Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the class keeps no fields, so calls share no state beyond the
 * contacts provider itself.
 */
public class SysContactToolkit {
	
	/**
	 * Returns the display name of a phone row whose stored number equals queryNum as an exact
	 * string, or null when the number is null or empty, nothing matches, or the query yields no
	 * cursor. Because there is no loose comparison here, a number stored with spaces or dashes
	 * does not match the same digits given without them.
	 */
	public static String queryNameByNum(final String queryNum,Context conText) {
		String result = null;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursor = null;
		// The query runs only for a non-empty number; otherwise cursor stays null and the method
		// falls through to return null without touching the provider.
		if (queryNum != null && queryNum.length() > 0) {
			String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
			cursor = conText.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, new String[] { queryNum }, null);
		}
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				// the last matching row wins
				for (int i = 0; i < count; i++) {
					result = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Inserts a raw contact with no account, a name row and up to three phone rows for one user.
	 * Returns 1 when the contact was inserted and 0 for the skipped entry or a failed insert.
	 */
	public static int insertSysContact(Context context,User_Contact user){


		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // The list is still empty here, so this index is 0; every data row below uses it as a back
        // reference, and the provider fills in RAW_CONTACT_ID with the id produced by operation 0.
        int rawContactInsertIndex = operationList.size();
		int insertcount=0;
		// numbers are joined with "^#"
		String[] numArr = user.getTel().split("\\^#");
		
		// The entry is skipped only when both the name equals the fixed literal and the first
		// number is "800"; a match on just one of the two still inserts. The skipped case returns
		// 0 before anything reaches the provider.
		if(!"UM小秘书".equals(user.getName())||!"800".equals(numArr[0])){
			insertcount = 1;
			// Null ACCOUNT_TYPE and ACCOUNT_NAME create the raw contact without an account.
			operationList.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());
		}else{
			return insertcount;
		}

		// The name row is tied to operation 0 through the back reference and stores the whole name
		// in DISPLAY_NAME.
		operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.DISPLAY_NAME, user.getName())
						.build());

		
		
		// One phone row is added per piece of the split tel string, each typed mobile and labelled
		// with the group name. With no default branch, four or more pieces add no phone rows, so
		// such a contact gets only its name. An empty tel splits into one empty piece and yields a
		// single phone row with an empty number.
		switch (numArr.length) {
		case 1:
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[0])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
					.build());
					break;
		case 2:
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[0])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
					.build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[1])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
					.build());
					break;
		case 3:
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[0])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
					.build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[1])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
					.build());
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[2])
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
					.build());
			
		}

		// All operations are submitted in one applyBatch call; any exception is printed and turns
		// the result into 0.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		// insertcount can only be 1 here, since the skip path has already returned.
		return insertcount;
	}


	
	
	/**
	 * Builds the same operations as insertSysContact for a whole list, applies them in one batch
	 * and returns how many entries were inserted.
	 */
	public static int insertMoreSysContact(Context context,List<User_Contact> list){
		// preinsertcount counts users queued for insertion, not operations, and is reset to 0 if
		// the batch throws.
		int preinsertcount=0;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        
		
		for(int i =0 ;i<list.size();i++){
			// Each user's back-reference index is the list size before its raw contact insert is
			// queued. For example, a first user with two numbers fills operations 0 to 3 (raw
			// contact, name, two phones), so the next user's rows refer back to index 4. A skipped
			// user adds nothing, so the index stays valid for the next user.
			int rawContactInsertIndex = operationList.size();
			User_Contact user = list.get(i);
			String[] numArr = user.getTel().split("\\^#");
			// This is the same skip rule as insertSysContact. Only a user matching both the
			// literal name and first number "800" is passed over with continue, which adds no
			// operations and leaves the count unchanged.
			if(!"UM小秘书".equals(user.getName())||!"800".equals(numArr[0])){
				preinsertcount++;
				// withYieldAllowed marks operations where the provider may commit the work done so
				// far and let other callers run. Because of this, parts of the list may already be
				// stored when a later operation fails.
				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
		        		.withValue(RawContacts.ACCOUNT_NAME, null).withYieldAllowed(true).build());

			}else{
				continue;
			}
			
			
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, user.getName())
					.withYieldAllowed(true)
					.build());
			
			
			
			
			
			// In this method the one- and two-number cases set no group-name label, and only the
			// first phone row of the three-number case carries it. As before, four or more pieces
			// add only the name row.
			switch (numArr.length) {
			case 1:
				operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[0])
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withYieldAllowed(true)
						.build());
						break;
			case 2:
				operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[0])
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withYieldAllowed(true)
						.build());
				operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[1])
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withYieldAllowed(true)
						.build());
						break;
			case 3:
				operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[0])
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, user.getGroupname())
						.build());
				operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[1])
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withYieldAllowed(true)
						.build());
				operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numArr[2])
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withYieldAllowed(true)
						.build());
						
			}

		}
		
		// A single applyBatch covers the whole list; on any exception the stack trace is printed
		// and the reported count drops to 0.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			e.printStackTrace();
			preinsertcount = 0;
		}
		// Logs the final count under the "conatctinsert" tag before returning it.
		Logger.info("conatctinsert", "插入多条联系人 数量:"+preinsertcount);
		return preinsertcount;
	}


	
	/**
	 * Rewrites the display name of the structured-name row for the given raw contact id. Only rows
	 * matching both that id and the structured-name MIME type are updated, so phone and other rows
	 * are untouched; with no matching row nothing changes.
	 */
	public static void UpdateContactName(Context context,String number,String newname,String rawcontactid){
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		values.clear();
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newname);
		String Where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + "\t" + ContactsContract.Data.MIMETYPE
				+ " = ?";
		String[] WhereParams = { rawcontactid, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, Where, WhereParams);
	}
	
	
	/**
	 * Returns the raw contact id of the first structured-name row whose display name equals
	 * displayname exactly, or null when none matches or the cursor is null. When several contacts
	 * share the name, no sort order is given, so whichever row the provider returns first wins.
	 */
	public static String QueryRawContactId(String displayname,Context context){
		String rawcontactid = null;
		// The MIME type is a fixed constant written into the SQL, while the name is bound through
		// ?, so quotes inside a name cannot alter the query.
		String selection = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" + " AND "
				+
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?";
		String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };

		// String.valueOf turns a null name into the text "null", so a null argument searches for a
		// contact literally named that.
		Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
				new String[] { String.valueOf(displayname) }, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				String idi = cur.getString(0);
				String name = cur.getString(1);
				rawcontactid =idi;
			}
			cur.close();
		}

		return rawcontactid;
	}

	
	
	
	
	/**
	 * Scans every phone row and returns the contact id of the first whose number
	 * PhoneNumberUtils.compare accepts as the same as phoneNumberstr, a looser match than the
	 * exact equality in queryNameByNum. Returns null when no row matches, when the matched row has
	 * an empty contact id, when there are no rows, or on any exception. The finally block closes
	 * the cursor on every path, including the early returns.
	 */
	public static String getContactId(Context context, String phoneNumberstr) {
		String contactId = null;
		Cursor cursor = null;
		try {
			// No selection is passed and matching happens in Java, so the cost grows with the
			// total number of phone rows on the device.
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (PhoneNumberUtils.compare(phoneNumberstr, cursor.getString(1))) {
						contactId = cursor.getString(0);
						if (contactId != null && contactId.length() > 0)
							return contactId;
						else
							return null;

					}
					cursor.moveToNext();
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return null;
	}
	
	
	
	

	/**
	 * Deletes the raw contact with this id by appending it to the raw contacts URI; the delete
	 * count is discarded, so a missing id passes silently.
	 */
	public static void deleteLocalContact(int rawContactsId, Context context){
	    Uri rawContactsUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactsId);
	    context.getContentResolver().delete(rawContactsUri, null, null);
	}
	

	
	/**
	 * Opens the system edit screen for the aggregated contact with this id, using a contacts URI
	 * built from the id; the context must be able to start an activity.
	 */
	public static void editLocalContact(int contactid, Context context) {
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri
				.parse("content://com.android.contacts/contacts/" + contactid));
		context.startActivity(intent);
	}

	
	
	/**
	 * Returns the _ID of the first raw contact belonging to the aggregated contact, or 0 when
	 * there is none or the cursor is null. A contact joined from several raw contacts yields only
	 * one of them, in provider order.
	 */
	public static int getRawContactIdByContactId(int contactid, Context context) {
		int rawContactsId = 0;
		Uri uri = RawContacts.CONTENT_URI;
		Cursor rawContactsIdCur = context.getContentResolver().query(uri, null,
				RawContacts.CONTACT_ID + " = ?", new String[] { "" + contactid },
				null);
		if (rawContactsIdCur != null) {
			if (rawContactsIdCur.moveToFirst()) {
				rawContactsId = rawContactsIdCur.getInt(rawContactsIdCur
						.getColumnIndex(RawContacts._ID));
				System.out.println("rawContactsId:" + rawContactsId);
			}
			rawContactsIdCur.close();
		}
		return rawContactsId;
	}
	
	

	/**
	 * Builds a PersonalInfor from the data rows of one raw contact of the given contact. Returns
	 * null for id 0 or when no raw contact id is found, and an empty PersonalInfor when the data
	 * query gives no cursor.
	 */
	public static PersonalInfor QueryDataTableInforByContactId(int contactId, Context context) {
		if (contactId == 0) {
			return null;
		}
		PersonalInfor pInfor = new PersonalInfor();
		ContentResolver cr = context.getContentResolver();
		String rawContactsId = "";
		String id = String.valueOf(contactId);
		Cursor rawContactsIdCur = null;
		// A failure in the raw contacts query is printed and leaves the cursor null, which leads
		// to the null return below.
		try {
			rawContactsIdCur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, "contact_id = ?",
					new String[] { id }, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (rawContactsIdCur != null) {
			if (rawContactsIdCur.moveToFirst()) {
				// Takes the first raw contact whose _ID is non-empty; data from other raw contacts
				// merged into the same contact is not read.
				for (int j = 0; j < rawContactsIdCur.getCount(); j++) {
					rawContactsIdCur.moveToPosition(j);
					rawContactsId = rawContactsIdCur
							.getString(rawContactsIdCur
									.getColumnIndex(ContactsContract.RawContacts._ID));
					if (rawContactsId != null && rawContactsId.length() > 0) {
						break;
					}
				}
				Logger.debug("rawContactsId:" + rawContactsId);
			}
			rawContactsIdCur.close();
		}
		if (rawContactsId == null || rawContactsId.length() <= 0) {
			return null;
		}

		// DATA1 holds the main value of each row (name, number, address, company and so on), and
		// DATA4 supplies the organization title.
		Cursor dataCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
				ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.DISPLAY_NAME ,ContactsContract.Data.DATA4,ContactsContract.Data.DATA5}, "raw_contact_id=?",
				new String[] { rawContactsId }, null);
		if (dataCur == null) {
			return pInfor;
		}
		// Rows are dispatched by MIME type. IM and group membership rows are matched and ignored,
		// and any other type falls through with no effect.
		while (dataCur.moveToNext()) {
			String data = dataCur.getString(dataCur
					.getColumnIndex(ContactsContract.Data.DATA1));
							if(dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)){
				if (data != null) {
					// Dashes are stripped from names too, so "Ann-Marie" is stored as "AnnMarie".
					String name_from = data.replace("-", "");
					pInfor.setName(name_from);
				}
			}else if (dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				// The first phone row fills mobile while mobile is still empty, and the next fills
				// phone while phone is empty; a third or later phone row changes nothing. Dashes
				// and spaces are removed, so "138-0000 1111" becomes "13800001111". A second
				// number equal to the text "null" is not stored as phone.
				String phone_from = pInfor.getMobile();
				if (phone_from.length() == 0 && data != null) {
					phone_from = data.replace("-", "");
					phone_from = phone_from.replace(" ", "");
					pInfor.setMobile(phone_from);
				} else {
					if (pInfor.getPhone().length() == 0 && data != null && data.length() > 0) {
						phone_from = data.replace("-", "");
						if (phone_from.equals("null")) {
						} else {
							phone_from = phone_from.replace(" ", "");
							pInfor.setPhone(phone_from);
						}
					}
				}
			} else if (dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				// Email, address, nickname and note keep the last non-empty value that is not the
				// text "null" when a contact has several rows of that kind.
				if (data != null && data.length() > 0 && !data.equals("null"))
					pInfor.setEmail(data);
			} else if (dataCur
					.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				if (data != null && data.length() > 0 && !data.equals("null"))
					pInfor.setAddress(data);
			} else if (dataCur
					.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
			{
				// Company and job are copied from the organization row as they are, null included;
				// with several organization rows the last one wins.
				pInfor.setCompany(data);
				String job = dataCur.getString(dataCur
						.getColumnIndex(ContactsContract.Data.DATA4));
				pInfor.setJob(job);
			} else if (dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE))
			{
			} else if (dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
				if (data != null) {
					if (data != null && data.length() > 0 && !data.equals("null"))
						pInfor.setNickname(data);
				}
			} else if (dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE))
			{
				
			} else if (dataCur.getString(dataCur.getColumnIndex(ContactsContract.Data.MIMETYPE))
					.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
				if (data != null) {
					if ( data != null && data.length() > 0 && !data.equals("null"))
						pInfor.setRemark(data);
				}
			}
		}
		dataCur.close();
		return pInfor;
	}

	
	
	
	/**
	 * Looks up a raw contact whose phone row exactly equals phone. When one exists, it updates
	 * that contact's name, home number, company and work email. Otherwise it creates a new raw
	 * contact with one row per argument that passes StringToolKit.notBlank.
	 */
	public static void saveContact(Context context, String name, String phone, String tel, String org,
			String email) {
		String rawContactId = null;

		ContentResolver cr = context.getContentResolver();
		// The first raw contact returned for the exact phone match is used; no sort order is
		// given.
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.Data.RAW_CONTACT_ID, }, ContactsContract.Data.DATA1
				+ "=?"
				+ " AND  "
				+ ContactsContract.Data.MIMETYPE
				+ "="
				+ "'"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "'", new String[] { phone }, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				rawContactId = cur.getString(0);

			}
			cur.close();
		}
		// The update path only rewrites rows that already exist, because an update whose selection
		// matches nothing leaves the contact unchanged. For example, tel is written only if the
		// contact already has a home-type phone row. The phone argument itself is not rewritten
		// here, since it serves as the lookup key.
		if (rawContactId != null && rawContactId.length() > 0) {
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			if (StringToolKit.notBlank(name)) {
				// Phone.DATA1 and StructuredName.DISPLAY_NAME name the same column, so writing
				// DATA1 on a name row sets the display name.
				operationList.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
								new String[] { String.valueOf(rawContactId),
										StructuredName.CONTENT_ITEM_TYPE, }).withValue(
								ContactsContract.CommonDataKinds.Phone.DATA1, name).build());
			}
			if (StringToolKit.notBlank(tel)) {
				operationList.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?"+ " AND "+ContactsContract.CommonDataKinds.Phone.TYPE+"=?",
								new String[] { String.valueOf(rawContactId),
										Phone.CONTENT_ITEM_TYPE,String.valueOf(CommonDataKinds.Phone.TYPE_HOME)  }).withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER, tel).build());
			}
			if (StringToolKit.notBlank(org)) {
				operationList.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
								new String[] { String.valueOf(rawContactId),
										Organization.CONTENT_ITEM_TYPE, }).withValue(
								ContactsContract.CommonDataKinds.Organization.COMPANY, org).build());
			}
			// DATA2 is the type column of email rows, so only work-type addresses are targeted.
			if (StringToolKit.notBlank(email)) {
				operationList.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?"+" AND "+Data.DATA2 + "=?",
								new String[] { String.valueOf(rawContactId),
										Email.CONTENT_ITEM_TYPE,String.valueOf(Email.TYPE_WORK), }).withValue(
								ContactsContract.CommonDataKinds.Email.DATA, email).build());
			}
			// Update failures are printed and swallowed, and the caller gets no signal of them.
			try {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
						operationList);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			// The raw contact is inserted with empty values, giving it no account, and parseId
			// reads the new id from the returned URI. Each data row insert is a separate call, so
			// rows inserted before a failure remain.
			Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
			ContentResolver crs = context.getContentResolver();
			ContentValues val = new ContentValues();
			long rawContactId2 = ContentUris.parseId(crs.insert(uri, val));

			uri = Uri.parse("content://com.android.contacts/data");

			// val is reused for every row and cleared after each insert, so a row never carries
			// the previous row's columns.
			if (StringToolKit.notBlank(name)) {
				val.put(Data.RAW_CONTACT_ID, rawContactId2);
				val.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				val.put(Phone.DATA1, name);
				crs.insert(uri, val);
				val.clear();
			}
			// phone is stored as a mobile-type number and tel as a home-type number, which is the
			// type the update path matches when rewriting tel.
			if (StringToolKit.notBlank(phone)) {
				val.put(Data.RAW_CONTACT_ID, rawContactId2);
				val.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				val.put(Phone.DATA1, phone);
				val.put(Data.DATA2, Phone.TYPE_MOBILE);
				crs.insert(uri, val);
				val.clear();
			}
			if (StringToolKit.notBlank(tel)) {
				val.put(Data.RAW_CONTACT_ID, rawContactId2);
				val.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				val.put(Phone.DATA1, tel);
				val.put(Data.DATA2, Phone.TYPE_HOME);
				crs.insert(uri, val);
				val.clear();
			}
			if (StringToolKit.notBlank(org)) {
				val.put(Data.RAW_CONTACT_ID, rawContactId2);
				val.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				val.put(Data.DATA2, Organization.TYPE_WORK);
				val.put(Organization.COMPANY, org);
				crs.insert(uri, val);
				val.clear();
			}
			if (StringToolKit.notBlank(email)) {
				val.put(Data.RAW_CONTACT_ID, rawContactId2);
				val.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				val.put(Email.DATA, email);
				val.put(Data.DATA2, Email.TYPE_WORK);
				crs.insert(uri, val);
				val.clear();
			}
		}
	}
	
	

	
	/**
	 * Finds the raw contact whose phone row exactly equals oldphonenum. In one batch, it writes
	 * newphonenum to that contact's mobile-type phone rows and the non-blank fields of
	 * personalInfor to its work email, name, website, organization and note rows. Returns without
	 * writing when no raw contact matches.
	 */
	public static void UpdateContacts(Context context, String oldphonenum, String newphonenum,
			PersonalInfor personalInfor) {
		String rawConatactId = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor datacur = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.Data.RAW_CONTACT_ID, }, ContactsContract.Data.DATA1
				+ "=?"
				+ " AND  "
				+ ContactsContract.Data.MIMETYPE
				+ "="
				+ "'"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "'", new String[] { oldphonenum }, null);
		if (datacur != null) {
			if (datacur.getCount() > 0) {
				datacur.moveToFirst();
				rawConatactId = datacur.getString(0);
			}
			datacur.close();
		}
		if (rawConatactId == null || rawConatactId.length() <= 0) {
			return;
		}

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// The number update is always queued, even when InsertContacts passes the same value as
		// both old and new number.
		operationList.add(ContentProviderOperation
				.newUpdate(Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?"+" AND "+ContactsContract.CommonDataKinds.Phone.TYPE+"=?",
						new String[] { String.valueOf(rawConatactId),
								Phone.CONTENT_ITEM_TYPE,String.valueOf(Phone.TYPE_MOBILE)}).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						newphonenum).build());
		// As in saveContact, each update touches only existing rows of that kind. A field with no
		// matching row, such as an email when the contact has only a home email, is dropped
		// without notice.
		if (!StringToolKit.isBlank(personalInfor.getEmail())) {
			operationList.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?"+" AND "+ContactsContract.CommonDataKinds.Email.TYPE+"=?",
							new String[] { String.valueOf(rawConatactId),
									Email.CONTENT_ITEM_TYPE,String.valueOf(Email.TYPE_WORK) }).withValue(
							ContactsContract.CommonDataKinds.Email.DATA, personalInfor.getEmail()).build());

		}

		if (!StringToolKit.isBlank(personalInfor.getName())) {
			operationList.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
							new String[] { String.valueOf(rawConatactId),
									StructuredName.CONTENT_ITEM_TYPE, }).withValue(
							ContactsContract.CommonDataKinds.Phone.DATA1, personalInfor.getName()).build());
		}

		if (!StringToolKit.isBlank(personalInfor.getPersonalSite())) {
			operationList.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
							new String[] { String.valueOf(rawConatactId),
									Website.CONTENT_ITEM_TYPE, }).withValue(
							ContactsContract.CommonDataKinds.Website.URL, personalInfor.getPersonalSite())
							.build());
		}


		// The title is written together with the company, so a non-blank company carries whatever
		// getJob returns, blank or not, into the title.
		if (!StringToolKit.isBlank(personalInfor.getCompany())) {
			operationList.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
							new String[] { String.valueOf(rawConatactId),
									Organization.CONTENT_ITEM_TYPE, }).withValue(
							ContactsContract.CommonDataKinds.Organization.COMPANY,
							personalInfor.getCompany()).withValue(
							ContactsContract.CommonDataKinds.Organization.TITLE,
							personalInfor.getJob()).build());

		}

		if (!StringToolKit.isBlank(personalInfor.getRemark())) {
			operationList.add(ContentProviderOperation
					.newUpdate(Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " = ?",
							new String[] { String.valueOf(rawConatactId),
									Note.CONTENT_ITEM_TYPE, }).withValue(
							ContactsContract.CommonDataKinds.Note.DATA1, personalInfor.getRemark()).build());
		}
		// The whole batch is applied at once, and any failure is printed and ignored.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	

	/**
	 * Returns the contact's photo bytes by reading its PHOTO_ID and then the data15 blob of the
	 * data row with that _ID. Returns null for a null id or context, a null blob, or any
	 * exception.
	 */
	public static byte[] getPhotoByte(Context context, String contactid) {
		if (contactid != null && context != null) {

			Cursor cursor = null;
			Cursor data_cursor = null;
			try {
				String photo_id = "";
				String selection = ContactsContract.Contacts._ID + " = ?";
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
						selection, new String[] { contactid }, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					photo_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				}
				// data15 is the blob column read from the photo data row.
				String[] projection = new String[] { "data15" };
				String selection_photo = ContactsContract.Data._ID + " = ?";
				data_cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						projection, selection_photo, new String[] { photo_id }, null);
				// When the contact has no photo, the second lookup finds no row or fails, and the
				// resulting exception ends in the null return after the catch.
				data_cursor.moveToFirst();

				byte[] photobyte = data_cursor.getBlob(0);

				if (photobyte == null) {
					return null;
				} else {
					return photobyte;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The finally block closes both cursors on every path, including the early returns
				// inside the try.
				if(cursor!=null)
					cursor.close();
				if(data_cursor!=null)
					data_cursor.close();
			}
		}
		return null;
	}
	
	
	
	

	/**
	 * If the mobile matches a contact under the loose number compare and a phone row holds it
	 * exactly, the existing contact is updated with the same number as old and new, and nothing is
	 * inserted. Otherwise a new raw
	 * contact with no account gets one row per non-blank field.
	 */
	public static void InsertContacts(Context context, PersonalInfor personalInfor) {
		Logger.debug("InsertContacts>>>>>>>>>>>>>");
		if (null == personalInfor) {
			return;
		}
		// Only a non-empty mobile triggers the existence check. Without one, a new contact is
		// always inserted, so two calls with the same data and no mobile create two contacts.
		String number_1 = personalInfor.getMobile();
		if (number_1 != null && number_1.length() > 0) {
			String contactid = getContactId(context, number_1);
			// Both lookups must succeed. getContactId uses the loose number compare, while
			// queryNameByNum needs an exact stored match, so a contact whose stored number differs
			// only in formatting is not treated as existing, and a second contact is inserted.
			if (contactid != null && queryNameByNum(number_1, context) != null) {
				Logger.debug("contactid exist UpdateContacts InsertContacts>>>>>>>>>>>>>");
				UpdateContacts(context, number_1, number_1, personalInfor);
				return;
			}
		} 
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// The raw contact is inserted with the still-empty values, giving it no account, and the
		// id parsed from the returned URI is written into every data row below.
		long raw_contact_id = ContentUris.parseId(resolver.insert(uri, values));
		uri = Uri.parse("content://com.android.contacts/data");

		if (!StringToolKit.isBlank(personalInfor.getName())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, personalInfor.getName());
			resolver.insert(uri, values);
			values.clear();
		}

		if (!StringToolKit.isBlank(personalInfor.getMobile())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, personalInfor.getMobile());
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(uri, values);
			values.clear();
		}
		
		// The fax is skipped when blank or equal to the text "null"; otherwise it is stored as a
		// phone row of work-fax type.
		if (!StringToolKit.isBlank(personalInfor.getFax())&&!personalInfor.getFax().equals("null")) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, personalInfor.getFax());
			values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			resolver.insert(uri, values);
			values.clear();
		}

		if (!StringToolKit.isBlank(personalInfor.getEmail())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			values.put(Email.DATA, personalInfor.getEmail());
			values.put(Data.DATA2, Email.TYPE_WORK);
			resolver.insert(uri, values);
			values.clear();
		}

		if (!StringToolKit.isBlank(personalInfor.getAddress())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
			values.put(StructuredPostal.FORMATTED_ADDRESS, personalInfor.getAddress());
			resolver.insert(uri, values);
			values.clear();
		}




		// Only the company decides whether an organization row is created, so a job given without
		// a company is not stored at all.
		if (!StringToolKit.isBlank(personalInfor.getCompany())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			values.put(Organization.TYPE, Organization.TYPE_WORK);
			values.put(Organization.COMPANY, personalInfor.getCompany());
			// The title is added to the organization row only when a job title is present.
			if (!StringToolKit.isBlank(personalInfor.getJob())) {
				values.put(Organization.TITLE, personalInfor.getJob());
			}
			resolver.insert(uri, values);
			values.clear();
		}

		if (!StringToolKit.isBlank(personalInfor.getPersonalSite())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			values.put(Website.TYPE, Website.TYPE_HOMEPAGE);
			values.put(Website.URL, personalInfor.getPersonalSite());
			resolver.insert(uri, values);
			values.clear();
		}
		if (!StringToolKit.isBlank(personalInfor.getRemark())) {
			values.put(Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			values.put(Note.NOTE, personalInfor.getRemark());
			values.put(Data.DATA2, 5);
			resolver.insert(uri, values);
			values.clear();
		}

		// The nickname row uses the custom type, whose text comes from LABEL, here a fixed literal
		// rather than any field of personalInfor.
		if (!StringToolKit.isBlank(personalInfor.getNickname())) {
			values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
			values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			values.put(Nickname.NAME, personalInfor.getNickname());
			values.put(ContactsContract.CommonDataKinds.Nickname.TYPE,
					ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM);
			values.put(Nickname.LABEL, "Superhero");
			resolver.insert(uri, values);
		}

	}


}
