/*
 * Supplies the navigator presentation of server configuration containers: category number, parent,
 * icon, label, styled label with description, type name, and whether move and delete are allowed.
 * Each method tests propertyContainer against the editor container types with instanceof, and the
 * first matching test wins. Anything unmatched falls back to DesignerProp. Categories are the
 * numbers -6 to -1, one per listed container type.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ServerConfigDesignerProp extends DesignerProp
{
    ServerConfigDesignerProp(PropCnr propertyContainer2)
    {
        super(propertyContainer2);
    }
    
    @Override
    protected PropertyEditorSetup getPropertyEditorSetup()
    {
        // Every node of this kind uses the server configuration editor setup held by Activator.
        return Activator.setupServerConfig;
    }
    
    @Override
    public int getCNCategory()
    {
        // Policies get -6, port configs -5, Let's Encrypt domains -4, environments -3, plug-in
        // configs -2 and mail senders -1; other types use the superclass category.
        if (propertyContainer instanceof EditorPolicyProps) return -6;
        if (propertyContainer instanceof EditorWebServerPortConfig) return -5;
        if (propertyContainer instanceof EditorLetsEncryptDomain) return -4;
        if (propertyContainer instanceof EditorServerConfigEnvProps) return -3;
        if (propertyContainer instanceof EditorServerPluginConfig) return -2;
        if (propertyContainer instanceof EditorMailProps) return -1;
        return super.getCNCategory();
    }
    
    @Override
    public Object getCNParent(int flags)
    {
        // EditorServerSettings gets the superclass parent only when its own parent is an
        // IPropDesigner, otherwise null; all other containers always use the superclass parent.
        if (!(propertyContainer instanceof EditorServerSettings)) return super.getCNParent(flags);
        return (propertyContainer.getParent() instanceof IPropDesigner) ? super.getCNParent(flags) : null;
    }
    
    @Override
    public Image getCNImage(int flags)
    {
        // The default icon covers server settings and any unlisted type; EditorPolicyProps is
        // tested first, then the remaining types in order.
        String icon = "server_config.png";
        if (propertyContainer instanceof EditorPolicyProps) icon = "policies.png";
        else
        {
            if (propertyContainer instanceof EditorMailProps) icon = "mail_sender.png";
            else if (propertyContainer instanceof EditorServerConfigEnvProps) icon = "server_config_env.gif";
            else if (propertyContainer instanceof EditorServerPluginConfig) icon = "server_plugin_config.gif";
            else if (propertyContainer instanceof EditorWebServerPortConfig) icon = "server_port_config.gif";
            else if (propertyContainer instanceof EditorLetsEncryptDomain) icon = "letsencrypt.png";
            else if (propertyContainer instanceof EditorServerAppConfig) icon = "application_settings.gif";
        }
        return ApplicationUI.getInstance().getImage(icon);
    }
    
    @Override
    public String getCNText(int flags)
    {
        // Port configs are labelled by their port description instead of a name.
        if (propertyContainer instanceof EditorWebServerPortConfig)
            return ((EditorWebServerPortConfig) propertyContainer).getPortDescription();

        if (propertyContainer instanceof EditorServerConfigEnvProps
            || propertyContainer instanceof EditorServerPluginConfig
            || propertyContainer instanceof EditorMailProps) return propertyContainer.getPropName();

        if (propertyContainer instanceof EditorPolicyProps)
        {
            final String name = propertyContainer.getPropName();
            // The names $admin and $user get readable labels; any other policy keeps its own name.
            return name.equals("$admin") ? "Administrator's password policy"
                : name.equals("$user") ? "User's password policy" : name;
        }

        if (propertyContainer instanceof EditorServerSettings)
        {
            final String fileName = ((EditorServerSettings) propertyContainer).getFileName();
            // Falls back to a fixed label when the settings have no file name or an empty one.
            return fileName != null && !fileName.isEmpty() ? fileName : "Server configuration";
        }
        return super.getCNText(flags);
    }
    
    @Override
    public StyledString getCNStyledText(int flags)
    {
        // The flags argument is dropped here because getCNText ignores it for every type handled
        // above.
        final String text = getCNText(0);
        if (text != null)
        {
            // The description is appended after two spaces in decoration style; e.g. a plug-in
            // config named Auth with description LDAP shows Auth  LDAP with the second part
            // styled.
            StyledString label = new StyledString(text);
            String description = (propertyContainer instanceof EditorServerPluginConfig)
                ? ((EditorServerPluginConfig) propertyContainer).getDescription()
                : (propertyContainer instanceof EditorServerConfigEnvProps)
                    ? ((EditorServerConfigEnvProps) propertyContainer).getDescription()
                    : (propertyContainer instanceof EditorMailProps)
                        ? propertyContainer.getString(Atom.DESCR)
                        : (propertyContainer instanceof EditorServerSettings)
                            ? ((EditorServerSettings) propertyContainer).getDescription()
                            : (propertyContainer instanceof EditorWebServerPortConfig)
                                ? ((EditorWebServerPortConfig) propertyContainer).getDescription()
                                : (propertyContainer instanceof EditorLetsEncryptDomain)
                                    ? ((EditorLetsEncryptDomain) propertyContainer).getDescription()
                                    : (propertyContainer instanceof EditorPolicyProps)
                                        ? ((EditorPolicyProps) propertyContainer).getDescription() : null;
            if (description != null)
                label.append("  " + description, StyledString.DECORATIONS_STYLER);
            return label;
        }
        // Reached only when getCNText returns null, which leaves the styling to the superclass.
        return super.getCNStyledText(flags);
    }
    
    @Override
    public String getCNDescriptionType()
    {
        // Unlisted types, including EditorServerSettings, get the generic type name at the end.
        if (propertyContainer instanceof EditorServerConfigEnvProps)
            return "Server configuration environment";
        if (propertyContainer instanceof EditorServerPluginConfig)
            return "Server plug-in configuration environment";
        if (propertyContainer instanceof EditorWebServerPortConfig)
            return "Server port configuration";
        if (propertyContainer instanceof EditorLetsEncryptDomain) return "Let's Encrypt domain";
        if (propertyContainer instanceof EditorMailProps) return "Mail sender configuration";
        if (propertyContainer instanceof EditorPolicyProps)
            return "Password policy configuration";
        return "Server configuration";
    }
    
    @Override
    public String canPerform(int what)
    {
        // Each case returns, so none falls into the next; other operations go to the superclass.
        switch (what)
        {
            // Move container.
            case OP_MOVE:
                // Server settings and password policies get a refusal text for moving and
                // deleting; other containers get null.
                return propertyContainer instanceof EditorServerSettings ||
                        propertyContainer instanceof EditorPolicyProps ? "Cannot move container" : null;
                      
            // Delete container.
            case OP_DELETE:
                return propertyContainer instanceof EditorServerSettings ||
                        propertyContainer instanceof EditorPolicyProps ? "Cannot delete container" : null;
        }
        return super.canPerform(what);
    }
}
