// Stand-in for MultiContactPicker's ContactResult: that library is not served by any package
// registry here, so this small replacement covers what the app uses.
package com.wafflecopter.multicontactpicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One picked contact: its name, phone numbers and e-mail addresses.
 */
public class ContactResult implements Serializable {
    private final String displayName;
    final List<RxContacts.PhoneNumber> phoneNumbers = new ArrayList<>();
    final List<String> emails = new ArrayList<>();

    ContactResult(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<RxContacts.PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<String> getEmails() {
        return emails;
    }
}
