/*
 * Two kinds, each carrying a fixed integer id (0 or 1) exposed through getTypeId.
 */
package uk.co.zenvovik.premierleague.model;

public enum MateWrapperType {

    CONTACT(0),
    FRIEND_REQUEST(1);

    private int typeId;

    MateWrapperType(int typeId){
        this.typeId = typeId;
    }

    public int getTypeId(){
        return typeId;
    }
}
