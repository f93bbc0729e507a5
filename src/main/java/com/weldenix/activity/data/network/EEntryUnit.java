/*
 * Enumerates the units an entry can be measured in, each pairing a numeric id with a display
 * label; getId serves the Identifiable contract and toString returns the label.
 */
package com.weldenix.activity.data.network;

import com.weldenix.activity.widgets.Identifiable;

public enum EEntryUnit implements Identifiable {

    /**
     * Ids run from 0 to 39 in declaration order, so each id equals the constant's ordinal; a new
     * unit needs the next free id to keep that true.
     */
    NONE(0, ""),
    MINUTE(1, "Minute"),
    HOUR(2, "Hour"),
    DAY(3, "Day"),
    WEEK(4, "Week"),
    MONTH(5, "Month"),
    YEAR(6, "Year"),
    KILOGRAM(7, "Kilogram"),
    LITRE(8, "Litre"),
    GALLON(9, "Gallon"),
    POUND(10, "Pound"),
    ITEM(11, "Item"),
    MEGABYTE(12, "Megabyte"),
    GIGABYTE(13, "Gigabyte"),
    INSTANCE(14, "Instance"),
    USER(15, "User"),
    BIWEEK(16, "Bi-Weekly"),
    WORD(17, "Word"),
    LINE(18, "Line"),
    STUDENT(19, "Student"),
    CLASS(20, "Class"),
    FOOT(21, "Foot"),
    METRE(22, "Metre"),
    PAIR(23, "Pair"),
    INCH(24, "Inch"),
    CM(25, "Cm"),
    KIT(26, "Kit"),
    PIECE(27, "Piece"),
    MILE(28, "Mile"),
    KILOMETER(29, "Km"),
    CT(30, "Ct"),
    VOUCHER(31, "Voucher"),
    PAGE(32, "Page"),
    SQUAREFOOT(33, "Sq Ft"),
    TONNE(34, "Tonne"),
    TROYOUNCE(35, "Troy Oz"),
    CASE(36, "Case"),
    LOCATION(37, "Location"),
    EACH(38, "Each"),
    SQUAREYARD(39, "Sq Yd");

    private final int id;
    private final String name;

    private EEntryUnit(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the label, not the constant name, so SQUAREFOOT prints as "Sq Ft".
     */
    @Override
    public String toString() {
        return name;
    }
}
