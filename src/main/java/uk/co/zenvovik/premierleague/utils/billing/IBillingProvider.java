package uk.co.zenvovik.premierleague.utils.billing;

/**
 * Implemented by screens that hold the shared BillingManager.
 */
public interface IBillingProvider {
    BillingManager getBillingManager();
}
