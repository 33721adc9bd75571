/*
 * Enumerates the add, remove and blocked actions for selected data.
 */
package uk.co.zenvovik.premierleague.ui;

public enum SelectedDataPostAction {
    ACTION_ADD,
    ACTION_REMOVE,
    ACTION_BLOCKED
}
