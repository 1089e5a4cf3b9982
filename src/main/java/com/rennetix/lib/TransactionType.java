/*
 * Lists the transaction kinds, each with a numeric id, a display label and a colour. Each colour
 * is parsed once into an ARGB int when the enum is initialised. Lookup by id scans every constant
 * in turn.
 */
package com.rennetix.lib;

public enum TransactionType {
    SALE(1, "Sale", "#f3bde1"),
    VOID(2, "Void", "#f2efb4"),
    SETTLEMENT(3, "Settle", "#b6e8de"),
    REFUND(4, "Refund", "#d3bae5"),
    REVERSE(5, "Reverse", "#cdc7bd"),
    BATCH(6, "Batch", "#000000"),
    TIP(7, "Tip", "#000000"),
    PREAUTH(8, "PreAuth", "#99daec"),
    SALE_COMPLETE(9, "Sale Complete", "#8ed7b0"),
    CHECK_INVOICE(10, "Check Invoice","#000000"),
    PWCB(13, "PWCB", "#f3bde1"),
    CBWP(14, "CBWP", "#f3bde1");
    private int id, color;
    private String name;
    TransactionType(int id, String name, String color) {
        this.id = id;
        this.name = name;
        // parseColor turns the #RRGGBB string into an int and throws IllegalArgumentException if
        // the string is malformed, which would fail initialisation of the enum.
        this.color = android.graphics.Color.parseColor(color);
    }

    public static TransactionType getEnumForTransactionType(int id) {
        for (TransactionType txType : values()) {
            if (txType.getId() == id) {
                return txType;
            }
        }
        // Ids with no constant, such as 11 or 12, return null, so callers must check the result.
        return null;
    }
    public static TransactionType getEnumForTransactionType(String id){
        // Text that is not a number throws NumberFormatException before any lookup happens.
        return TransactionType.getEnumForTransactionType(Integer.parseInt(id));
    }

    public int getId() {
        return id;
    }
    public int getColor() {
        return color;
    }
    public String getName() {
        return name;
    }

}
