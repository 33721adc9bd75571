package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.RowCell;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.WallRow;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;

/**
 * SQLite helper that stores sticker walls with their rows and cells, invitations and coach
 * entries, reading rows back by fixed column position.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Returns the wall with its rows and cells, or null when no row has this sid or any step
     * throws, since the catch below swallows everything.
     */
    public StickerWall getStickerWallById(int id) {
        Cursor c = null;
        StickerWall stickerWall = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(
                    "SELECT * FROM StickerWall WHERE sid = ?",
                    new String[]{String.valueOf(id)});
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    stickerWall = new StickerWall();
                    // Positions 1 to 8 must follow the table's column order, with position 0 taken
                    // by the id column; adding or reordering columns shifts every index here.
                    stickerWall.setSid(c.getInt(1));
                    stickerWall.setNumOfRows(c.getInt(2));
                    stickerWall.setVer(c.getInt(3));
                    // Booleans are stored as integers, so only 1 reads as true.
                    stickerWall.setClaimed(c.getInt(4) == 1);
                    stickerWall.setName(c.getString(5));
                    stickerWall.setSort(c.getInt(6));
                    stickerWall.setCount4Cripto(c.getInt(7));
                    stickerWall.setSynced(c.getInt(8) == 1);
                }

            }

            // Rows and cells are loaded only after the wall row is read, each with a separate
            // query.
            if (stickerWall != null) {
                stickerWall.setRows(getWallRows(stickerWall.getSid()));
                for (WallRow row : stickerWall.getRows()) {
                    row.setCells(getWallRowCells(stickerWall.getSid(),
                            row.getRowId()));
                }
            }

        } catch (Exception e1) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return stickerWall;
    }

    /**
     * Returns the table id of the row matching sid and rowId, or -1 when none matches or the query
     * throws; the upsert methods treat -1 as "insert".
     */
    public int checkStickerWallRowById(int id, int rowId) {
        Cursor c = null;
        String q = "SELECT id FROM StickerWallRow WHERE sid = " + id
                + " AND rowId =" + rowId;
        int sid = -1;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(q, null);

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    sid = c.getInt(0);
                }

            }

        } catch (Exception e1) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return sid;
    }

    /**
     * Unlike the lookups above, exceptions are not caught here and reach the caller.
     */
    public ArrayList<WallRow> getWallRows(int sid) {
        ArrayList<WallRow> rows = new ArrayList<WallRow>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM StickerWallRow WHERE sid = ?",
                    new String[]{String.valueOf(sid)});

            if (c != null) {
                c.moveToFirst();
                // The do-while always runs once, so the count check is what keeps an empty cursor
                // from adding a row.
                do {
                    if (c.getCount() > 0) {
                        WallRow row = new WallRow();
                        // Position 2 is rowId and position 3 is numOfElements; 0 and 1 are assumed
                        // to be the id and sid columns.
                        row.setRowId(c.getInt(2));
                        row.setNumOfElements(c.getInt(3));
                        rows.add(row);
                    }
                } while (c.moveToNext());

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rows;
    }

    /**
     * Matches on sid and cId without rowId, so a cell is found whichever row it is stored under;
     * cId is treated as unique within one wall. Returns -1 when absent or on error.
     */
    public int checkStickerWallRowCellById(int id, int cId) {
        Cursor c = null;
        String q = "SELECT id FROM StickerWallRowCell WHERE sid = " + id
                + " AND cId =" + cId;
        int rid = -1;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(q, null);

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    rid = c.getInt(0);
                }

            }

        } catch (Exception e1) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rid;
    }

    public ArrayList<RowCell> getWallRowCells(int sid, int rowId) {
        ArrayList<RowCell> rowCells = new ArrayList<RowCell>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        String q = "SELECT * FROM StickerWallRowCell WHERE sid = " + sid
                + " AND rowId = " + rowId;
        try {
            c = db.rawQuery(q, null);

            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        RowCell rowCell = new RowCell();
                        // Cell columns start at position 3, after id, sid and rowId.
                        rowCell.setcId(c.getInt(3));
                        rowCell.setW(c.getInt(4));
                        rowCell.setO(c.getInt(5));
                        rowCell.setP(c.getInt(6));
                        rowCell.setB(c.getInt(7));
                        rowCell.setT(c.getInt(8));
                        rowCell.setTxt(c.getString(9));
                        rowCells.add(rowCell);
                    }
                } while (c.moveToNext());

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowCells;
    }

    /**
     * Upserts the wall, then each row before that row's cells. Rows and cells missing from the
     * object are left in the tables, because nothing is deleted. Each write is a separate
     * statement.
     */
    public void createOrUprateStickerWall(StickerWall stickerWall) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sid", stickerWall.getSid());
        values.put("numOfRows", stickerWall.getNumOfRows());
        values.put("sort", stickerWall.getSort());
        values.put("ver", stickerWall.getVer());
        values.put("name", stickerWall.getName());
        // Boolean values are written as 1 or 0, matching the "== 1" checks on read.
        values.put("claimed", stickerWall.isClaimed());
        values.put("count4Cripto", stickerWall.getCount4Cripto());
        values.put("synced", stickerWall.isSynced());
        long result = checkStickerWallById(stickerWall.getSid());

        if (result == -1) {
            db.insert("StickerWall", null, values);
        } else {
            db.update("StickerWall", values, "id = ?",
                    new String[]{String.valueOf(result)});
        }

        for (WallRow row : stickerWall.getRows()) {
            createOrUprateStickerWallRow(stickerWall.getSid(), row);
            for (RowCell cell : row.getCells()) {
                createOrUprateStickerWallRowCell(stickerWall.getSid(),
                        row.getRowId(), cell);
            }

        }

    }

    public void createOrUprateStickerWallRow(int sid, WallRow row) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("rowId", row.getRowId());
        values.put("numOfElements", row.getNumOfElements());
        long result = checkStickerWallRowById(sid, row.getRowId());

        if (result == -1) {
            db.insert("StickerWallRow", null, values);
        } else {
            db.update("StickerWallRow", values, "id = ?",
                    new String[]{String.valueOf(result)});
        }
    }

    public void createOrUprateStickerWallRowCell(int sid, int rowId,
                                                 RowCell cell) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("rowId", rowId);
        values.put("cId", cell.getcId());
        values.put("w", cell.getW());
        values.put("o", cell.getO());
        values.put("p", cell.getP());
        values.put("b", cell.getB());
        values.put("t", cell.getT());
        values.put("txt", cell.getTxt());
        long result = checkStickerWallRowCellById(sid, cell.getcId());

        if (result == -1) {
            db.insert("StickerWallRowCell", null, values);
        } else {
            db.update("StickerWallRowCell", values, "id = ?",
                    new String[]{String.valueOf(result)});
        }
    }

    /**
     * Syncs the Facebook contact rows (isFBContact=1, confirmed or not) with the given list.
     * Matches go through Invitation.equals via indexOf, then are updated and dropped from the
     * local list. Local rows left over are deleted, so an empty list removes every Facebook
     * contact row. Suggested rows (isFBContact=0) are never touched.
     */
    public void updateFBInvitations(ArrayList<Invitation> invitations) {
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<Invitation> localInvitations = getFBInvitations(true);

        for (Invitation invitation : invitations) {
            ContentValues invitationValues = new ContentValues();
            invitationValues.put("username",
                    invitation.getUsername() == null ? "" : invitation
                            .getUsername());
            invitationValues.put("fbId", invitation.getFbId());
            invitationValues.put("image_path",
                    EncryptingHelper.md5(invitation.getImageUrl()) + ".jpg");
            invitationValues.put("isFBContact",
                    invitation.isFBContact() ? 1 : 0);
            invitationValues.put("image_url", getSecureUrl((invitation.getImageUrl())));

            int index = localInvitations.indexOf(invitation);
            if (index >= 0) {
                db.update(
                        "Invitations",
                        invitationValues,
                        "fbId = ?",
                        new String[]{String.valueOf(localInvitations
                                .get(index).getFbId())});

                localInvitations.remove(invitation);

            } else {
                db.insert("Invitations", null, invitationValues);
            }

        }

        for (Invitation invitationToDelete : localInvitations) {
            db.delete("Invitations", "id = ?",
                    new String[]{String.valueOf(invitationToDelete
                            .getInvitationId())});
        }

    }

    /**
     * With includeNonConfirmed false, only rows with confirmed=1 are returned.
     */
    public ArrayList<Invitation> getFBInvitations(boolean includeNonConfirmed) {

        ArrayList<Invitation> invitations = new ArrayList<Invitation>();

        String query = null;
        if (includeNonConfirmed) {
            query = "SELECT * FROM Invitations WHERE isFBContact=1";
        } else {
            query = "SELECT * FROM Invitations WHERE isFBContact=1 AND confirmed=1";
        }

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        // Positions 1, 2, 3 and 5 go to the constructor. Position 0 is the id, 4
                        // the image path and 6 the email.
                        Invitation invitation = new Invitation(c.getString(1),
                                c.getString(2), c.getInt(3) == 1,
                                c.getString(5));
                        invitation.setInvitationId(c.getInt(0));
                        invitation.setImagePath(c.getString(4));
                        invitation.setEmail(c.getString(6));
                        invitations.add(invitation);
                    }

                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return invitations;
    }

    public ArrayList<Invitation> getSuggestedInvitations() {
        ArrayList<Invitation> invitations = new ArrayList<Invitation>();

        String query = "SELECT * FROM Invitations WHERE isFBContact=0";

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery(query, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        Invitation invitation = new Invitation(c.getString(1),
                                c.getString(2), c.getInt(3) == 1,
                                c.getString(5));
                        invitation.setInvitationId(c.getInt(0));
                        invitation.setImagePath(c.getString(4));
                        invitation.setEmail(c.getString(6));
                        invitations.add(invitation);
                    }

                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return invitations;
    }

    /**
     * Two passes over the same server list. Facebook contacts are marked confirmed=1 and local
     * Facebook rows absent from the list are deleted. The suggested list is read only afterwards,
     * then non-Facebook entries are matched and updated by email, and stale suggested rows are
     * deleted.
     */
    public void updateInvitationsFromServer(ArrayList<Invitation> invitations) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Invitation> existedInvitations = getFBInvitations(true);
        for (Invitation invitation : invitations) {

            if (invitation.isFBContact()) {
                ContentValues invitationValues = new ContentValues();
                invitationValues.put("email", invitation.getEmail());
                invitationValues.put("image_path",
                        EncryptingHelper.md5(invitation.getImageUrl()) + ".jpg");
                invitationValues.put("image_url",
                        getSecureUrl(invitation.getImageUrl()));
                invitationValues.put("isFBContact",
                        invitation.isFBContact() ? 1 : 0);
                invitationValues.put("confirmed", 1);

                int index = existedInvitations.indexOf(invitation);
                if (index >= 0) {
                    db.update("Invitations", invitationValues,
                            "fbId = ?",
                            new String[]{String
                                    .valueOf(existedInvitations.get(index)
                                            .getFbId())});

                    existedInvitations.remove(invitation);

                } else {
                    db.insert("Invitations", null, invitationValues);
                }
            }

        }

        for (Invitation notValid : existedInvitations) {
            db.delete("Invitations", "id = ?",
                    new String[]{String.valueOf(notValid.getInvitationId())});
        }

        // Reloaded here so the second pass compares against suggested rows only.
        existedInvitations = getSuggestedInvitations();

        for (Invitation invitation : invitations) {

            if (!invitation.isFBContact()) {
                ContentValues invitationValues = new ContentValues();
                invitationValues.put("username", invitation
                        .getUsername() == null ? "" : invitation.getUsername());
                invitationValues.put("fbId", invitation.getFbId());
                invitationValues.put("image_path",
                        EncryptingHelper.md5(invitation.getImageUrl()) + ".jpg");
                invitationValues.put("isFBContact",
                        invitation.isFBContact() ? 1 : 0);
                invitationValues.put("image_url",
                        getSecureUrl(invitation.getImageUrl()));
                invitationValues.put("email", invitation.getEmail());

                int index = existedInvitations.indexOf(invitation);
                if (index >= 0) {

                    // Suggested rows are keyed by email rather than fbId.
                    db.update("Invitations", invitationValues,
                            "email = ?", new String[]{String
                                    .valueOf(existedInvitations.get(index)
                                            .getEmail())});

                    existedInvitations.remove(invitation);

                } else {
                    db.insert("Invitations", null, invitationValues);
                }

            }
        }

        for (Invitation notValid : existedInvitations) {
            db.delete("Invitations", "id = ?",
                    new String[]{String.valueOf(notValid.getInvitationId())});
        }

    }

    /**
     * Deletes every row carrying each email; duplicates in the list only repeat the delete.
     */
    public void deleteInvitationsByEmails(ArrayList<String> emails) {
        SQLiteDatabase db = getWritableDatabase();
        for (String email : emails) {
            db.delete("Invitations", "email = ?",
                    new String[]{email});
        }
    }

    /**
     * Counts all suggested rows plus confirmed Facebook rows; unconfirmed Facebook rows are left
     * out.
     */
    public int countInvitations() {
        SQLiteDatabase db = getReadableDatabase();
        int count = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(id) FROM Invitations WHERE "
                    + "(isFBContact=0 OR (isFBContact=1 AND confirmed=1))", null);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    count = c.getInt(0);
                }

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    // Inserts an "s" after the first four characters of a URL not starting with "https"
    private String getSecureUrl(String url) {
        String newUrl = "";
        // URLs of five characters or fewer, and those already starting with "https", are returned
        // unchanged. The check is case-sensitive.
        if (!url.startsWith("https") && url.length() > 5) {
            newUrl = url.substring(0, 4) + "s" + url.substring(4);
        } else {
            newUrl = url;
        }
        return newUrl;

    }

    /**
     * Upserts coach entries, matched through BGCoachItem.equals, and copies the picture path and
     * name from the local sticker. Items whose sticker is not stored locally are skipped and not
     * written.
     */
    public void updateCoachList(ArrayList<BGCoachItem> coachItems,
                                @Nullable String coachId) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<BGCoachItem> items = getCoachList();
        for (BGCoachItem item : coachItems) {
            StickerInfo sticker = getStickerByStickerId(item.getStickerId());
            if (sticker != null) {
                ContentValues values = new ContentValues();
                values.put("sid", item.getStickerId());
                values.put("aid", item.getAlbumId());
                values.put("need_to_burn", item.getNeedToBurn());
                values.put("number_of_burned", item.getNumberOfBurned());
                // The stored number is the size of the available list, not a separate counter.
                values.put("number_of_available", item
                        .getAvailableStickers().size());
                values.put("version", item.getVersion());
                values.put("picture_path", sticker.getPicturePath());
                values.put("name", sticker.getName());
                values.put("readyForBurn", item.isReadyForBurn() ? 1 : 0);

                int index = items.indexOf(item);
                if (index >= 0) {

                    db.update("CoachInfo", values, "sid = ?",
                            new String[]{String.valueOf(items.get(index)
                                    .getStickerId())});

                    items.remove(item);

                } else {
                    db.insert("CoachInfo", null, values);
                }
            }

        }
        // Stale entries are deleted only when coachId is null, so an update with a coachId leaves
        // the other entries in place. Existing entries whose sticker was missing stay in the list
        // and are deleted on this path.
        if (coachId == null) {
            for (BGCoachItem notValid : items) {
                db.delete("CoachInfo", "id = ?",
                        new String[]{String.valueOf(notValid.getCoachId())});
            }
        }

    }

    /**
     * Only coach items already in CoachInfo are processed, and the stored coach id is used rather
     * than the incoming item's id.
     */
    public void updateBurnedAndAvailableStickers(
            ArrayList<BGCoachItem> coachItems) {
        // The returned database is not used; the call only opens the writable database before the
        // helpers below run.
        getWritableDatabase();
        ArrayList<BGCoachItem> items = getCoachList();
        for (BGCoachItem item : coachItems) {
            int index = items.indexOf(item);
            if (index >= 0) {

                long coachId = items.get(index).getCoachId();
                updateBurnedStickersForCoach(coachId, item.getBurnedStickers());
                updateAvailableStickersForCoach(coachId,
                        item.getAvailableStickers());

            }

        }

    }

}
