/*
 * Looks up phone numbers in the device contacts through the contacts content provider. isContact
 * only reports whether the number matches any contact, while getContactName returns the display
 * name of the first match; both give false or null for a null number.
 */
package zhs.betalee.ccCallBlocker.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public final class ContactLookup
{
      private static final String[] CONTACT_COLUMNS = {
              "data1"
      };
      public static boolean isContact(Context context, String number)
      {
              if(number != null)
              {
                      // Numbers shorter than three characters, e.g. "12", count as not a contact
                      // without any query.
                      if(number.length() < 3)
                              return false;
                      try {
                              // Uri.encode escapes characters such as '+' or '#' so the number
                              // stays one path segment of the filter URI.
                              Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                              Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                              if(cursor != null)
                              {
                                      // The count is read before close because the cursor cannot
                                      // be used afterwards; any exception, such as a
                                      // SecurityException without contact permission, is printed
                                      // and the method returns false.
                                      int count = cursor.getCount();
                                      cursor.close();
                                      if(count > 0)
                                              return true;
                              }
                      }catch (Exception e){
                          e.printStackTrace();
                      }
              }
              return false;
      }

      public static String getContactName(Context context, String phoneNum){
          String contactName = null;
          if(phoneNum==null || phoneNum.isEmpty()){
              return null;
          }
          String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
          Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNum));
          Cursor nameCursor = null;
          try{
          // Only SecurityException is caught; nameCursor then stays null and null is returned,
          // while other exceptions reach the caller.
          nameCursor =  context.getContentResolver().query(lookupUri, projection, null, null, null);
          }catch (SecurityException se){
              se.printStackTrace();
          }
          if (nameCursor != null)
          {
              // Only the first row is read, so a number shared by several contacts yields one of
              // their names; no row leaves the result null.
              if (nameCursor.moveToFirst())
              {
                  contactName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
              }
              nameCursor.close();
          }
          return contactName;
      }

}
