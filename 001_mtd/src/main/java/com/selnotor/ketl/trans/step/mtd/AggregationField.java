/*
 * Describes one aggregated output column: the name of the new field, the input field it is
 * computed from, and which of four period kinds applies, held as an int code. The short text names
 * and the int codes convert both ways, so a setting can be stored as a name and worked on as a
 * code.
 */
package com.selnotor.ketl.trans.step.mtd;

public class AggregationField {

    public static final String AGGREGATION_TYPE_MTD_NAME = "MTD";

    public static final String AGGREGATION_TYPE_QTD_NAME = "QTD";

    public static final String AGGREGATION_TYPE_YTD_NAME = "YTD";

    public static final String AGGREGATION_TYPE_MAT_NAME = "MAT";

    public static final int AGGREGATION_TYPE_MTD = 1;

    public static final int AGGREGATION_TYPE_QTD = 2;

    public static final int AGGREGATION_TYPE_YTD = 3;

    public static final int AGGREGATION_TYPE_MAT = 4;

    public String aggregationFieldName;
    public int aggregationType;
    public String dataFieldName;

	public String getAggregationFieldName() {
		return aggregationFieldName;
	}
	public void setAggregationFieldName(String aggregationFieldName) {
		this.aggregationFieldName = aggregationFieldName;
	}
	public int getAggregationType() {
		return aggregationType;
	}
	public void setAggregationType(int aggregationType) {
		this.aggregationType = aggregationType;
	}
	
	/**
	 * Maps a name to its code by exact, case-sensitive match. Any other text, null included, gives
	 * 0; for example "mtd" gives 0, not 1.
	 */
	public static int getAggregationType(String aggregationType) {
		if (AGGREGATION_TYPE_MTD_NAME.equals(aggregationType)) {
			return AGGREGATION_TYPE_MTD;
		} else if (AGGREGATION_TYPE_QTD_NAME.equals(aggregationType)) {
			return AGGREGATION_TYPE_QTD;
		} else if (AGGREGATION_TYPE_YTD_NAME.equals(aggregationType)) {
			return AGGREGATION_TYPE_YTD;
		} else if (AGGREGATION_TYPE_MAT_NAME.equals(aggregationType)) {
			return AGGREGATION_TYPE_MAT;
		}
		return 0;
	}
	
	/**
	 * Reverse of the static lookup. A code of 0, or any code outside 1 to 4, gives null rather
	 * than a name.
	 */
	public String getAggregationTypeName() {
		switch (getAggregationType()) {
		case AGGREGATION_TYPE_MTD :
			return AGGREGATION_TYPE_MTD_NAME;
		case AGGREGATION_TYPE_QTD :
			return AGGREGATION_TYPE_QTD_NAME;
		case AGGREGATION_TYPE_YTD :
			return AGGREGATION_TYPE_YTD_NAME;
		case AGGREGATION_TYPE_MAT :
			return AGGREGATION_TYPE_MAT_NAME;
		default :
		   return null;
		}		
	}
	
	public String getDataFieldName() {
		return dataFieldName;
	}
	
	public void setDataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
	}
}
