/*
 * Carries one Pushy registration outcome as a device token and a PushyException field.
 */
package uk.co.zenvovik.premierleague.utils;

import me.pushy.sdk.util.exceptions.PushyException;

// Our registration result object
public class PushyRegistrationResult {
    public String deviceToken;
    public PushyException error;
}
