package com.zaltenex.panel;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IRuntimeResolver;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.Styles;
import com.galvedor.prop.StylesCnr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves a Styles reference to a generated name and keeps a proxy copy of that Styles under the
 * panel's Styles manager, tracking the source file container so the copy is dropped when it
 * changes or goes away.
 */
class StylesReferenceResolver implements IRuntimeResolver
{
  private final ModuleModel model;
  private final PropCnr container;

  /**
   * Maps a reference and the name of the Styles (imported into the Styles Manager)
   */
  private final HashMap<String, String> nameByReference = new HashMap<>();

  /**
   * Temporary used Styles definitions. Maps a Styles and the listener attached to the FileContainer containing it.
   */
  private final HashMap<Styles, StyleEntry> entriesByStyles = new HashMap<>();

  /**
   * Next Styles unique id
   */
  private long nextId;

  /**
   * Styles manager in Panel
   */
  private final PropCnr stylesParent;

  /**
   * Styles container as child of stylesParent
   */
  private PropCnr stylesCnr;

  private class StyleEntry
  {
    private EventListener listener;
    private ProxyPropCnr proxy;
    private FilePropCnr sourceContainer;
  }

  StylesReferenceResolver(ModuleModel moduleModel, PropCnr rootContainer, PropCnr stylesParent)
  {
    this.model = moduleModel;
    // With a module, references resolve against the module root, which overrides the given root
    // container.
    this.container = (moduleModel != null ? moduleModel.getRootContainer() : rootContainer);
    this.stylesParent = stylesParent;
  }

  void dispose()
  {
    ArrayList<Map.Entry<Styles, StyleEntry>> entries;

    // Entries are taken out under the lock, so no listener can remove the same entry a second time
    // while this loop runs.
    synchronized (entriesByStyles)
    {
      // Local copy of list to avoid race during removal
      entries = new ArrayList<>(entriesByStyles.entrySet());
      entriesByStyles.clear();
    }

    for (Map.Entry<Styles, StyleEntry> e : entries)
    {
      // Force is needed because the entries were already cleared from the map; a lookup would find
      // nothing.
      removeListener(e.getKey(), e.getValue(), true);
    }
  }

  /**
   * Remove a listener for a Styles
   * 
   * @param styles Styles
   * @param entry listener
   * @param force true to remove no matter what it is in entriesByStyles
   */
  private void removeListener(final Styles styles, StyleEntry entry, boolean force)
  {
    // Without force, the entry is only handled if it is still in the map, so repeated events for
    // one Styles remove it just once.
    StyleEntry listenerEntry;

    if (force)
    {
      listenerEntry = entry;
    }
    else
    {
      synchronized (entriesByStyles)
      {
        listenerEntry = entriesByStyles.remove(styles);
      }
    }

    if (listenerEntry != null)
    {
      assert entry == listenerEntry : "Not same proxyListener in Client Styles!";

      /**
       * Remove the Style used and its mapping
       */
      PropCnr p = listenerEntry.proxy.getParent();
      // The reference is read before the container is removed, as it keys the name mapping to
      // drop.
      String ref = p.getString("ref");
      listenerEntry.sourceContainer.removePropListener(listenerEntry.listener);

      boolean b = stylesCnr.removeProp2(p);
      assert b : "Failed removing Styles for Client";

      synchronized (nameByReference)
      {
        b = nameByReference.remove(ref) != null;

        assert b : "Failed removing existing Styles mapped name";
      }

      /**
       * Remove the proxy from the Styles container
       */
      stylesCnr.removeProp2(listenerEntry.proxy);
    }
  }

  @Override
  public String resolveStylesReference(String reference)
  {
    /**
     * Check if this reference has been already resolved
     */
    String name;

    synchronized (nameByReference)
    {
      name = nameByReference.get(reference);
    }

    // A cached name is returned at once; a reference that does not resolve to a Styles inside a
    // file container yields null and is not cached, so it is looked up again next time.
    if (name == null)
    {
      GProp p = container.getPropFromReference(reference);

      if (p instanceof Styles styles)
      {
        GProp parent = p.getParent();

        if (parent instanceof FilePropCnr sourceContainer)
        {
          assert !entriesByStyles.containsKey(styles) : "Already listening to this container!";

          // The Styles manager child is created lazily on the first resolved reference and reused
          // afterwards.
          if (stylesCnr == null)
          {
            // Add the Styles manager child to panel if not present
            stylesCnr = stylesParent.getProp(Atom.STYLES, PropCnr.class);

            if (stylesCnr == null)
            {
              stylesCnr = new EditorPropCnr(Atom.STYLES);
              stylesParent.addProp2(stylesCnr);
            }
          }

          // Create a unique id
          name = Long.toString(nextId++);
          Atom atom = Atom.get(name);

          // Listen to the container of the Styles to know when it changes or goes away
          final StyleEntry entry = new StyleEntry();
          entry.sourceContainer = sourceContainer;

          entry.listener = new EventListener()
          {
            @Override
            public void onEvent(GEvent evt)
            {
              switch (evt.getEventID())
              {
                // For event 5 only a change on the source container itself drops the copy; the
                // other listed events drop it whatever their source.
                case 5:
                  if (evt.getSource() == entry.sourceContainer)
                  {
                    removeListener(styles, entry, false);
                  }
                  break;
                case 6:
                case 7:
                case 11:
                  removeListener(styles, entry, false);
                  break;
                case 10:
                  removeListener(styles, entry, false);
                  break;
                default:
                  break;
              }
            }
          };

          // Proxy of the Styles; when it is disposed the listener is removed as well
          entry.proxy = new ProxyPropCnr(styles, false, true, (proxy) -> {
            removeListener(styles, entry, false);
            proxy.dispose();
          });

          if (model != null)
          {
            entry.proxy.assignRootParent(container);
          }

          boolean initialAdd;
          synchronized (entriesByStyles)
          {
            // The entry is stored before the listener is added, so an event arriving at once finds
            // it in the map.
            initialAdd = entriesByStyles.put(styles, entry) == null;
          }

          assert initialAdd : "Listener to Style is already present";
          entry.sourceContainer.addPropListener(entry.listener);

          StylesCnr clientStyle = new StylesCnr(atom);
          clientStyle.addProp2(entry.proxy);

          // Keep the reference, it is needed when the Styles is removed
          clientStyle.setString("ref", reference);

          // Add the new Styles definition to Styles manager in panel
          stylesCnr.addProp2(clientStyle);

          // Remember the name resolved for this reference
          synchronized (nameByReference)
          {
            nameByReference.put(reference, name);
          }
        }
      }
    }

    return name;
  }
}
