// Stand-in for MultiContactPicker's RxContacts: that library is not served by any package
// registry here, so this small replacement covers what the app uses.
package com.wafflecopter.multicontactpicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's contacts (name, phone numbers, e-mails) from ContactsContract.
 */
public class RxContacts {

    public static class PhoneNumber implements Serializable {
        private final String number;

        PhoneNumber(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * All contacts sorted by name; empty without the READ_CONTACTS permission.
     */
    static List<ContactResult> load(Context context) {
        Map<Long, ContactResult> contacts = new LinkedHashMap<>();
        try {
            try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC")) {
                while (c != null && c.moveToNext()) {
                    String name = c.getString(1);
                    contacts.put(c.getLong(0), new ContactResult(name == null ? "" : name));
                }
            }
            try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null)) {
                while (c != null && c.moveToNext()) {
                    ContactResult contact = contacts.get(c.getLong(0));
                    String number = c.getString(1);
                    if (contact == null || number == null || hasNumber(contact, number)) continue;
                    contact.phoneNumbers.add(new PhoneNumber(number));
                }
            }
            try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS},
                    null, null, null)) {
                while (c != null && c.moveToNext()) {
                    ContactResult contact = contacts.get(c.getLong(0));
                    String email = c.getString(1);
                    if (contact == null || email == null || contact.emails.contains(email)) continue;
                    contact.emails.add(email);
                }
            }
        } catch (SecurityException e) {
            return new ArrayList<>();
        }
        return new ArrayList<>(contacts.values());
    }

    /**
     * The same number saved twice, perhaps written differently, is listed once.
     */
    private static boolean hasNumber(ContactResult contact, String number) {
        String digits = number.replaceAll("[^0-9+]", "");
        for (PhoneNumber n : contact.phoneNumbers)
            if (n.getNumber().replaceAll("[^0-9+]", "").equals(digits)) return true;
        return false;
    }
}
