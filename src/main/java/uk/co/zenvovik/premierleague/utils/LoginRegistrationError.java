/*
 * Four outcomes, of which only NO_ERROR means the details passed.
 */
package uk.co.zenvovik.premierleague.utils;

/**
 * Result of AccountUtils.checkUserProfileDetails.
 */
public enum LoginRegistrationError {
    NO_ERROR,
    INVALID_USERNAME,
    INVALID_PASSWORD,
    PASS_CONFIRMATION_FAILURE
}
