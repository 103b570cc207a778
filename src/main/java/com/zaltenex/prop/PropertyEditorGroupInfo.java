/*
 * Lazily reads the display settings of one named editor group from PropertyEditorSetup keys of the
 * form "__" + groupName + suffix: ".bi" for the image expression, ".bt" for the tooltip and ".bc"
 * for the integration class. For group "layout" the image key is "__layout.bi". Values are cached
 * after the first successful lookup. The selection state is read once from the plugin preference
 * store and afterwards kept only in memory.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.IFlatToolbarButtonIntegration;
import com.galvedor.ILog;

import org.eclipse.swt.graphics.Image;

public class PropertyEditorGroupInfo
  {
    private final PropertyEditorSetup setup;
    private final String groupName;
    private String tooltipText;
    private Image image;
    // -1 until read from the preferences, then 0 or 1
    private int selectionState = -1;
    private IFlatToolbarButtonIntegration integration;
    private boolean integrationLoaded;

    PropertyEditorGroupInfo(PropertyEditorSetup setup, String groupName)
      {
        this.setup = setup;
        this.groupName = groupName;
      }

    /**
     * A missing expression leaves image null, so the lookup is repeated on the next call.
     */
    public Image getImage()
      {
        if (image == null)
          {
            String imageExpression = setup.getString("__" + groupName + ".bi");
            if (imageExpression != null)
              {
                image = ApplicationUI.getInstance().getImage(imageExpression);
              }
          }
        return image;
      }

    public String getTooltipText()
      {
        if (tooltipText == null)
          {
            tooltipText = setup.getString("__" + groupName + ".bt");
          }
        return tooltipText;
      }

    /**
     * integrationLoaded is set before loading, so a failed instantiation is attempted only once
     * and later calls return null. The class needs a no-argument constructor; any Throwable is
     * logged.
     */
    public IFlatToolbarButtonIntegration getIntegration()
      {
        if (!integrationLoaded)
          {
            integrationLoaded = true;
            String key = "__" + groupName + ".bc";
            if (setup.hasNonEmptyString(key))
              {
                String integrationClass = setup.getString(key);
                if (!integrationClass.isEmpty())
                  {
                    try
                      {
                        integration = (IFlatToolbarButtonIntegration)setup.forName(integrationClass).getDeclaredConstructor().newInstance(
                        );
                      }
                    catch (Throwable throwable)
                      {
                        ILog.SEVERE(getClass(), "Failed initializing the toolbar integration class '" + integrationClass + "'", throwable);
                      }
                  }
              }
          }
        return integration;
      }

    /**
     * The first call reads the boolean preference "prop.editor.group.<groupName>.selection"; when
     * no Activator instance exists, the selection is taken as false.
     */
    public boolean getSelection()
      {
        if (selectionState < 0)
          {
            Activator instance = Activator.getInstance();
            setSelection(instance != null && instance.getPreferenceStore().getBoolean("prop.editor.group." + groupName + ".selection"));
          }
        return selectionState == 1;
      }

    /**
     * Only changes the in-memory state; the preference store is not updated.
     */
    public void setSelection(boolean selection)
      {
        selectionState = selection ? 1 : 0;
      }
  }
