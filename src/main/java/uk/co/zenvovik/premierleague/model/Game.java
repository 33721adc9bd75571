/*
 * Describes one game: its name, the class returned as its activity class, its GameType and whether
 * it has an opponent. Only the name can change after construction.
 */
package uk.co.zenvovik.premierleague.model;

public class Game {
    private String mGameName;
    private Class mClazz;
    private GameType mType;
    private boolean mHasOpponent;

    public Game(String name, Class<?> clazz, GameType type, boolean hasOpponent) {
        mGameName = name;
        mClazz = clazz;
        mType = type;
        mHasOpponent = hasOpponent;
    }

    public String getName() {
        return mGameName;
    }

    public void setGameName(String gameName) {
        mGameName = gameName;
    }

    public Class getActivityClass() {
        return mClazz;
    }

    public GameType getGameType() {
        return mType;
    }

    public boolean hasOpponent() {
        return mHasOpponent;
    }
}
