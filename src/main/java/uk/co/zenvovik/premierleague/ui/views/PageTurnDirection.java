package uk.co.zenvovik.premierleague.ui.views;

/**
 * enum specifying the direction a flip action is in
 */
public enum PageTurnDirection {

    /**
     * Turn the page to the right
     */
    RIGHT,
    /**
     * Turn the page to the left
     */
    LEFT
}
