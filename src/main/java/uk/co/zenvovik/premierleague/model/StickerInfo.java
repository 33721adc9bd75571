/*
 * Holds one sticker's data as a mutable bean: identifiers, picture file names and crop values,
 * album placement, player statistics, venue details, audio and a probability tier. The constructor
 * gives every field a default, and the getters and setters read and write the fields directly with
 * no checks. Identity rests on stickerId alone, because equals, hashCode and compareTo read only
 * that field. Two instances with the same stickerId therefore count as the same sticker in sets,
 * maps and sorted collections, even when every other field differs.
 */
package uk.co.zenvovik.premierleague.model;

/**
 * Natural ordering follows stickerId, the same field equals uses, so sorted sets and tree maps
 * merge instances with equal stickerId just as hash-based collections do.
 */
public class StickerInfo implements Comparable<StickerInfo>
{
    /**
     * Separate from stickerId; equals, hashCode and compareTo never read it, so two stickers with
     * different id values but the same stickerId are equal.
     */
    private int id;
    /**
     * Stored as a double, unlike the integer identifiers, and starts at -1.
     */
    private double version;
    /**
     * The only key for equality, hashing and ordering. It starts at -1, so any two instances on
     * which setStickerId was never called are equal to each other.
     */
    private long stickerId;
    private String name;
    private long birth;
    private String description;
    private String picture;
    private String pictureFull;
    private String pictureLowRes;
    private long albumId;
    /**
     * Starts at UNKNOWN; setType stores whatever it is given, null included.
     */
    private StickerType type;
    private String pictureURL;
    /**
     * The crop and picture size values from here down are kept as text; this class never parses or
     * checks them.
     */
    private String pictureCropX;
    private String pictureCropY;
    private String pictureCropWidth;
    private String pictureCropHeight;
    private String pictureCredits;
    private String pictureCreditsLoc;
    private String pictureFullHeight;
    private String pictureFullWidth;
    private String pictureBackground;
    private String picturePath;
    private String iniInAlbum;
    /**
     * left, top and number start at -1 rather than 0.
     */
    private long left;
    private long top;
    private int number;
    /**
     * The statistic counters from appearance through cup1 start at 0 and accept any int, negatives
     * included.
     */
    private int appearance;
    private int goals;
    private int yellowCards;
    private int redCards;
    private String country;
    private int teams;
    private int seasons;
    private int championsLeague;
    private int cupUefa;
    private int cupsCup;
    private int mainLeague;
    private int leagues;
    private int cup0;
    private int cup1;
    private String location;
    private int capacity;
    private String audio;
    /**
     * Starts false and has no part in equality, hashing or ordering.
     */
    private boolean isNewPicture;
    /**
     * Starts at Low; any ProbabilityType value, or null, can be stored later.
     */
    private ProbabilityType probabilityType;

