/*
 * Restores the profile screen's picture; the method is empty, so calling it has no effect.
 */
package com.quatalor.core.utilities;

/**
 * The profile picture of the profile screen. The SDK's profile screen shows none, so there is
 * nothing to restore.
 */
public class ProfileImageUtility {

    public void setIfPreviouslySelected() {
    }
}
