/*
 * A step-settings dialog that edits a TableIncrementalInputMeta through SWT widgets spread over
 * three tabs: Table, Reference Fields and SQL. open builds the widgets, getData copies the meta
 * into them, and then the SWT event loop runs until ok or cancel disposes the shell. ok copies the
 * widgets back into the meta through getInfo, while cancel only restores the meta's original
 * changed flag. The shadow-table and trigger buttons build scripts from a clone of the meta filled
 * from the widgets, let the user edit them in one shared SQLEditor, and cache the result, which
 * getInfo later stores. Editing the fields those scripts are built from clears the cache, so the
 * next button press builds the script again.
 */
package com.selnotor.ketl.trans.step.tableincrementalinput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Props;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.ui.core.database.dialog.DatabaseExplorerDialog;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.StyledTextComp;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;
import org.pentaho.di.ui.trans.steps.tableinput.SQLValuesHighlight;

/**
 * Fields used here but not declared, such as shell, props, transMeta, stepname, changed, wOK, wGet
 * and the ls* listeners, are inherited from BaseStepDialog.
 */
public class TableIncrementalInputDialog extends BaseStepDialog implements StepDialogInterface
{
	/**
	 * Only setGrantConnectionEnable uses this, to look up BaseStepDialog's connection-line labels
	 * through BaseMessages so it can find those widgets by their text.
	 */
	private static Class<?> PKG = StepInterface.class; // for i18n purposes
	private CCombo wConnection;
	private CCombo wGrantConnection;

	private Label        wlIdentity;
	private Text         wIdentity;
	private FormData     fdlIdentity, fdIdentity;
	
	private Label        wlSchemaName;
	private Text         wSchemaName;
	private FormData     fdlSchemaName, fdSchemaName;
	
	private Label        wlTableName;
	private Text         wTableName;
	private FormData     fdlTableName, fdTableName;
	
	private Button       wbTable;
	private FormData     fdbTable;
	private Listener     lsbTable;
    
	private Label        wlShadowTableSchemaName;
	private Text         wShadowTableSchemaName;
	private FormData     fdlShadowTableSchemaName, fdShadowTableSchemaName;
	
	private Label        wlShadowTableName;
	private Text         wShadowTableName;
	private FormData     fdlShadowTableName, fdShadowTableName;
	
	private Button       wbCreateShadowTable;
	private FormData     fdbCreateShadowTable;
	private Listener     lsbCreateShadowTable;
	
	private Label        wlCreateShadowTableAtRuntime;
	private Button       wCreateShadowTableAtRuntime;
	private FormData     fdlCreateShadowTableAtRuntime, fdCreateShadowTableAtRuntime;
	
	private Label        wlCreateTriggerAtRuntime;
	private Button       wCreateTriggerAtRuntime;
	private FormData     fdlCreateTriggerAtRuntime, fdCreateTriggerAtRuntime;
	
	private Label        wlGrantAtRuntime;
	private Button       wGrantAtRuntime;
	private FormData     fdlGrantAtRuntime, fdGrantAtRuntime;
	
	private Button       wbCreateTrigger;
	private FormData     fdbCreateTrigger;
	private Listener     lsbCreateTrigger;
	
	/**
	 * The meta being edited. ok writes the widget values into it, while cancel only resets its
	 * changed flag.
	 */
	private TableIncrementalInputMeta input;
	
	private Label        wlFields;
	private TableView    wFields;
	private FormData     fdlFields, fdFields;
    
    private Label        wlReferenceFields;
	private TableView    wReferenceFields;
	private FormData     fdlReferenceFields, fdReferenceFields;

	private Label        wlSQL;
	private StyledTextComp wSQL;
	private Label        wlPosition;
	private FormData     fdlSQL, fdSQL;
	private FormData     fdlPosition;
    
    private CTabFolder   wTabFolder;
	private Composite    wTableComp,wReferenceTableComp,wSQLComp;
	private CTabItem     wTableTab,wReferenceTableTab,wSQLTab;
	private FormData     fdTableComp,fdReferenceTableComp,fdSQLComp;
	private FormData     fdTabFolder;
   
    /**
     * Replaced by a new instance in open before it is attached to wSQL, so the instance created
     * here is never used for highlighting.
     */
    private SQLValuesHighlight lineStyler = new SQLValuesHighlight();
    
    /**
     * Built once near the end of open. Both script buttons share it: each one sets its text, opens
     * it and reads the text back.
     */
    private SQLEditor sqleditor = null;
    
    /**
     * Cached editor text for the shadow-table and trigger scripts. Null means the script has not
     * been built yet or was cleared by resetSqls, and getInfo copies these values into the meta as
     * they are.
     */
    private String createShadowTableSql = null;
    private String createTriggerSql = null;
    