    /**
     * Sets every String field to an empty string, so getters return "" rather than null until a
     * setter stores null. Among the numbers, id, version, stickerId, left, top and number start at
     * -1, while birth, albumId and all statistic counters start at 0.
     */
    public StickerInfo() {
        name = "";
        id = -1;
        version = -1;
        stickerId = -1;
        birth = 0;
        description = "";
        picture = "";
        pictureFull = "";
        pictureLowRes = "";
        albumId = 0;
        type = StickerType.UNKNOWN;
        pictureURL = "";
        pictureCropX = "";
        pictureCropY = "";
        pictureCropWidth = "";
        pictureCropHeight = "";
        pictureCredits = "";
        pictureCreditsLoc = "";
        pictureFullHeight = "";
        pictureFullWidth = "";
        pictureBackground = "";
        // An empty default keeps getPicturePath from returning null.
        picturePath = "";
        iniInAlbum = "";
        this.left = -1;
        this.top = -1;
        this.number = -1;
        appearance = 0;
        goals = 0;
        yellowCards = 0;
        redCards = 0;
        country = "";
        teams = 0;
        seasons = 0;
        championsLeague = 0;
        cupUefa = 0;
        cupsCup = 0;
        mainLeague = 0;
        leagues = 0;
        cup0 = 0;
        cup1 = 0;
        location = "";
        capacity = 0;
        audio = "";
        isNewPicture = false;
        probabilityType = ProbabilityType.Low;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public long getStickerId() {
        return stickerId;
    }

    public void setStickerId(long stickerId) {
        this.stickerId = stickerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBirth() {
        return birth;
    }

    public void setBirth(long positionId) {
        this.birth = positionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPictureFull() {
        return pictureFull;
    }

    public void setPictureFull(String pictureFull) {
        this.pictureFull = pictureFull;
    }

    public String getPictureLowRes() {
        return pictureLowRes;
    }

    public void setPictureLowRes(String pictureLowRes) {
        this.pictureLowRes = pictureLowRes;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public StickerType getType() {
        return type;
    }

    public void setType(StickerType type) {
        this.type = type;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public String getPictureCropX() {
        return pictureCropX;
    }

    public void setPictureCropX(String pictureCropX) {
        this.pictureCropX = pictureCropX;
    }

    public String getPictureCropY() {
        return pictureCropY;
    }

    public void setPictureCropY(String pictureCropY) {
        this.pictureCropY = pictureCropY;
    }

    public String getPictureCropWidth() {
        return pictureCropWidth;
    }

    public void setPictureCropWidth(String pictureCropWidth) {
        this.pictureCropWidth = pictureCropWidth;
    }

    public String getPictureCropHeight() {
        return pictureCropHeight;
    }

    public void setPictureCropHeight(String pictureCropHeight) {
        this.pictureCropHeight = pictureCropHeight;
    }

    public String getPictureCredits() {
        return pictureCredits;
    }

    public void setPictureCredits(String pictureCredits) {
        this.pictureCredits = pictureCredits;
    }

    public String getPictureCreditsLoc() {
        return pictureCreditsLoc;
    }

    public void setPictureCreditsLoc(String pictureCreditsLoc) {
        this.pictureCreditsLoc = pictureCreditsLoc;
    }

    public String getPictureFullHeight() {
        return pictureFullHeight;
    }

    public void setPictureFullHeight(String pictureFullHeight) {
        this.pictureFullHeight = pictureFullHeight;
    }

    public String getPictureFullWidth() {
        return pictureFullWidth;
    }

    public void setPictureFullWidth(String pictureFullWidth) {
        this.pictureFullWidth = pictureFullWidth;
    }

    public String getPictureBackground() {
        return pictureBackground;
    }

    public void setPictureBackground(String pictureBackground) {
        this.pictureBackground = pictureBackground;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public String getIniInAlbum() {
        return iniInAlbum;
    }

    public void setIniInAlbum(String iniInAlbum) {
        this.iniInAlbum = iniInAlbum;
    }

    public long getLeft() {
        return this.left;
    }

    public void setLeft(long left) {
        this.left = left;
    }

    public long getTop() {
        return this.top;
    }

    public void setTop(long top) {
        this.top = top;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getAppearance() {
        return appearance;
    }

    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }

    public int getGoals() {
        return goals;
    }

    public void setGoals(int goals) {
        this.goals = goals;
    }

    public int getYellowCards() {
        return yellowCards;
    }

    public void setYellowCards(int yellowCards) {
        this.yellowCards = yellowCards;
    }

    public int getRedCards() {
        return redCards;
    }

    public void setRedCards(int redCards) {
        this.redCards = redCards;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getTeams() {
        return teams;
    }

    public void setTeams(int teams) {
        this.teams = teams;
    }

    public int getSeasons() {
        return seasons;
    }

    public void setSeasons(int seasons) {
        this.seasons = seasons;
    }

    public int getChampionsLeague() {
        return championsLeague;
    }

    public void setChampionsLeague(int championsLeague) {
        this.championsLeague = championsLeague;
    }

    public int getCupUefa() {
        return cupUefa;
    }

    public void setCupUefa(int cupUefa) {
        this.cupUefa = cupUefa;
    }

    public int getCupsCup() {
        return cupsCup;
    }

    public void setCupsCup(int cupsCup) {
        this.cupsCup = cupsCup;
    }

    public int getMainLeague() {
        return mainLeague;
    }

    public void setMainLeague(int mainLeague) {
        this.mainLeague = mainLeague;
    }

    public int getLeagues() {
        return leagues;
    }

    public void setLeagues(int leagues) {
        this.leagues = leagues;
    }

    public int getCup0() {
        return cup0;
    }

    public void setCup0(int cup0) {
        this.cup0 = cup0;
    }

    public int getCup1() {
        return cup1;
    }

    public void setCup1(int cup1) {
        this.cup1 = cup1;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }
    public void setNewPicture(boolean isNew) {
        this.isNewPicture = isNew;
    }

    public boolean isNewPicture() {
        return isNewPicture;
    }

    public void setProbabilityType(ProbabilityType probabilityType) {
        this.probabilityType = probabilityType;
    }

    public ProbabilityType getProbabilityType() {
        return probabilityType;
    }

    /**
     * Two stickers are equal exactly when their stickerId values match; name, pictures, statistics
     * and all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        // A null argument or an object of another class is never equal, so the cast below runs
        // only on a StickerInfo.
        if (!(obj instanceof StickerInfo) || obj == null)
            return false;

        StickerInfo sr = (StickerInfo) obj;

        // The long stickerId is boxed to Long and compared with the other's boxed value, so the
        // test is by value: 12 and 12 match, 12 and 13 do not.
        return (Long.valueOf(this.getStickerId())).equals(sr.getStickerId());
    }

    /**
     * The hash depends on stickerId alone, matching equals.
     */
    @Override
    public int hashCode() {
        // Example: stickerId 5 gives Long hash 5.
        return Long.valueOf(this.stickerId).hashCode();
    }
    /**
     * Sorts in ascending stickerId order and returns only -1, 0 or 1.
     */
    @Override
    public int compareTo(StickerInfo o) {
        // The difference is reduced to its sign: stickerIds 7 and 3 give 4, so 1; 3 and 7 give -4,
        // so -1; equal ids give 0, which agrees with equals.
        long retValue = this.getStickerId() - o.getStickerId();
        if (retValue == 0) {
            return 0;
        } else if (retValue > 0) {
            return 1;
        } else {
            return -1;
        }
    }
}
