/*
 * Extends MailProps for the designer with its own ServerConfigDesignerProp, a fixed tooltip layout
 * and an extra mail directory check. verify runs the inherited checks first. When the mail
 * settings sit under an EditorServerSettings, it then resolves the directory against the default
 * server directory and records a warning if that path is missing or not a directory.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationTab;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.List;

public class EditorMailProps extends MailProps
	implements 
		IPropDesigner,
		ITooltipPropList {

	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorMailProps() {
		super();
	}

	public EditorMailProps(Atom typeAtom) {
		super(typeAtom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorMailProps clone() {
		EditorMailProps editMailProps = (EditorMailProps)super.clone();
		// The copy gets a designer bound to itself rather than to the source.
		editMailProps.designer = new ServerConfigDesignerProp(editMailProps);
		return editMailProps;
	}

	// Tool tip
	private static final List<TooltipItem> tooltipList = List.of (
		TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Default",Atom.DEFAULT),
		TooltipItem.newNormal("Description",Atom.DESCR),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("debug","debug"),
		TooltipItem.newNormal("Directory","directory"),
		TooltipItem.newNormal("Mail host","host"),
		TooltipItem.newNormal("Default sender","defaultSender"),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("Port","port"),
		TooltipItem.newNormal("Use SMTPS protocol","smtps"),
		TooltipItem.newNormal("Use STARTTLS","STARTTLS"),
		TooltipItem.newNormal("Use SSL","ssl"),
		TooltipItem.newNormal("Send timeout in ms","timeout"),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("Server ID check","serverIDCheck"),
		TooltipItem.newNormal("User name","userName")
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipList;
	}

	@Override
    public boolean verify(PropVerification verification) { 
        // A failed inherited check stops here with false. From this point the method only returns
        // true, so a bad directory yields a warning entry, not a failed verification.
        if (!super.verify(verification))
            return false;
		// Directory
		StringProp dirProp = getProp("directory", StringProp.class);
		if (dirProp!=null) {
			String mailDirectory = dirProp.getString();
			if (mailDirectory!=null && !mailDirectory.isEmpty())  {
				EditorServerSettings serverSettings = getParent(EditorServerSettings.class);
				// The check runs only for mail settings placed under an EditorServerSettings;
				// elsewhere it is skipped.
				if (serverSettings!=null)  {
					String mailError = null;
					File s = null;
					try {
						s = DevelServerLaunchConfigurationTab.getDefaultServerDirectory();
					} catch (IOException e) {
						ILog.WARNING(getClass(),
							"Failed getting server home directory: "
								+e.getMessage());
						// If the server directory cannot be found, the directory check is skipped
						// and verification still passes.
						return true;
					}
					if (s!=null && s.isDirectory()) {
						File tst = new File(mailDirectory);
						try {
							// A relative value is taken from the server directory, e.g. server
							// directory D and value mail give D/mail. An absolute value replaces
							// D, because Path.resolve returns an absolute argument unchanged.
							tst = s.toPath().resolve(tst.toPath()).toFile();
							if (!tst.exists()) {
								mailError = "does not exist";
							} else if (!tst.isDirectory()) {
								mailError = "is not a directory";
							}
						} catch (InvalidPathException e) {
							// Path conversion rejected the value, so tst stays the unresolved file
							// and the message shows the text as entered.
							mailError = e.getMessage();
						}
						if (mailError!=null)  {
							String mailMsg = "Mail directory \""+tst+"\" "+mailError; 
							verification.add(
								new PropVerificationError("dir",
									PropVerificationError.Severity.WARNING,
									"Directory",
									dirProp,
									mailMsg));
						}
					}
				}
			}
		}
        return true;
    }
	

}