	/**
	 * Both casts need in to be a TableIncrementalInputMeta; any other object throws
	 * ClassCastException here.
	 */
	public TableIncrementalInputDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		super(parent, (BaseStepMeta)in, transMeta, sname);
		input=(TableIncrementalInputMeta)in;
	}
	// public interface method implementation
    public String open()
	{
		// Builds every widget, loads the meta, sets the shell size and then blocks in the event
		// loop. It returns the edited step name, or null when cancel ran.
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);

		// Every text, combo and table edit goes through this listener to mark the meta changed.
		ModifyListener lsMod = 
			new ModifyListener() 
				{ 
					public void modifyText(ModifyEvent e) 
						{ 
							input.setChanged(); 
						} 
				};
    // Attached only to the identity, schema, table, shadow schema and shadow table texts and to
    // the key-fields table. Edits to reference fields or the SQL text leave the cached scripts in
    // place.
    ModifyListener lsResetSqls = 
          new ModifyListener() 
            { 
              public void modifyText(ModifyEvent e) 
                { 
                  resetSqls();
                } 
            };
      // The flag is taken before getData, because getData's setText calls fire lsMod and would
      // otherwise make every freshly opened dialog look changed.
      changed = input.hasChanged();

		FormLayout formLayout = new FormLayout ();
		formLayout.marginWidth  = Const.FORM_MARGIN;
		formLayout.marginHeight = Const.FORM_MARGIN;

		shell.setLayout(formLayout);
		shell.setText(Messages.getString("TableIncrementalInputDialog.TableIncrementalInput")+input.getVersionName());

		int middle = props.getMiddlePct();
		int margin = Const.MARGIN;

    // Stepname line
		wlStepname=new Label(shell, SWT.RIGHT);
		wlStepname.setText(Messages.getString("TableIncrementalInputDialog.StepName"));
		props.setLook(wlStepname);
		fdlStepname=new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right= new FormAttachment(middle, -margin);
		fdlStepname.top  = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		
    wStepname=new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname=new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top  = new FormAttachment(0, margin);
		fdStepname.right= new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		// Connection line
		wConnection = addConnectionLine(shell, wStepname, middle, margin);
		// When the meta has no connection and the transformation defines exactly one, that
		// connection is chosen so the user does not have to pick it.
		if (input.getDatabaseMeta()==null && transMeta.nrDatabases()==1) wConnection.select(0);
		wConnection.addModifyListener(lsMod);

    // TabFolder for all parameters
    wTabFolder = new CTabFolder(shell, SWT.BORDER);
    props.setLook(wTabFolder, Props.WIDGET_STYLE_TAB);
    
    //////////////////
    // TABLE TAB
		wTableTab=new CTabItem(wTabFolder, SWT.NONE);
		wTableTab.setText("Table");

		wTableComp = new Composite(wTabFolder, SWT.NONE);
		props.setLook(wTableComp);

		FormLayout generalLayout = new FormLayout();
		generalLayout.marginWidth  = 3;
		generalLayout.marginHeight = 3;
		wTableComp.setLayout(generalLayout);

		// Order line...
    wlIdentity = new Label(wTableComp, SWT.RIGHT);
    // The label uses the Order message key, but the text is stored through setIdentity. getInfo
    // saves a blank value as "0".
    wlIdentity.setText(Messages.getString("TableIncrementalInputDialog.Order"));
    props.setLook(wlIdentity);
    fdlIdentity = new FormData();
    fdlIdentity.left = new FormAttachment(0, 0);
    fdlIdentity.right= new FormAttachment(middle, -margin);
    fdlIdentity.top  = new FormAttachment(0, margin);
    wlIdentity.setLayoutData(fdlIdentity);

    wIdentity = new Text(wTableComp, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    wIdentity.setText("");
    props.setLook(wIdentity);
    wIdentity.addModifyListener(lsMod);
    wIdentity.addModifyListener(lsResetSqls);
    fdIdentity = new FormData();
    fdIdentity.left = new FormAttachment(middle, 0);
    // The text ends at 60% of the width, which leaves the first row's right edge free for the
    // table-browse button placed at 90–100%.
    fdIdentity.right = new FormAttachment(60, 0);
    fdIdentity.top  = new FormAttachment(0, margin);
    wIdentity.setLayoutData(fdIdentity);

    // SchemaName line
		wlSchemaName=new Label(wTableComp, SWT.RIGHT);
		wlSchemaName.setText(Messages.getString("TableIncrementalInputDialog.SchemaName"));
		props.setLook(wlSchemaName);
		fdlSchemaName=new FormData();
		fdlSchemaName.left = new FormAttachment(0, 0);
		fdlSchemaName.right= new FormAttachment(middle, -margin);
		// Each row's top is attached to the text above it, so the rows stack in the order they are
		// built here.
		fdlSchemaName.top  = new FormAttachment(wIdentity, margin);
		wlSchemaName.setLayoutData(fdlSchemaName);
        
    wSchemaName=new Text(wTableComp, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wSchemaName.setText("");
		props.setLook(wSchemaName);
		wSchemaName.addModifyListener(lsMod);
		wSchemaName.addModifyListener(lsResetSqls);
		fdSchemaName=new FormData();
		fdSchemaName.left = new FormAttachment(middle, 0);
		fdSchemaName.right = new FormAttachment(60, 0);
		fdSchemaName.top  = new FormAttachment(wIdentity, margin);
		wSchemaName.setLayoutData(fdSchemaName);
		
    // TableName line
		wlTableName=new Label(wTableComp, SWT.RIGHT);
		wlTableName.setText(Messages.getString("TableIncrementalInputDialog.TableName"));
		props.setLook(wlTableName);
		fdlTableName=new FormData();
		fdlTableName.left = new FormAttachment(0, 0);
		fdlTableName.right= new FormAttachment(middle, -margin);
		fdlTableName.top  = new FormAttachment(wSchemaName, margin);
		wlTableName.setLayoutData(fdlTableName);
        
    wTableName=new Text(wTableComp, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wTableName.setText("");
		props.setLook(wTableName);
		wTableName.addModifyListener(lsMod);
		wTableName.addModifyListener(lsResetSqls);
		fdTableName=new FormData();
		fdTableName.left = new FormAttachment(middle, 0);
		fdTableName.right = new FormAttachment(60, 0);
		fdTableName.top  = new FormAttachment(wSchemaName, margin);
		wTableName.setLayoutData(fdTableName);
		
		// Table button
		wbTable=new Button(wTableComp, SWT.PUSH| SWT.CENTER);
 		// Runs getTableName, which opens the database explorer on the selected connection and
 		// writes the chosen schema and table back into the two texts.
 		props.setLook(wbTable);
		wbTable.setText(Messages.getString("TableIncrementalInputDialog.GetTable"));
 		fdbTable=new FormData();
 		fdbTable.left = new FormAttachment(90, 0);
		fdbTable.right= new FormAttachment(100, 0);
		fdbTable.top  = new FormAttachment(0, margin);
 		wbTable.setLayoutData(fdbTable);
    
    // ShadowTableSchemaName line
		wlShadowTableSchemaName=new Label(wTableComp, SWT.RIGHT);
		wlShadowTableSchemaName.setText(Messages.getString("TableIncrementalInputDialog.ShadowTableSchemaName"));
		props.setLook(wlShadowTableSchemaName);
		fdlShadowTableSchemaName=new FormData();
		fdlShadowTableSchemaName.left = new FormAttachment(0, 0);
		fdlShadowTableSchemaName.right= new FormAttachment(middle, -margin);
		fdlShadowTableSchemaName.top  = new FormAttachment(wTableName, margin);
		wlShadowTableSchemaName.setLayoutData(fdlShadowTableSchemaName);
        
    wShadowTableSchemaName=new Text(wTableComp, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wShadowTableSchemaName.setText("");
		props.setLook(wShadowTableSchemaName);
		wShadowTableSchemaName.addModifyListener(lsMod);
		wShadowTableSchemaName.addModifyListener(lsResetSqls);
		fdShadowTableSchemaName=new FormData();
		fdShadowTableSchemaName.left = new FormAttachment(middle, 0);
		fdShadowTableSchemaName.right = new FormAttachment(60, 0);
		fdShadowTableSchemaName.top  = new FormAttachment(wTableName, margin);
		wShadowTableSchemaName.setLayoutData(fdShadowTableSchemaName);
		
    // ShadowTableName line
		wlShadowTableName=new Label(wTableComp, SWT.RIGHT);
		wlShadowTableName.setText(Messages.getString("TableIncrementalInputDialog.ShadowTableName"));
		props.setLook(wlShadowTableName);
		fdlShadowTableName=new FormData();
		fdlShadowTableName.left = new FormAttachment(0, 0);
		fdlShadowTableName.right= new FormAttachment(middle, -margin);
		fdlShadowTableName.top  = new FormAttachment(wShadowTableSchemaName, margin);
		wlShadowTableName.setLayoutData(fdlShadowTableName);
        
    wShadowTableName=new Text(wTableComp, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wShadowTableName.setText("");
		props.setLook(wShadowTableName);
		wShadowTableName.addModifyListener(lsMod);
		wShadowTableName.addModifyListener(lsResetSqls);
		fdShadowTableName=new FormData();
		fdShadowTableName.left = new FormAttachment(middle, 0);
		fdShadowTableName.right = new FormAttachment(60, 0);
		fdShadowTableName.top  = new FormAttachment(wShadowTableSchemaName, margin);
		wShadowTableName.setLayoutData(fdShadowTableName);
		
    // CreateShadowTableAtRuntime line
    wlCreateShadowTableAtRuntime=new Label(wTableComp, SWT.RIGHT);
    wlCreateShadowTableAtRuntime.setText(Messages.getString("TableIncrementalInputDialog.CreateShadowTableAtRuntime.Label"));
    props.setLook(wlCreateShadowTableAtRuntime);
    fdlCreateShadowTableAtRuntime=new FormData();
    fdlCreateShadowTableAtRuntime.left = new FormAttachment(0, 0);
    fdlCreateShadowTableAtRuntime.top  = new FormAttachment(wShadowTableName, margin);
    fdlCreateShadowTableAtRuntime.right= new FormAttachment(middle, -margin);
    wlCreateShadowTableAtRuntime.setLayoutData(fdlCreateShadowTableAtRuntime);
    // Check buttons send selection events, not modify events, so each checkbox marks the meta
    // changed through its own selection listener.
    wCreateShadowTableAtRuntime=new Button(wTableComp, SWT.CHECK );
    props.setLook(wCreateShadowTableAtRuntime);
    fdCreateShadowTableAtRuntime=new FormData();
    fdCreateShadowTableAtRuntime.left = new FormAttachment(middle, 0);
    fdCreateShadowTableAtRuntime.top  = new FormAttachment(wShadowTableName, margin);
    fdCreateShadowTableAtRuntime.right= new FormAttachment(100, 0);
    wCreateShadowTableAtRuntime.setLayoutData(fdCreateShadowTableAtRuntime);
    wCreateShadowTableAtRuntime.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
          {
            input.setChanged();
          }
      }
    );
    
    // CreateTriggerAtRuntime line
    wlCreateTriggerAtRuntime=new Label(wTableComp, SWT.RIGHT);
    wlCreateTriggerAtRuntime.setText(Messages.getString("TableIncrementalInputDialog.CreateTriggerAtRuntime.Label"));
    props.setLook(wlCreateTriggerAtRuntime);
    fdlCreateTriggerAtRuntime=new FormData();
    fdlCreateTriggerAtRuntime.left = new FormAttachment(0, 0);
    fdlCreateTriggerAtRuntime.top  = new FormAttachment(wCreateShadowTableAtRuntime, margin);
    fdlCreateTriggerAtRuntime.right= new FormAttachment(middle, -margin);
    wlCreateTriggerAtRuntime.setLayoutData(fdlCreateTriggerAtRuntime);
    wCreateTriggerAtRuntime=new Button(wTableComp, SWT.CHECK );
    props.setLook(wCreateTriggerAtRuntime);
    fdCreateTriggerAtRuntime=new FormData();
    fdCreateTriggerAtRuntime.left = new FormAttachment(middle, 0);
    fdCreateTriggerAtRuntime.top  = new FormAttachment(wCreateShadowTableAtRuntime, margin);
    fdCreateTriggerAtRuntime.right= new FormAttachment(100, 0);
    wCreateTriggerAtRuntime.setLayoutData(fdCreateTriggerAtRuntime);
    wCreateTriggerAtRuntime.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
          {
            input.setChanged();
          }
      }
    );
    
    // GrantAtRuntime line
    wlGrantAtRuntime=new Label(wTableComp, SWT.RIGHT);
    wlGrantAtRuntime.setText(Messages.getString("TableIncrementalInputDialog.GrantAtRuntime.Label"));
    props.setLook(wlGrantAtRuntime);
    fdlGrantAtRuntime=new FormData();
    fdlGrantAtRuntime.left = new FormAttachment(0, 0);
    fdlGrantAtRuntime.top  = new FormAttachment(wCreateTriggerAtRuntime, margin);
    fdlGrantAtRuntime.right= new FormAttachment(middle, -margin);
    wlGrantAtRuntime.setLayoutData(fdlGrantAtRuntime);
    wGrantAtRuntime=new Button(wTableComp, SWT.CHECK );
    props.setLook(wGrantAtRuntime);
    fdGrantAtRuntime=new FormData();
    fdGrantAtRuntime.left = new FormAttachment(middle, 0);
    fdGrantAtRuntime.top  = new FormAttachment(wCreateTriggerAtRuntime, margin);
    fdGrantAtRuntime.right= new FormAttachment(100, 0);
    wGrantAtRuntime.setLayoutData(fdGrantAtRuntime);
    wGrantAtRuntime.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
          {
            input.setChanged();
            // Turning the grant option on or off also enables or disables the whole grant
            // connection line, combo and buttons together.
            setGrantConnectionEnable(wGrantAtRuntime.getSelection());
          }
      }
    );
    
    // Grant connection line; preselected when only one connection exists
    wGrantConnection = addConnectionLine(wTableComp, wGrantAtRuntime, middle, margin);
    // addConnectionLine puts this line inside wTableComp, while the main connection line sits on
    // the shell. setGrantConnectionEnable depends on that split so it only toggles the grant
    // line's widgets.
    if (input.getGrantDatabaseMeta()==null && transMeta.nrDatabases()==1) wGrantConnection.select(0);
    wGrantConnection.addModifyListener(lsMod);
    
    // Key fields table...
    wlFields=new Label(wTableComp, SWT.LEFT);
		wlFields.setText(Messages.getString("TableIncrementalInputDialog.Fields.Label"));
 		props.setLook(wlFields);
		fdlFields=new FormData();
		fdlFields.left = new FormAttachment(0, 0);
		fdlFields.right= new FormAttachment(middle, 0);
		fdlFields.top  = new FormAttachment(wGrantConnection, margin);
		wlFields.setLayoutData(fdlFields);
		
    final int FieldsCols=1;
		// The table starts with one row per stored key field, so getData can fill row i straight
		// from field i.
		final int FieldsRows=input.getFieldName().length;

		ColumnInfo[] colinf=new ColumnInfo[FieldsCols];
		colinf[0]=new ColumnInfo(Messages.getString("TableIncrementalInputDialog.Fieldname.Column"),      ColumnInfo.COLUMN_TYPE_TEXT,    false      );

		// The table gets lsMod through its constructor; the listener that clears the cached
		// scripts is added on the next line.
		wFields=new TableView(transMeta, wTableComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, colinf, FieldsRows, lsMod, props);
    wFields.addModifyListener(lsResetSqls);
 		
		fdFields=new FormData();
		fdFields.left = new FormAttachment(0, 0);
		fdFields.right= new FormAttachment(100, 0);
		fdFields.top  = new FormAttachment(wlFields, margin);
		fdFields.bottom= new FormAttachment(90, margin);
		wFields.setLayoutData(fdFields);

		// Runs get(), which adds the source table's column names as key-field rows.
		wGet=new Button(wTableComp, SWT.PUSH);
		wGet.setText(Messages.getString("System.Button.GetFields"));
		FormData fdGetButton = new FormData();
		fdGetButton.left = new FormAttachment(30, 0);
		fdGetButton.top = new FormAttachment(wFields, margin);
		fdGetButton.right= new FormAttachment(40, 0);
		wGet.setLayoutData(fdGetButton);

    // Create shadowtable button
    wbCreateShadowTable=new Button(wTableComp, SWT.PUSH| SWT.CENTER);
    props.setLook(wbCreateShadowTable);
    wbCreateShadowTable.setText(Messages.getString("TableIncrementalInputDialog.createShadowTable"));
    fdbCreateShadowTable=new FormData();
    fdbCreateShadowTable.left = new FormAttachment(40, 0);
    fdbCreateShadowTable.right= new FormAttachment(50, 0);
    fdbCreateShadowTable.top  = new FormAttachment(wFields, margin);
    wbCreateShadowTable.setLayoutData(fdbCreateShadowTable);

    // Create trigger button
    wbCreateTrigger=new Button(wTableComp, SWT.PUSH| SWT.CENTER);
    props.setLook(wbCreateTrigger);
    wbCreateTrigger.setText(Messages.getString("TableIncrementalInputDialog.createTrigger"));
    fdbCreateTrigger=new FormData();
    fdbCreateTrigger.left = new FormAttachment(50, 0);
    fdbCreateTrigger.right= new FormAttachment(60, 0);
    fdbCreateTrigger.top  = new FormAttachment(wFields, margin);
    wbCreateTrigger.setLayoutData(fdbCreateTrigger);
        
    fdTableComp = new FormData();
    fdTableComp.left  = new FormAttachment(0, 0);
    fdTableComp.top   = new FormAttachment(0, 0);
    fdTableComp.right = new FormAttachment(100, -margin);
    fdTableComp.bottom   = new FormAttachment(300, margin);
    wTableComp.setLayoutData(fdTableComp);

    wTableComp.layout();
    wTableTab.setControl(wTableComp);
    
    /////////////////////////////////////////////////////////////
    /// END OF TABLE TAB
    /////////////////////////////////////////////////////////////
    
    /////////////////////////////////////////////////////////////
    /// START OF REFERENCETABLE TAB
    /////////////////////////////////////////////////////////////
    wReferenceTableTab=new CTabItem(wTabFolder, SWT.NONE);
    wReferenceTableTab.setText(Messages.getString("TableIncrementalInputDialog.ReferenceTableTab.Title"));

    wReferenceTableComp = new Composite(wTabFolder, SWT.NONE);
    props.setLook(wReferenceTableComp);

    FormLayout referenceTableLayout = new FormLayout();
    referenceTableLayout.marginWidth  = 3;
    referenceTableLayout.marginHeight = 3;
    wReferenceTableComp.setLayout(referenceTableLayout);

    // ReferenceFields table ...
    wlReferenceFields=new Label(wReferenceTableComp, SWT.NONE);
    wlReferenceFields.setText("Reference Fields");
    props.setLook(wlReferenceFields);
    fdlReferenceFields=new FormData();
    fdlReferenceFields.left = new FormAttachment(0, 0);
    fdlReferenceFields.top  = new FormAttachment(0, margin);
    wlReferenceFields.setLayoutData(fdlReferenceFields);
    
    final int referenceFieldsCols=4;
    // The four columns map to four parallel meta arrays (reference field, schema, table and table
    // field). The row count comes from the reference-field-name array alone.
    final int referenceFieldsRows=input.getReferenceFieldName().length;

    ColumnInfo[] referenceColumninf=new ColumnInfo[referenceFieldsCols];
    referenceColumninf[0]=new ColumnInfo(Messages.getString("TableIncrementalInputDialog.ReferenceTableTab.Column1"),      ColumnInfo.COLUMN_TYPE_TEXT,    false      );
    referenceColumninf[1]=new ColumnInfo(Messages.getString("TableIncrementalInputDialog.ReferenceTableTab.Column2"),      ColumnInfo.COLUMN_TYPE_TEXT,    false      );
    referenceColumninf[2]=new ColumnInfo(Messages.getString("TableIncrementalInputDialog.ReferenceTableTab.Column3"),      ColumnInfo.COLUMN_TYPE_TEXT,    false      );
    referenceColumninf[3]=new ColumnInfo(Messages.getString("TableIncrementalInputDialog.ReferenceTableTab.Column4"),      ColumnInfo.COLUMN_TYPE_TEXT,    false      );

    // This table has no lsResetSqls listener, so editing reference fields keeps any cached
    // shadow-table or trigger script.
    wReferenceFields=new TableView(transMeta, wReferenceTableComp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI, referenceColumninf, referenceFieldsRows, lsMod, props);

    fdReferenceFields=new FormData();
    fdReferenceFields.left = new FormAttachment(0, 0);
    fdReferenceFields.top  = new FormAttachment(wlReferenceFields, margin);
    fdReferenceFields.bottom= new FormAttachment(90, margin);
    fdReferenceFields.right= new FormAttachment(100, 0);
    wReferenceFields.setLayoutData(fdReferenceFields);
    
    fdReferenceTableComp = new FormData();
    fdReferenceTableComp.left  = new FormAttachment(0, 0);
    fdReferenceTableComp.top   = new FormAttachment(0, 0);
    fdReferenceTableComp.right = new FormAttachment(100, -margin);
    fdReferenceTableComp.bottom   = new FormAttachment(500, margin);
    wReferenceTableComp.setLayoutData(fdReferenceTableComp);

    wReferenceTableComp.layout();
    wReferenceTableTab.setControl(wReferenceTableComp);
    
    /////////////////////////////////////////////////////////////
    /// END OF REFERENCETABLE TAB
    /////////////////////////////////////////////////////////////
    
    /////////////////////////////////////////////////////////////
    /// START OF SQL TAB
    /////////////////////////////////////////////////////////////
    wSQLTab=new CTabItem(wTabFolder, SWT.NONE);
    wSQLTab.setText("SQL");

    wSQLComp = new Composite(wTabFolder, SWT.NONE);
    props.setLook(wSQLComp);

    FormLayout SQLLayout = new FormLayout();
    SQLLayout.marginWidth  = 3;
    SQLLayout.marginHeight = 3;
    wSQLComp.setLayout(SQLLayout);

    // SQL line
    wlSQL=new Label(wSQLComp, SWT.NONE);
    wlSQL.setText("SQL");
    props.setLook(wlSQL);
    fdlSQL=new FormData();
    fdlSQL.left = new FormAttachment(0, 0);
    fdlSQL.top  = new FormAttachment(wConnection, margin*2);
    wlSQL.setLayoutData(fdlSQL);
    
    wSQL = new StyledTextComp(null, wSQLComp, SWT.MULTI | SWT.LEFT | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, "");
    props.setLook(wSQL, Props.WIDGET_STYLE_FIXED);
    wSQL.addModifyListener(lsMod);
    fdSQL = new FormData();
    fdSQL.left = new FormAttachment(0, 0);
    fdSQL.top  = new FormAttachment(wlSQL, margin);
    fdSQL.bottom= new FormAttachment(90, margin);
    fdSQL.right= new FormAttachment(100, 0);
    wSQL.setLayoutData(fdSQL);
    
    // On every text edit this refreshes the tooltip (setSQLToolTip has an empty body) and the
    // caret position label.
    wSQL.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				setSQLToolTip();
				setPosition();
			}
			
		});
		
		// Moving the caret with keys, focus or the mouse fires no modify event, so these listeners
		// keep the line/column label current.
		wSQL.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) { setPosition();	}
			public void keyReleased(KeyEvent e) { setPosition(); }
		});
		
		wSQL.addFocusListener(new FocusAdapter() {          

			public void focusGained(FocusEvent e) { setPosition(); }
			public void focusLost(FocusEvent e) { setPosition(); }
		});
    
		wSQL.addMouseListener(new MouseAdapter() {     
			public void mouseDoubleClick(MouseEvent e) { setPosition(); }
			public void mouseDown(MouseEvent e) { setPosition(); }
			public void mouseUp(MouseEvent e) { setPosition(); }
		});
    
    lineStyler=new SQLValuesHighlight();
    // Adds SQL syntax colouring to each line of the editor.
    wSQL.addLineStyleListener(lineStyler);
    
    // Shows the caret's line and column as computed by setPosition.
    wlPosition=new Label(wSQLComp, SWT.NONE);
    props.setLook(wlPosition);
    fdlPosition=new FormData();
    fdlPosition.left = new FormAttachment(0, 0);
    fdlPosition.right= new FormAttachment(100, 0);
    fdlPosition.top  = new FormAttachment(wSQL, margin);
    wlPosition.setLayoutData(fdlPosition);
    
    fdSQLComp = new FormData();
    fdSQLComp.left  = new FormAttachment(0, 0);
    fdSQLComp.top   = new FormAttachment(0, 0);
    fdSQLComp.right = new FormAttachment(100, 0);
    fdSQLComp.bottom   = new FormAttachment(500, -margin);
    wSQLComp.setLayoutData(fdSQLComp);

    wSQLComp.layout();
    wSQLTab.setControl(wSQLComp);

    /////////////////////////////////////////////////////////////
    /// END OF SQL TAB
    /////////////////////////////////////////////////////////////

    fdTabFolder = new FormData();
    fdTabFolder.left  = new FormAttachment(0, 0);
    fdTabFolder.top   = new FormAttachment(wConnection, margin);
    fdTabFolder.right = new FormAttachment(100, 0);
    // The tab folder runs from just below the connection line to 50 pixels above the shell's
    // bottom, which leaves room for OK and Cancel.
    fdTabFolder.bottom= new FormAttachment(100, -50);
    wTabFolder.setLayoutData(fdTabFolder);
    
		// THE BUTTONS
		wOK=new Button(shell, SWT.PUSH);
		wOK.setText(Messages.getString("System.Button.OK"));
		wCancel=new Button(shell, SWT.PUSH);
		wCancel.setText(Messages.getString("System.Button.Cancel"));

		// Lays out OK and Cancel along the bottom edge of the shell.
		BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel }, margin, null);
		
		// Add listeners
		lsCancel   = new Listener() { public void handleEvent(Event e) { cancel(); } };
		lsOK       = new Listener() { public void handleEvent(Event e) { ok(); } };
		lsGet      = new Listener() { public void handleEvent(Event e) { get(); } };
		// Runs the database explorer so the user can pick the schema and table.
		lsbTable   = new Listener() { public void handleEvent(Event e) { getTableName(); } };
		
		// Listener to edit the create shadow table script
		lsbCreateShadowTable      = new Listener() 
												{ 
													public void handleEvent(Event e) 
													{
														// getShadowTableSQL throws its two checked database
														// and step exceptions; both are shown in an error
														// box and the dialog stays open.
														try {
                                getShadowTableSQL();
                            } catch (KettleDatabaseException ex) {
                              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                              mb.setMessage(ex.getMessage());
                              mb.setText("DialogTitle");
                              mb.open();
                            } catch (KettleStepException ex) {
                              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                              mb.setMessage(ex.getMessage());
                              mb.setText("DialogTitle");
                              mb.open();
                            }
													} 
												};
												
		// Listener to edit the create trigger script
		lsbCreateTrigger      = new Listener() 
												{ 
													public void handleEvent(Event e) 
													{
														// No try block is needed here because getTriggerSQL
														// catches its own exceptions and reports them in a
														// message box.
														getTriggerSQL();
													} 
												};

		wCancel.addListener    (SWT.Selection, lsCancel);
		wOK.addListener        (SWT.Selection, lsOK);
		wGet.addListener       (SWT.Selection, lsGet);
		wbTable.addListener    (SWT.Selection, lsbTable);
		wbCreateShadowTable.addListener    (SWT.Selection, lsbCreateShadowTable);
		wbCreateTrigger.addListener    (SWT.Selection, lsbCreateTrigger);

		// Pressing Enter in the step-name field, which fires a default selection, works the same
		// as clicking OK.
		lsDef=new SelectionAdapter() { public void widgetDefaultSelected(SelectionEvent e) { ok(); } };
		
		wStepname.addSelectionListener( lsDef );
		
		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(	new ShellAdapter() { public void shellClosed(ShellEvent e) { cancel(); } } );
		
		// Loading the widgets fires lsMod and lsResetSqls; getData loads the cached scripts last
		// so those resets do not clear them.
		getData();
    
		// Puts back the changed flag captured before getData, undoing the marks set by loading the
		// widgets.
		input.setChanged(changed);
    
    // Has to run after getData, so the grant connection line's enabled state matches the stored
    // checkbox value.
    setGrantConnectionEnable(wGrantAtRuntime.getSelection());
    
    // Set the shell size, based upon previous time...
    setSize();
    
    // The editor gets the connection the meta held when the dialog opened; choosing another
    // connection later does not change this editor.
    sqleditor = new SQLEditor(shell, SWT.NONE, input.getDatabaseMeta(), transMeta.getDbCache(), "");
    
    // Opens on the Table tab no matter which tab the layout code built last.
    wTabFolder.setSelection(0);
    
		shell.open();
		
		// Standard SWT loop: handle pending events and sleep when the queue is empty, until ok or
		// cancel disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		
    return stepname;
	}

  /**
   * Clears both cached scripts so that the next shadow-table or trigger button press builds its
   * script again from the current widget values.
   */
  protected void resetSqls() {
      createShadowTableSql = null;
      createTriggerSql = null;
  }

  /**
   * Turns the grant connection line on or off. SWT's Widget.toString puts the class name before
   * the widget's text, so a matching label appears past index 0. Each child of wTableComp whose
   * text contains the connection label or the new or edit button label gets the same enabled state
   * as the combo.
   */
  private void setGrantConnectionEnable(boolean selection)
	{
      wGrantConnection.setEnabled(selection);
      for (int i=0; i<wGrantConnection.getParent().getChildren().length; i++)
        {
          String text = wGrantConnection.getParent().getChildren()[i].toString();
          if (text.indexOf(BaseMessages.getString(PKG, "BaseStepDialog.Connection.Label"))>0 || 
              text.indexOf(BaseMessages.getString(PKG, "BaseStepDialog.NewConnectionButton.Label"))>0 ||
              text.indexOf(BaseMessages.getString(PKG, "BaseStepDialog.EditConnectionButton.Label"))>0) {
              wGrantConnection.getParent().getChildren()[i].setEnabled(selection);
          }
        }
	}

	
	/**
	 * Copies the meta into the widgets. A null value leaves its widget at the default set in open,
	 * such as an empty text.
	 */
	public void getData()
	{
		if (input.getDatabaseMeta()!=null)     wConnection.setText(input.getDatabaseMeta().getName());
    if (input.getGrantDatabaseMeta()!=null)     wGrantConnection.setText(input.getGrantDatabaseMeta().getName());
    if (input.getIdentity() !=null)     wIdentity.setText(input.getIdentity());
		if (input.getSchemaName()!=null)    wSchemaName.setText(input.getSchemaName());
		if (input.getTableName()!=null)     wTableName.setText(input.getTableName());
    if (input.getSql()!=null) wSQL.setText(input.getSql());
    
    if (input.getShadowTableSchemaName()!=null)     wShadowTableSchemaName.setText(input.getShadowTableSchemaName());
    if (input.getShadowTableName()!=null)     wShadowTableName.setText(input.getShadowTableName());

		if (input.getSchemaName()!=null)    wSchemaName.setText(input.getSchemaName());
	
    if (input.getFieldName()!=null)
		{
			for (int i=0;i<input.getFieldName().length;i++)
			{
				// Row i exists because open built the table with exactly getFieldName().length
				// rows.
				TableItem item = wFields.table.getItem(i);
				if (input.getFieldName()[i]!=null)
				{
					item.setText(1, input.getFieldName()[i]);
				}
			}
		}
    
    if (input.getReferenceFieldName()!=null)
    {
      for (int i=0;i<input.getReferenceFieldName().length;i++)
      {
        // The loop length comes from the reference-field-name array; the schema, table and
        // table-field arrays are read at the same index.
        TableItem item = wReferenceFields.table.getItem(i);
        if (input.getReferenceFieldName()[i]!=null)
        {
          // Column 0 holds the row number, so the meta values fill columns 1 to 4.
          item.setText(1, input.getReferenceFieldName()[i]);
        }
        if (input.getReferenceTableSchemaName()[i]!=null)
        {
          item.setText(2, input.getReferenceTableSchemaName()[i]);
        }
        if (input.getReferenceTableName()[i]!=null)
        {
          item.setText(3, input.getReferenceTableName()[i]);
        }
        if (input.getReferenceTableFieldName()[i]!=null)
        {
          item.setText(4, input.getReferenceTableFieldName()[i]);
        }
      }
    }
    
    // This runs after every setText above, because those calls fire lsResetSqls and would clear
    // caches loaded any earlier.
    try {
        if (input.getCreateShadowTableSQL()!=null) {
            createShadowTableSql = input.getCreateShadowTableSQL();
        }
        if (input.getCreateTriggerSQL()!=null) {
            createTriggerSql = input.getCreateTriggerSQL();
        }
    } catch (Exception ex) {
        // Any exception from reading the stored scripts is shown as a message and the rest of
        // getData still runs.
        MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        mb.setMessage(ex.getMessage());
        mb.setText("DialogTitle");
        mb.open();
    }
    // SWT's setSelection sends no selection event, so loading the checkboxes neither marks the
    // meta changed nor toggles the grant line; open does that afterwards.
    wCreateShadowTableAtRuntime.setSelection(input.isCreateShadowTableAtRuntime());
    wCreateTriggerAtRuntime.setSelection(input.isCreateTriggerAtRuntime());
    wGrantAtRuntime.setSelection(input.isGrantAtRuntime());
    
		// Selects the step name so typing right away replaces it.
		wStepname.selectAll();		
	}
	
	private void cancel()
	{
		// A null stepname tells the caller of open that the dialog was cancelled.
		stepname=null;
		input.setChanged(changed);
		dispose();
	}
	
    /**
     * Copies every widget into the given meta. ok passes the real meta, while the script builders
     * pass a clone so nothing changes before OK.
     */
    private void getInfo(TableIncrementalInputMeta input)
	{
		// The connection is looked up by the combo's text; ok treats a null result as no valid
		// connection.
		input.setDatabaseMeta(transMeta.findDatabase(wConnection.getText()));
    // A blank identity is saved as "0", so a meta that goes through here never holds an empty
    // identity.
    input.setIdentity(wIdentity.getText()==null || wIdentity.getText().length()==0?"0":wIdentity.getText());
		input.setSchemaName(wSchemaName.getText());
		input.setTableName(wTableName.getText());
    input.setShadowTableName(wShadowTableName.getText());
    input.setShadowTableSchemaName(wShadowTableSchemaName.getText());
    input.setSql(wSQL.getText());
    
		// Only non-empty rows count. For example, five key rows with two left blank give nrfields
		// 3, and getNonEmpty(0..2) returns the three filled rows in order.
		int nrfields=wFields.nrNonEmpty();
    int nrReferenceFields = wReferenceFields.nrNonEmpty();

		// The arrays must be sized before the loops below write to them by index.
		input.allocate(nrfields,nrReferenceFields);
		
		for (int i=0;i<nrfields;i++)
		{
			TableItem ti = wFields.getNonEmpty(i);
			input.getFieldName()[i] = ti.getText(1);
		}
    
    for (int i=0;i<nrReferenceFields;i++)
    {
      TableItem ti = wReferenceFields.getNonEmpty(i);
      input.getReferenceFieldName()[i] = ti.getText(1);
      input.getReferenceTableSchemaName()[i] = ti.getText(2);
      input.getReferenceTableName()[i] = ti.getText(3);
      input.getReferenceTableFieldName()[i] = ti.getText(4);
    }
    
    // The cached scripts are stored as they are, including null when a script was never built or
    // was cleared by resetSqls.
    input.setCreateShadowTableSQL(createShadowTableSql);
    input.setCreateTriggerSQL(createTriggerSql);
    
    input.setCreateShadowTableAtRuntime(wCreateShadowTableAtRuntime.getSelection());
    input.setCreateTriggerAtRuntime(wCreateTriggerAtRuntime.getSelection());
    input.setGrantAtRuntime(wGrantAtRuntime.getSelection());
    // The grant connection is only read while the grant option is checked; otherwise the meta
    // keeps whatever grant connection it had before.
    if (wGrantAtRuntime.getSelection()) {
        input.setGrantDatabaseMeta(transMeta.findDatabase(wGrantConnection.getText()));
    }
	}
	
	private void ok()
	{
		// Becomes the return value of open.
		stepname = wStepname.getText(); // return value
		
		getInfo(input);
		
		// The error box only informs the user: dispose still runs afterwards, so the meta is saved
		// with a null connection.
		if (input.getDatabaseMeta()==null)
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK );
			mb.setMessage(Messages.getString("TableIncrementalInputDialog.SelectValidConnection"));
			mb.setText(Messages.getString("TableIncrementalInputDialog.DialogCaptionError"));
			mb.open(); 
		}
		
		
			
		dispose();
	}
    
    /**
     * Shows the trigger script in the shared editor and caches what the user leaves in it. A
     * cached script is shown unchanged; otherwise the script is built from the current widget
     * values.
     */
    private void getTriggerSQL()
    {
      // Falls back to a fresh meta so the clone below has something to copy.
      if (input==null) input = new TableIncrementalInputMeta();
      
      if (createTriggerSql != null) {
          sqleditor.setSql(createTriggerSql);
      } else {
          // The clone keeps the real meta untouched until OK, while getInfo gives it the current
          // widget values to build the triggers from.
          TableIncrementalInputMeta info = (TableIncrementalInputMeta) input.clone();
          getInfo(info);
          
          // Building the triggers needs at least one non-empty key row and a shadow table name;
          // without either the method stops before opening the editor.
          if (info.getFieldName()==null || info.getFieldName().length==0) {
              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK );
              mb.setMessage("no key fields found");
              mb.setText("error");
              mb.open();
              return;
          }
          
          if (info.getShadowTableName()==null || info.getShadowTableName().length()==0) {
              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK );
              mb.setMessage("no shadow table name found");
              mb.setText("error");
              mb.open();
              return;
          }
          
          // Any exception from the three trigger builders stops the method, and nothing is cached.
          String createSQL=null, updateSQL=null, deleteSQL=null;
          try {
              createSQL = info.getInsertTriggerDef();
              updateSQL = info.getUpdateTriggerDef();
              deleteSQL = info.getDeleteTriggerDef();
          } catch (Exception ex) {
              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK );
              mb.setMessage(ex.getMessage());
              mb.setText("error");
              mb.open();
              return;
          }
          
          // The three statements go into one text, separated by lines that hold only "~". Insert,
          // update and delete definitions A, B and C become "A\n~\nB\n~\nC".
          sqleditor.setSql(createSQL+"\n~\n"+updateSQL+"\n~\n"+deleteSQL);
      }
      sqleditor.open();
      // The editor's text becomes the new cache on both paths, so whatever the user edits is what
      // the next press shows and what getInfo stores.
      createTriggerSql = sqleditor.getSql();
    }
    
    /**
     * Works like getTriggerSQL for the shadow-table script, but the editor only opens when a
     * script exists. A null script shows a warning and leaves the cache null.
     */
    private void getShadowTableSQL() throws KettleDatabaseException, KettleStepException
    {
      if (input==null) input = new TableIncrementalInputMeta();
      if (createShadowTableSql != null) {
          sqleditor.setSql(createShadowTableSql);
          sqleditor.open();
          createShadowTableSql = sqleditor.getSql();
      } else {
          // getInfo has just set the clone's stored script to this dialog's cache, which is null
          // on this branch, before the getter below is called.
          TableIncrementalInputMeta info = (TableIncrementalInputMeta) input.clone();
          getInfo(info);
          
          // The same checks as for the triggers: at least one key field and a shadow table name
          // are needed before a script is asked for.
          if (info.getFieldName()==null || info.getFieldName().length==0) {
              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK );
              mb.setMessage("no key fields found");
              mb.setText("error");
              mb.open();
              return;
          }
          
          if (info.getShadowTableName()==null || info.getShadowTableName().length()==0) {
              MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK );
              mb.setMessage("no shadow table name found");
              mb.setText("error");
              mb.open();
              return;
          }
          
        // A null result from the meta shows the no-SQL warning instead of an empty editor.
        String sql = info.getCreateShadowTableSQL();
      if (sql!=null)
      {
        sqleditor.setSql(sql);
        sqleditor.open();
        createShadowTableSql = sqleditor.getSql();
      }
      else
      {
        MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING|SWT.OK );
        mb.setMessage(Messages.getString("TableIncrementalInputDialog.NoSQL.DialogMessage"));
        mb.setText(Messages.getString("TableIncrementalInputDialog.NoSQL.DialogTitle")); 
        mb.open(); 
      }
      }
    }

    /**
     * Connects with the selected connection and adds every column name of the table typed in the
     * table field as a key-field row.
     */
    private void get()
	{
		DatabaseMeta ci = transMeta.findDatabase(wConnection.getText());
		if (ci!=null)
		{
			// disconnect sits in finally, so it runs whether connect, the column lookup or the
			// table update throws.
			Database db = new Database(loggingObject, ci);
			try
			{
				db.connect();
			
				String tablename = wTableName.getText();
				// Only the table text is passed to getTableFields; the schema field is not used
				// here, and an empty table name does nothing.
				if (tablename!=null && tablename.length()!=0)
				{
					RowMetaInterface r = db.getTableFields(tablename);
					if (r!=null)
					{
						log.logDebug(toString(), Messages.getString("TableIncrementalInputDialog.Log.FoundTableFields")+tablename+" --> "+r.toStringMeta()); //$NON-NLS-1$ //$NON-NLS-2$
						
						Table table = wFields.table;
						// New rows are numbered after the existing ones. With 1 blank row and 3
						// columns, the new rows get 2, 3 and 4 before the blank row is removed and
						// the rows are renumbered 1 to 3.
						int count=table.getItemCount();
						for (int i=0;i<r.size();i++)
						{
							ValueMetaInterface v = r.getValueMeta(i);
							TableItem ti = new TableItem(table, SWT.NONE);
							ti.setText(0, ""+(count+i+1));
							ti.setText(1, v.getName());
						}
						// Removes the blank rows, numbers the rows again from 1 and resizes the
						// columns to fit.
						wFields.removeEmptyRows();
						wFields.setRowNums();
						wFields.optWidth(true);
					}
					else
					{
						MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						mb.setMessage("Could Not Read Table Info");
						mb.setText("Could Not Read Table Info");
						mb.open();
					}
				}
			}
			catch(KettleException e)
			{
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(e.getMessage());
				mb.setText("DialogTitle");
				mb.open();
			}
			finally
			{
				db.disconnect();
			}
		}
		else
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Invalid Connection Name");
			mb.setText("Dialog Title");
			mb.open();
		}
	}
	
	private void getTableName()
	{
		// A negative index means no connection is selected in the combo, which leads to the error
		// box below.
		int connr = wConnection.getSelectionIndex();
		if (connr>=0)
		{
			// The combo index is used to look up the transformation's connection list, so this
			// relies on the combo listing connections in the same order as transMeta.
			DatabaseMeta inf = transMeta.getDatabase(connr);
			
			log.logDebug(toString(), Messages.getString("TableIncrementalInputDialog.Log.LookingAtConnection", inf.toString())); //$NON-NLS-1$
	
			DatabaseExplorerDialog std = new DatabaseExplorerDialog(shell, SWT.NONE, inf, transMeta.getDatabases() );
			// The explorer opens on the schema and table already typed in.
			std.setSelectedSchemaAndTable(wSchemaName.getText(), wTableName.getText());
			if (std.open())
			{
				// NVL turns a null from the explorer into an empty string before it reaches
				// setText.
				wSchemaName.setText(Const.NVL(std.getSchemaName(), ""));
				wTableName.setText(Const.NVL(std.getTableName(), ""));		
			}
		}
		else
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(Messages.getString("TableIncrementalInputDialog.ConnectionError2.DialogMessage"));
			mb.setText(Messages.getString("System.Dialog.Error.Title"));
			mb.open(); 
		}
	}
    public void setPosition()
    {    	
    	String scr = wSQL.getText();
      
      int linenr = wSQL.getLineAtOffset(wSQL.getCaretOffset())+1;
      int posnr  = wSQL.getCaretOffset();
      
      // Go back from position posnr
      while (posnr>0 && scr.charAt(posnr-1)!='\n' && scr.charAt(posnr-1)!='\r') posnr--;
      
      int colnr=wSQL.getCaretOffset()-posnr;
      
      wlPosition.setText(Messages.getString("TableIncrementalInputDialog.Position.Label",""+linenr,""+colnr));
    }
    
    /**
     * Has an empty body, so the call from the SQL modify listener has no effect.
     */
    protected void setSQLToolTip()
	{
		
	}
}
