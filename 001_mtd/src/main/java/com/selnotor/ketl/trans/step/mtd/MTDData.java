/*
 * Holds working state for one run of the step: number and date formatters built once per instance,
 * the output row and its metadata, and a first-row flag.
 */
package com.selnotor.ketl.trans.step.mtd;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class MTDData extends BaseStepData implements StepDataInterface {

    public NumberFormat             nf;
    public DecimalFormat            df;
    public DecimalFormatSymbols     dfs;

    public SimpleDateFormat         daf;
    public DateFormatSymbols        dafs;

    public RowMetaAndData outputs;

    RowMetaInterface outputMeta;
    
    public boolean firstRow;
    
    public MTDData() {
        super();
        nf = NumberFormat.getInstance();
        // df and nf are the same object, so a pattern or symbols set through df also change how nf
        // formats.
        df = (DecimalFormat) nf;
        dfs = new DecimalFormatSymbols();
        daf = new SimpleDateFormat();
        dafs = new DateFormatSymbols();
    }
}
