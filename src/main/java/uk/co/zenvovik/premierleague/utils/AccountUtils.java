package uk.co.zenvovik.premierleague.utils;

/**
 * Checks of the account details typed by the user, and the display form of stored e-mails.
 */
public class AccountUtils {

    private static final int USERNAME_MIN_LENGTH = 3;
    private static final int USERNAME_MAX_LENGTH = 20;
    private static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Prefix that marks the e-mail of an account created through Facebook login.
     */
    private static final String FACEBOOK_MAIL_PREFIX = "facebook:";

    /**
     * The user name must have 3 to 20 characters. An empty password is accepted, because the
     * profile screen sends an empty new password as "keep the old one"; a non-empty one must have
     * at least 6 characters and match its confirmation. The first failing rule is returned, in
     * that order.
     */
    public static LoginRegistrationError checkUserProfileDetails(String username, String password,
                                                                 String confirmPassword) {
        if (username.length() < USERNAME_MIN_LENGTH || username.length() > USERNAME_MAX_LENGTH) {
            return LoginRegistrationError.INVALID_USERNAME;
        }

        if (!password.isEmpty() && password.length() < PASSWORD_MIN_LENGTH) {
            return LoginRegistrationError.INVALID_PASSWORD;
        }

        if (!password.equals(confirmPassword)) {
            return LoginRegistrationError.PASS_CONFIRMATION_FAILURE;
        }

        return LoginRegistrationError.NO_ERROR;
    }

    /**
     * The e-mail to show for a stored one: a Facebook account's mail loses its
     * FACEBOOK_MAIL_PREFIX, any other mail is returned as it is.
     */
    public static String getRealEmail(String email) {
        if (email.startsWith(FACEBOOK_MAIL_PREFIX)) {
            return email.substring(FACEBOOK_MAIL_PREFIX.length());
        }
        return email;
    }
}
