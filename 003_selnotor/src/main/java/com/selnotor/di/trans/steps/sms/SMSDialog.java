/*
 * Builds and runs the modal SWT editor for the SMS step's settings, copying them between form
 * fields and the SMSMeta passed in. open lays out one labelled text box per setting in a single
 * column, fills them through getData, then runs the event loop until ok or cancel disposes the
 * shell. ok writes every field back into the meta and keeps the step name, while cancel clears the
 * step name and restores the meta's original changed flag. Every text edit marks the meta changed
 * through one shared modify listener, so the flag captured at the start is what cancel and open
 * fall back to.
 */
package com.selnotor.di.trans.steps.sms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class SMSDialog
  extends BaseStepDialog
  implements StepDialogInterface
{
  /**
   * The step settings being edited: getData reads them, only ok writes them, and open and cancel
   * reset its changed flag.
   */
  private SMSMeta input;
  /**
   * Each setting row below uses four fields: a right-aligned label, its text box, and one FormData
   * for each of the two.
   */
  private Label wlPort;
  private Text wPort;
  private FormData fdlPort;
  private FormData fdPort;
  private Label wlManufacturer;
  private Text wManufacturer;
  private FormData fdlManufacturer;
  private FormData fdManufacturer;
  private Label wlCellMode;
  private Text wCellMode;
  private FormData fdlCellMode;
  private FormData fdCellMode;
  private Label wlRate;
  private Text wRate;
  private FormData fdlRate;
  private FormData fdRate;
  private Label wlCellNoField;
  private Text wCellNoField;
  private FormData fdlCellNoField;
  private FormData fdCellNoField;
  private Label wlMessageField;
  private Text wMessageField;
  private FormData fdlMessageField;
  private FormData fdMessageField;
  private Label wlSendResultField;
  private Text wSendResultField;
  private FormData fdlSendResultField;
  private FormData fdSendResultField;
  /**
   * The hint row differs: wHint is a wrapping Label, not a Text, so it is shown but never read
   * back in ok.
   */
  private Label wlHint;
  private Label wHint;
  private FormData fdlHint;
  private FormData fdHint;
  
  public SMSDialog(Shell parent, Object in, TransMeta tr, String sname)
  {
    // BaseStepDialog takes the meta as a BaseStepMeta, and the same object is kept as SMSMeta for
    // its typed getters and setters. Passing anything but an SMSMeta fails with
    // ClassCastException.
    super(parent, (BaseStepMeta)in, tr, sname);
    this.input = (SMSMeta)in;
  }
  
  /**
   * Blocks until the shell is disposed, then returns the step name, or null when the user
   * cancelled or closed the window.
   */
  public String open()
  {
    Shell parent = getParent();
    Display display = parent.getDisplay();
    
    // Resizable dialog with maximize and minimize buttons, owned by the parent shell.
    this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
    this.props.setLook(this.shell);
    setShellImage(this.shell, this.input);
    

    // Shared by every text box. Any keystroke marks the meta changed, and so does any setText made
    // after the listener is attached.
    ModifyListener lsMod = new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        SMSDialog.this.input.setChanged();
      }
    };
    // Captured before getData fills the form. getData's setText calls fire lsMod, which would
    // otherwise leave the meta marked changed even if the user edits nothing.
    this.changed = this.input.hasChanged();
    
    FormLayout formLayout = new FormLayout();
    formLayout.marginWidth = 5;
    formLayout.marginHeight = 5;
    
    this.shell.setLayout(formLayout);
    this.shell.setText(Messages.getString("SMS.Shell.Title"));
    
    // middle is a percentage of the shell width: labels span 0% to 20% less margin pixels, and
    // text boxes span 20% to 100%. margin is also the 4-pixel vertical gap between rows.
    int middle = 20;
    int margin = 4;
    

    this.wlStepname = new Label(this.shell, SWT.RIGHT);
    this.wlStepname.setText(Messages.getString("SMS.Stepname.Label"));
    this.props.setLook(this.wlStepname);
    this.fdlStepname = new FormData();
    this.fdlStepname.left = new FormAttachment(0, 0);
    this.fdlStepname.right = new FormAttachment(middle, -margin);
    this.fdlStepname.top = new FormAttachment(0, margin);
    this.wlStepname.setLayoutData(this.fdlStepname);
    this.wStepname = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    this.wStepname.setText(this.stepname);
    this.props.setLook(this.wStepname);
    this.wStepname.addModifyListener(lsMod);
    this.fdStepname = new FormData();
    this.fdStepname.left = new FormAttachment(middle, 0);
    this.fdStepname.top = new FormAttachment(0, margin);
    this.fdStepname.right = new FormAttachment(100, 0);
    this.wStepname.setLayoutData(this.fdStepname);
    

    this.wlManufacturer = new Label(this.shell, SWT.RIGHT);
    this.wlManufacturer.setText(Messages.getString("SMS.Shell.Manufacturer"));
    this.props.setLook(this.wlManufacturer);
    this.fdlManufacturer = new FormData();
    this.fdlManufacturer.left = new FormAttachment(0, 0);
    this.fdlManufacturer.right = new FormAttachment(middle, -margin);
    // Each row's top is attached to the text box of the row above. This forms a chain: step name,
    // manufacturer, model, port, rate, cell number, message, result, hint, buttons. Inserting a
    // row means re-attaching the top of the row that follows it.
    this.fdlManufacturer.top = new FormAttachment(this.wStepname, margin);
    this.wlManufacturer.setLayoutData(this.fdlManufacturer);
    this.wManufacturer = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    // Built-in default, set before lsMod is attached so it does not mark the meta changed. It
    // stays only while getCellBand returns null.
    this.wManufacturer.setText("Nokia");
    this.props.setLook(this.wManufacturer);
    this.wManufacturer.addModifyListener(lsMod);
    this.fdManufacturer = new FormData();
    this.fdManufacturer.left = new FormAttachment(middle, 0);
    this.fdManufacturer.top = new FormAttachment(this.wStepname, margin);
    this.fdManufacturer.right = new FormAttachment(100, 0);
    this.wManufacturer.setLayoutData(this.fdManufacturer);
    

    this.wlCellMode = new Label(this.shell, SWT.RIGHT);
    this.wlCellMode.setText(Messages.getString("SMS.Shell.Model"));
    this.props.setLook(this.wlCellMode);
    this.fdlCellMode = new FormData();
    this.fdlCellMode.left = new FormAttachment(0, 0);
    this.fdlCellMode.right = new FormAttachment(middle, -margin);
    this.fdlCellMode.top = new FormAttachment(this.wManufacturer, margin);
    this.wlCellMode.setLayoutData(this.fdlCellMode);
    this.wCellMode = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    // Built-in model default, kept while the meta's getCellMode returns null.
    this.wCellMode.setText("6070");
    this.props.setLook(this.wCellMode);
    this.wCellMode.addModifyListener(lsMod);
    this.fdCellMode = new FormData();
    this.fdCellMode.left = new FormAttachment(middle, 0);
    this.fdCellMode.top = new FormAttachment(this.wManufacturer, margin);
    this.fdCellMode.right = new FormAttachment(100, 0);
    this.wCellMode.setLayoutData(this.fdCellMode);
    

    this.wlPort = new Label(this.shell, SWT.RIGHT);
    this.wlPort.setText(Messages.getString("SMS.Shell.Port"));
    this.props.setLook(this.wlPort);
    this.fdlPort = new FormData();
    this.fdlPort.left = new FormAttachment(0, 0);
    this.fdlPort.right = new FormAttachment(middle, -margin);
    this.fdlPort.top = new FormAttachment(this.wCellMode, margin);
    this.wlPort.setLayoutData(this.fdlPort);
    this.wPort = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    // Default serial port name, kept while the meta's port is null.
    this.wPort.setText("COM1");
    this.props.setLook(this.wPort);
    this.wPort.addModifyListener(lsMod);
    this.fdPort = new FormData();
    this.fdPort.left = new FormAttachment(middle, 0);
    this.fdPort.top = new FormAttachment(this.wCellMode, margin);
    this.fdPort.right = new FormAttachment(100, 0);
    this.wPort.setLayoutData(this.fdPort);
    

    this.wlRate = new Label(this.shell, SWT.RIGHT);
    this.wlRate.setText(Messages.getString("SMS.Shell.Baudrate"));
    this.props.setLook(this.wlRate);
    this.fdlRate = new FormData();
    this.fdlRate.left = new FormAttachment(0, 0);
    this.fdlRate.right = new FormAttachment(middle, -margin);
    this.fdlRate.top = new FormAttachment(this.wPort, margin);
    this.wlRate.setLayoutData(this.fdlRate);
    this.wRate = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    // Default baud rate, kept when the meta's rate is 0. It is also the value ok falls back to
    // when the text is not a number.
    this.wRate.setText("57600");
    this.props.setLook(this.wRate);
    this.wRate.addModifyListener(lsMod);
    this.fdRate = new FormData();
    this.fdRate.left = new FormAttachment(middle, 0);
    this.fdRate.top = new FormAttachment(this.wPort, margin);
    this.fdRate.right = new FormAttachment(100, 0);
    this.wRate.setLayoutData(this.fdRate);
    

    this.wlCellNoField = new Label(this.shell, SWT.RIGHT);
    this.wlCellNoField.setText(Messages.getString("SMS.Shell.CellNoField"));
    this.props.setLook(this.wlCellNoField);
    this.fdlCellNoField = new FormData();
    this.fdlCellNoField.left = new FormAttachment(0, 0);
    this.fdlCellNoField.right = new FormAttachment(middle, -margin);
    this.fdlCellNoField.top = new FormAttachment(this.wRate, margin);
    this.wlCellNoField.setLayoutData(this.fdlCellNoField);
    this.wCellNoField = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    // The field-name boxes start empty and get values only from the meta.
    this.wCellNoField.setText("");
    this.props.setLook(this.wCellNoField);
    this.wCellNoField.addModifyListener(lsMod);
    this.fdCellNoField = new FormData();
    this.fdCellNoField.left = new FormAttachment(middle, 0);
    this.fdCellNoField.top = new FormAttachment(this.wRate, margin);
    this.fdCellNoField.right = new FormAttachment(100, 0);
    this.wCellNoField.setLayoutData(this.fdCellNoField);
    

    this.wlMessageField = new Label(this.shell, SWT.RIGHT);
    this.wlMessageField.setText(Messages.getString("SMS.Shell.MessageField"));
    this.props.setLook(this.wlMessageField);
    this.fdlMessageField = new FormData();
    this.fdlMessageField.left = new FormAttachment(0, 0);
    this.fdlMessageField.right = new FormAttachment(middle, -margin);
    this.fdlMessageField.top = new FormAttachment(this.wCellNoField, margin);
    this.wlMessageField.setLayoutData(this.fdlMessageField);
    this.wMessageField = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    this.wMessageField.setText("");
    this.props.setLook(this.wMessageField);
    this.wMessageField.addModifyListener(lsMod);
    this.fdMessageField = new FormData();
    this.fdMessageField.left = new FormAttachment(middle, 0);
    this.fdMessageField.top = new FormAttachment(this.wCellNoField, margin);
    this.fdMessageField.right = new FormAttachment(100, 0);
    this.wMessageField.setLayoutData(this.fdMessageField);
    

    this.wlSendResultField = new Label(this.shell, SWT.RIGHT);
    this.wlSendResultField.setText(Messages.getString("SMS.Shell.ResultField"));
    this.props.setLook(this.wlSendResultField);
    this.fdlSendResultField = new FormData();
    this.fdlSendResultField.left = new FormAttachment(0, 0);
    this.fdlSendResultField.right = new FormAttachment(middle, -margin);
    this.fdlSendResultField.top = new FormAttachment(this.wMessageField, margin);
    this.wlSendResultField.setLayoutData(this.fdlSendResultField);
    this.wSendResultField = new Text(this.shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
    this.wSendResultField.setText("");
    this.props.setLook(this.wSendResultField);
    this.wSendResultField.addModifyListener(lsMod);
    this.fdSendResultField = new FormData();
    this.fdSendResultField.left = new FormAttachment(middle, 0);
    this.fdSendResultField.top = new FormAttachment(this.wMessageField, margin);
    this.fdSendResultField.right = new FormAttachment(100, 0);
    this.wSendResultField.setLayoutData(this.fdSendResultField);
    

    this.wlHint = new Label(this.shell, SWT.RIGHT);
    this.wlHint.setText(Messages.getString("SMS.Shell.Hint"));
    this.props.setLook(this.wlHint);
    this.fdlHint = new FormData();
    this.fdlHint.left = new FormAttachment(0, 0);
    this.fdlHint.right = new FormAttachment(middle, -margin);
    this.fdlHint.top = new FormAttachment(this.wSendResultField, margin);
    this.wlHint.setLayoutData(this.fdlHint);
    // Builds one block of text. It starts with a blank line and a heading line, then has one
    // "label:  description" line per setting in row order, each ended by CRLF, and ends with a
    // trailing blank line.
    this.wHint = new Label(this.shell, SWT.LEFT | SWT.WRAP | SWT.BORDER);
    this.wHint.setText("\r\n" + 
      Messages.getString("SMS.Shell.Hint.Desc") + ":\r\n" + 
      Messages.getString("SMS.Shell.Manufacturer") + ":  " + 
      Messages.getString("SMS.Shell.Manufacturer.Desc") + "\r\n" + 
      Messages.getString("SMS.Shell.Model") + ":  " + 
      Messages.getString("SMS.Shell.Model.Desc") + "\r\n" + 
      Messages.getString("SMS.Shell.Port") + ":  " + 
      Messages.getString("SMS.Shell.Port.Desc") + "\r\n" + 
      Messages.getString("SMS.Shell.Baudrate") + ":  " + 
      Messages.getString("SMS.Shell.Baudrate.Desc") + "\r\n" + 
      Messages.getString("SMS.Shell.CellNoField") + ":  " + 
      Messages.getString("SMS.Shell.CellNoField.Desc") + "\r\n" + 
      Messages.getString("SMS.Shell.MessageField") + ":  " + 
      Messages.getString("SMS.Shell.MessageField.Desc") + "\r\n" + 
      Messages.getString("SMS.Shell.ResultField") + ":  " + 
      Messages.getString("SMS.Shell.ResultField.Desc") + "\r\n" + "\r\n");
    
    this.props.setLook(this.wHint);
    this.fdHint = new FormData();
    this.fdHint.left = new FormAttachment(middle, 0);
    this.fdHint.top = new FormAttachment(this.wSendResultField, margin);
    this.fdHint.right = new FormAttachment(100, 0);
    this.wHint.setLayoutData(this.fdHint);
    

    this.wOK = new Button(this.shell, SWT.PUSH);
    this.wOK.setText(Messages.getString("System.Button.OK"));
    this.wCancel = new Button(this.shell, SWT.PUSH);
    this.wCancel.setText(Messages.getString("System.Button.Cancel"));
    
    // Places OK and Cancel under the hint, the last row of the chain.
    setButtonPositions(new Button[] { this.wOK, this.wCancel }, margin, this.wHint);
    
    this.lsCancel = new Listener()
    {
      public void handleEvent(Event e)
      {
        SMSDialog.this.cancel();
      }
    };
    this.lsOK = new Listener()
    {
      public void handleEvent(Event e)
      {
        SMSDialog.this.ok();
      }
    };
    this.wCancel.addListener(SWT.Selection, this.lsCancel);
    this.wOK.addListener(SWT.Selection, this.lsOK);
    
    // widgetDefaultSelected fires when Enter is pressed in a single-line Text, so pressing Enter
    // in the step name box acts like OK.
    this.lsDef = new SelectionAdapter()
    {
      public void widgetDefaultSelected(SelectionEvent e)
      {
        SMSDialog.this.ok();
      }
    };
    this.wStepname.addSelectionListener(this.lsDef);
    
    // Closing the window from its title bar counts as cancel, so no edits reach the meta.
    this.shell.addShellListener(new ShellAdapter()
    {
      public void shellClosed(ShellEvent e)
      {
        SMSDialog.this.cancel();
      }
    });
    setSize();
    
    // Runs after the layout so every text box exists before it is overwritten with the meta's
    // values.
    getData();
    // Undoes the changed mark that getData's setText calls just set, restoring the flag captured
    // before the form was filled.
    this.input.setChanged(this.changed);
    
    this.shell.open();
    // Standard SWT loop: it handles pending events and sleeps when there are none. It exits once
    // ok or cancel disposes the shell.
    while (!this.shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Holds the new name after ok and null after cancel.
    return this.stepname;
  }
  
  /**
   * Overwrites the built-in defaults only where the meta holds a value; null strings and a rate of
   * 0 leave the default text. Example: a fresh meta, which setDefault leaves all null and 0, shows
   * every default, while a loaded meta with rate 9600 shows 9600.
   */
  public void getData()
  {
    // Selects the whole step name so that typing replaces it.
    this.wStepname.selectAll();
    // The manufacturer box maps to the meta's cell band property.
    if (this.input.getCellBand() != null) {
      this.wManufacturer.setText(this.input.getCellBand());
    }
    if (this.input.getCellMode() != null) {
      this.wCellMode.setText(this.input.getCellMode());
    }
    if (this.input.getPort() != null) {
      this.wPort.setText(this.input.getPort());
    }
    if (this.input.getRate() != 0) {
      this.wRate.setText(String.valueOf(this.input.getRate()));
    }
    if (this.input.getCellNoField() != null) {
      this.wCellNoField.setText(this.input.getCellNoField());
    }
    if (this.input.getMessageField() != null) {
      this.wMessageField.setText(this.input.getMessageField());
    }
    if (this.input.getSendResultField() != null) {
      this.wSendResultField.setText(this.input.getSendResultField());
    }
  }
  
  private void cancel()
  {
    // Null tells the caller of open that the dialog was cancelled.
    this.stepname = null;
    // Puts back the flag captured in open, discarding the changed marks set by edits.
    this.input.setChanged(this.changed);
    dispose();
  }
  
  private void ok()
  {
    // An empty step name keeps the dialog open and saves nothing, so the user must type a name
    // first.
    if (Const.isEmpty(this.wStepname.getText())) {
      return;
    }
    this.stepname = this.wStepname.getText();
    // Strings are copied as typed, including empty ones, so a cleared box stores an empty string
    // rather than null.
    this.input.setCellBand(this.wManufacturer.getText());
    this.input.setCellMode(this.wCellMode.getText());
    this.input.setPort(this.wPort.getText());
    this.input.setCellNoField(this.wCellNoField.getText());
    this.input.setMessageField(this.wMessageField.getText());
    this.input.setSendResultField(this.wSendResultField.getText());
    // Any text that new Integer cannot parse, such as "57,600", "abc" or an empty box, leaves rate
    // at 57600. The text "9600" stores 9600.
    int rate = 57600;
    try
    {
      rate = new Integer(this.wRate.getText()).intValue();
    }
    catch (Exception e) {}
    this.input.setRate(rate);
    
    // Disposing ends the event loop in open, which then returns the new step name.
    dispose();
  }
}
