/*
 * Persisted model storing a correction type name, with the nested Type enum recording whether each
 * type needs a network connection; Direct, NTRIP and RTX do, the rest do not.
 * getCorrectionTypeEnum turns the stored string into a Type, or null when it is empty.
 */
package com.welvavex.common.model.location;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.TPSDKTable;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

public class CorrectionType extends AbstractModel {

    private static final long serialVersionUID = -410917629887223720L;
    public static CommonGenericConfigTable<CorrectionType> TABLE = new TPSDKTable<CorrectionType>(CorrectionType.class);

    @Column
    private String correctionType;

    public enum Type {
        Direct(true),
        NONE(false),
        SBAS(false),
        NTRIP(true),
        RTXSatellite(false),
        RTX(true),
        UNKNOWN(false);

        private boolean networkRequired;

        Type(boolean networkRequired) {
            this.networkRequired = networkRequired;
        }

        public boolean isNetworkRequired() {
            return networkRequired;
        }

        /**
         * Any name that is not an exact constant name falls back to UNKNOWN, which reports no
         * network requirement.
         */
        public static Type fromString(String type) {
            try {
                return Type.valueOf(type);
            } catch (IllegalArgumentException iae) {
                LogUtils.w("Unrecognised correction type: " + type);
                return UNKNOWN;
            }
        }
    }

    public String getCorrectionType() {
        return correctionType;
    }

    public void setCorrectionType(String correctionType) {
        this.correctionType = correctionType;
    }

    public Type getCorrectionTypeEnum() {
        // Null and empty strings return null here, so fromString is only called with text.
        if (TextUtils.isEmpty(correctionType)) {
            return null;
        }

        return Type.fromString(correctionType);
    }

    public static CorrectionType findById(Long id) {
        // Matches only rows whose active column is 1.
        String where = "active = ? AND id = ?";
        String[] selectionArgs = {"1", String.valueOf(id)};
        return TABLE.querySingleItem(false, where, selectionArgs);
    }

    /**
     * Any result of the table insert is discarded.
     */
    public void insert(boolean tempDb) {
        TABLE.insert(tempDb, this);
    }
}
