/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package uk.co.zenvovik.premierleague.model;

public class Player {
}
