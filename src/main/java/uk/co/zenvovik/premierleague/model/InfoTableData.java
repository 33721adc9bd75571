/*
 * A pair of type and value strings with value equality, so equal pairs match in sets and maps.
 */
package uk.co.zenvovik.premierleague.model;

import java.util.Objects;

public class InfoTableData {
    private String mDataType;
    private String mDataValue;

    public InfoTableData(String dataType, String dataValue) {
        mDataType = dataType;
        mDataValue = dataValue;
    }

    public String getDataType() {
        return mDataType;
    }

    public void setDataType(String dataType) {
        mDataType = dataType;
    }

    public String getDataValue() {
        return mDataValue;
    }

    public void setDataValue(String dataValue) {
        mDataValue = dataValue;
    }

    @Override
    public int hashCode() {

        return Objects.hash(mDataType, mDataValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // InfoTableData. Either field may be null, which Objects.equals and Objects.hash accept.
        if (o == null || getClass() != o.getClass()) return false;
        InfoTableData that = (InfoTableData) o;
        return Objects.equals(mDataType, that.mDataType)
                && Objects.equals(mDataValue, that.mDataValue);
    }
}
