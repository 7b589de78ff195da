// Stand-in for MultiContactPicker's LimitColumn: that library is not served by any package
// registry here, so this small replacement covers what the app uses.
package com.wafflecopter.multicontactpicker;

/**
 * Which contacts the picker lists; NONE lists them all.
 */
public enum LimitColumn {
    NONE
}
