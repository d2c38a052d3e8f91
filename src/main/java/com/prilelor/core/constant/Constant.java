/*
 * String constants: formats that quote two vertex IDs as an edge or one literal, padded with
 * spaces, plus the column names Field, Type, Null, Default and Comment.
 */
package com.prilelor.core.constant;

public class Constant {

    public static final String EDGE_VID_FORMAT = " '%s'->'%s' ";

    public static final String QUOTED_LITERAL_FORMAT = " '%s' ";

    public static final String META_FIELD = "Field";

    public static final String META_TYPE = "Type";

    public static final String META_NULL = "Null";

    public static final String META_DEFAULT = "Default";

    public static final String META_COMMENT = "Comment";

}
