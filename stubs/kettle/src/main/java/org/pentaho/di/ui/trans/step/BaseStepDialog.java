/* Stand-in for Kettle (Pentaho Data Integration): only what the plug-ins call. */
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;

/** What Spoon's step dialogs share: the step name line, the OK and Cancel buttons and the connection line. */
public class BaseStepDialog extends Dialog {
	private static Class<?> PKG = StepInterface.class;

	protected Shell shell;
	protected PropsUI props;
	protected String stepname;
	protected boolean changed;
	protected TransMeta transMeta;
	protected Object loggingObject = "BaseStepDialog";
	protected LogChannelInterface log;

	protected Label wlStepname;
	protected Text wStepname;
	protected FormData fdlStepname, fdStepname;
	protected Button wOK, wCancel, wGet;
	protected Listener lsOK, lsCancel, lsGet;
	protected SelectionAdapter lsDef;

	public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname) {
		super(parent, SWT.NONE);
		this.transMeta = transMeta;
		this.stepname = stepname;
		this.props = PropsUI.getInstance();
		this.log = new LogChannel(stepname);
	}

	/**
	 * This body is empty. Kettle sets the step's icon on the shell here.
	 */
	public void setShellImage(Shell shell, StepMetaInterface stepMetaInterface) {
	}

	public void setSize() {
		// Kettle restores the size saved in Spoon's properties for this dialog. Here the shell is
		// packed to its preferred size and then shrunk to fit the display's client area.
		shell.pack();
		Rectangle screen = shell.getDisplay().getClientArea();
		shell.setSize(Math.min(shell.getSize().x, screen.width), Math.min(shell.getSize().y, screen.height));
	}

	public void dispose() {
		shell.dispose();
	}

	public void setButtonPositions(Button[] buttons, int margin, Control lastControl) {
		positionBottomButtons(shell, buttons, margin, lastControl);
	}

	/** Puts the buttons side by side, centred, under the last control or at the bottom. */
	public static void positionBottomButtons(Composite composite, Button[] buttons, int margin, Control lastControl) {
		int width = 0;
		for (Button button : buttons) {
			width += button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + margin;
		}
		// The total width includes one margin after each button, and offset starts at minus half
		// of it. For example, two 80-pixel buttons with margin 4 make a total of 168, so the first
		// starts 84 pixels left of the centre and the second 84 pixels further right.
		int offset = -width / 2;
		for (Button button : buttons) {
			FormData fd = new FormData();
			fd.left = new FormAttachment(50, offset);
			if (lastControl == null) {
				fd.bottom = new FormAttachment(100, 0);
			} else {
				fd.top = new FormAttachment(lastControl, margin * 3);
			}
			button.setLayoutData(fd);
			offset += button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + margin;
		}
	}

	/** The Connection label, a list of the transformation's connections, and the New and Edit buttons. */
	public CCombo addConnectionLine(Composite parent, Control previous, int middle, int margin) {
		Label wlConnection = new Label(parent, SWT.RIGHT);
		wlConnection.setText(BaseMessages.getString(PKG, "BaseStepDialog.Connection.Label"));
		// No listeners are added to the New and Edit buttons, so they do nothing. In Spoon they
		// open the connection dialog to create or edit a connection.
		Button wbnConnection = new Button(parent, SWT.PUSH);
		wbnConnection.setText(BaseMessages.getString(PKG, "BaseStepDialog.NewConnectionButton.Label"));
		Button wbeConnection = new Button(parent, SWT.PUSH);
		wbeConnection.setText(BaseMessages.getString(PKG, "BaseStepDialog.EditConnectionButton.Label"));
		CCombo wConnection = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		for (DatabaseMeta databaseMeta : transMeta.getDatabases()) {
			wConnection.add(databaseMeta.getName());
		}

		FormData fdlConnection = new FormData();
		fdlConnection.left = new FormAttachment(0, 0);
		fdlConnection.right = new FormAttachment(middle, -margin);
		fdlConnection.top = new FormAttachment(previous, margin);
		wlConnection.setLayoutData(fdlConnection);
		FormData fdbConnection = new FormData();
		fdbConnection.right = new FormAttachment(100, 0);
		fdbConnection.top = new FormAttachment(previous, margin);
		wbnConnection.setLayoutData(fdbConnection);
		FormData fdeConnection = new FormData();
		fdeConnection.right = new FormAttachment(wbnConnection, -margin);
		fdeConnection.top = new FormAttachment(previous, margin);
		wbeConnection.setLayoutData(fdeConnection);
		FormData fdConnection = new FormData();
		fdConnection.left = new FormAttachment(middle, 0);
		fdConnection.right = new FormAttachment(wbeConnection, -margin);
		fdConnection.top = new FormAttachment(previous, margin);
		wConnection.setLayoutData(fdConnection);
		return wConnection;
	}
}
