/*
 * Shows one end-point session in the server monitor tree, driven mainly by its integer "type"
 * property. That value indexes IEndPoint.Type for labels and picks a sort category and an icon
 * through fixed switches. The tooltip lists session, user, locale and timing properties,
 * formatting the two timestamps and the type. The label adds the session count, user and host when
 * present. The node is read-only.
 */
package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.Utilities;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.IEndPoint;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class EditorEndPointPropCnr extends EditorInfoPropCnr
{
	/**
	 * All instances share one edit-properties object built from the server-monitor setup with no
	 * arguments.
	 */
	public static class Setup implements IPropCnrEditorProperties
	{
        private static final Object[] emptyArgs = new Object[0];
        private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupServerMonitor, emptyArgs);

		@Override
		public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
		{
			return editProperties;
		}
	}

    private static final List<TooltipItem> tooltipItems = List.of(
        TooltipItem.HEADER_IMAGE_DESCR_TYPE,
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Type", "type", (cnr, prop, icnr) -> {
        	// A type inside the enum's ordinal range shows its description; anything else, such as
        	// 9 with fewer constants, shows "Unknown type 9".
        	IEndPoint.Type[] types = IEndPoint.Type.values();
        	int value = cnr.getInt("type");
        	return 0 <= value && value < types.length ? types[value].getDescription()
        			                                  : ("Unknown type " + value);
        }),
        TooltipItem.newNormal("Name", "name"),
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Session ID", "id"),
        TooltipItem.newNormal("Host name", "host"),
        TooltipItem.newNormal("Host address", "addr"),
        TooltipItem.newNormal("Created", "crt", (cnr, prop, icnr) -> {
        	// The default of -1 makes a missing timestamp, or any negative one, show "n/a" instead
        	// of a formatted date.
        	long value = cnr.getLong("crt", -1);
        	return value < 0 ? "n/a" : Utilities.formatDate(value);
        }),
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Session start", "start", (cnr, prop, icnr) -> {
        	long value = cnr.getLong("start", -1);
        	return value < 0 ? "n/a" : Utilities.formatDate(value);
        }),
        TooltipItem.newNormal("User ID", "user"),
        TooltipItem.newNormal("Application ID", "app"),
        TooltipItem.newNormal("Session count", "count"),
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Uses default locale", "def"),
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Language", "lang"),
        TooltipItem.newNormal("Locale", "locale"),
        TooltipItem.newNormal("Time zone ID", "zone"),
        TooltipItem.newNormal("Time offset", "offset")
    );

    @Override
    public List<TooltipItem> getTooltipPropertyList()
    {
        return tooltipItems;
    }

	@Override
	public int getCNCategory()
	{
		int category;
		// The type sets the tree ordering: 0→1, 1→2, 6→3, 5→4, 4→5, 2→6, 3→7. So a type-6 end
		// point sorts before a type-2 one, and a missing or unknown type falls to category 0.
		switch (getInt("type", -1)) {
		case 0:
			category = 1;
			break;
		case 1:
			category = 2;
			break;
		case 2:
			category = 6;
			break;
		case 3:
			category = 7;
			break;
		case 4:
			category = 5;
			break;
		case 5:
			category = 4;
			break;
		case 6:
			category = 3;
			break;
		default:
			category = 0;
			break;
		}
		return category;
	}

	@Override
	public Image getCNImage()
	{
		ApplicationUI instance = ApplicationUI.getInstance();
		String imageName;
		// Types 1, 3 and 4 use images preloaded on ApplicationUI and return at once; the rest are
		// looked up by file name, and unknown or missing types get the warning image.
		switch (getInt("type", -1)) {
		case 0:
			imageName = "iizi_standalone_server.png";
			break;
		case 1:
			return instance.imageEditPen;
		case 2:
			imageName = "device_desktop.gif";
			break;
		case 3:
			return instance.imageDeviceLandscape;
		case 4:
			return instance.imageVirtualSpace;
		case 5:
			imageName = "keystore.gif";
			break;
		case 6:
			imageName = "iizi_monitor.png";
			break;
		default:
			imageName = "message_warning.gif";
			break;
		}
		return instance.getImage(imageName);
	}

	@Override
	public String getCNText()
	{
    	IEndPoint.Type[] types = IEndPoint.Type.values();
    	int value = getInt("type");
		return 0 <= value && value < types.length ? types[value].getDescription()
        		                                  : ("Unknown type " + value);
	}

    @Override
    public StyledString getCNStyledText()
    {
    	StyledString cnStyledText = new StyledString(getCNText());
    	// The count is shown only when positive, so a missing count (default 0) adds nothing.
    	int count = getInt("count", 0);
    	if (count > 0)
    		cnStyledText.append("   (" + count + ")", StyledString.COUNTER_STYLER);
    	String user = getString("user");
    	// User and host are appended only when present, each with its own style so they look
    	// different in the tree.
    	if (user != null)
    		cnStyledText.append("  " + user, StyledString.QUALIFIER_STYLER);
    	String host = getString("host");
    	if (host != null)
    		cnStyledText.append("  " + host, StyledString.DECORATIONS_STYLER);
    	return cnStyledText;
    }

	@Override
	public String getCNDescriptionType()
	{
		String type = getString("type");
		// The raw "type" value is returned as a string, with "End-point" only when it is absent.
		return type != null ? type : "End-point";
	}

	@Override
	public boolean canEditProperties()
	{
		// End-point nodes are monitor data and cannot be edited.
		return false;
	}
}
