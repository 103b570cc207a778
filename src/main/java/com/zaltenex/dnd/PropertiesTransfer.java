/*
 * Converts arrays of GProp to and from bytes for drag and drop and the clipboard, under one
 * registered type name. On the way out, each property is cloned and placed in its own wrapper
 * container named "$transfer-" plus its index. The wrappers go under a root container, which the
 * designer factory turns into an XML document saved to bytes. On the way in, the bytes are parsed
 * back into a property tree, and each wrapper is checked and stripped off, keeping the original
 * order. There is one shared instance, returned by getInstance, and its type id is registered once
 * when the class loads.
 */
package com.zaltenex.dnd;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class is a native transfer for {@link GProp} arrays. This transfer converts clones of the properties to an XML
 * representation.
 */
@SuppressWarnings("javadoc")
public class PropertiesTransfer extends ByteArrayTransfer {
  public static final String TYPE_NAME = "com.zaltenex.prop";
  /**
   * The id returned here is what getTypeIds reports, and createDndTransferData stamps it on the
   * transfer data it creates.
   */
  private static final int typeId = registerType(TYPE_NAME);
  private static PropertiesTransfer instance = new PropertiesTransfer();

  // Singleton
  public static PropertiesTransfer getInstance() {
    return instance;
  }

  /**
   * Returns null for anything that isn't a GProp array, or when building or saving the document
   * throws, so callers must check for null.
   */
  private static byte[] serializeProps(Object object) {
    if (object instanceof GProp<?>[]) {
      try {
        GProp<?>[] properties = (GProp<?>[]) object;
        // We must enclose these properties in a container to make them a valid Document
        PropCnr container = new PropCnr(Atom.ROOT);
        int i = 0;
        for (GProp<?> prop : properties) {
          // Wrapper names carry each property's position; for example, the third property goes
          // into "$transfer-2", which deserializeProps later checks.
          PropCnr propertyCnr = new PropCnr(Atom.get("$transfer-" + (i++)));
          propertyCnr.addProp2(prop.clone());
          container.addProp2((IGProp) propertyCnr);
        }

        Document document = Activator.designerFactory.createDocument(container);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        XMLUtilities.saveXMLDocument(document, byteArrayOutputStream);

        // Convert the byte stream to a byte array, we're done
        return byteArrayOutputStream.toByteArray();
      } catch (IOException | TransformerException | CloneNotSupportedException e) {
        ILog.SEVERE(PropertiesTransfer.class, "Failed creating Document for properties", e);
      }
    }
    return null;
  }

  private static Object deserializeProps(byte[] buffer) {
    // Create an input stream from the buffer
    try {
      Document document = XMLUtilities.loadXMLDocument(new ByteArrayInputStream(buffer));
      PropCnr container = Activator.designerFactory.loadPropTree(Activator.designerPropertyManager, document, false);
      // A document whose top container isn't ROOT is rejected as a whole with null, rather than
      // giving partial results.
      if (container.getPropAtom() != Atom.ROOT)
        return null; // Illegal document
      int i = 0;
      GProp<?>[] properties = container.getProps();
      GProp<?>[] factualProperties = new GProp[properties.length];
      for (GProp<?> item : properties) {
        PropCnr propertyCnr = (PropCnr) item;
        // Each child must be named with the running index and hold exactly one property. A child
        // named "$transfer-0" in the second place, or holding two properties, rejects the whole
        // buffer. A child that isn't a PropCnr fails the cast above, and that exception reaches
        // the handler in nativeToJava.
        if (!("$transfer-" + i).equals(propertyCnr.getPropName()) || propertyCnr.getPropCount() != 1)
          return null; // Illegal document
        GProp<?> prop = propertyCnr.getProp(0);
        // Clearing the parent leaves the returned property detached from the wrapper that is
        // discarded here.
        prop.setParent(null);
        factualProperties[i++] = prop;
      }
      return factualProperties;
    } catch (IOException | SAXException | PropException e) {
      ILog.SEVERE(PropertiesTransfer.class, "Failed creating converting byte [] to GProp<?>[]", e);
      return null;
    }
  }

  private PropertiesTransfer() {
    // Nothing
  }

  @Override
  protected String[] getTypeNames() {
    return new String[] { TYPE_NAME };
  }

  @Override
  protected int[] getTypeIds() {
    return new int[] { typeId };
  }

  /**
   * Create the native transfer data for the property containers of designer properties.
   * @param responseList list of designer properties
   * @return transferData, or <code>null</code> if the list is empty
   */
  public TransferData createDndTransferData(ArrayList<DesignerProp> responseList) {
    // An empty list gives null instead of transfer data holding an empty array.
    if (responseList.isEmpty())
      return null;
    TransferData transferData = new TransferData();
    transferData.type = typeId;
    int i = 0;
    GProp<?>[] props = new GProp[responseList.size()];
    for (DesignerProp item : responseList)
      props[i++] = (GProp<?>) item.getPropCnr();

    try {
      // Calling the superclass directly hands it the serialized bytes and skips the GProp array
      // check in this class's javaToNative.
      super.javaToNative(serializeProps(props), transferData);
    } catch (Exception e) {
      ILog.SEVERE(getClass(), "Unexpected error converting from properties", e);
    }
    return transferData;
  }

  @Override
  protected boolean validate(Object object) {
    // An empty array passes, because the loop finds no null element.
    if (object instanceof GProp<?>[]) {
      // A list of properties is valid
      for (Object item : (GProp<?>[]) object)
        if (item == null) {
          ILog.WARNING(getClass(), "validate(object[]): GProp<?>[index] is null");
          return false;
        }
    } else {
      ILog.WARNING(getClass(), "validate(object): object not instanceof GProp<?> []");
      return false;
    }
    return true;
  }

  @Override
  public void javaToNative(Object object, TransferData transferData) {
    // Input that fails validation is logged by validate and then dropped, and transferData is left
    // untouched.
    if (!validate(object))
      return;
    try {
      byte[] bytes = serializeProps(object);
      if (bytes != null)
        super.javaToNative(bytes, transferData);
    } catch (Exception e) {
      ILog.SEVERE(getClass(), "Unexpected error converting from properties", e);
    }
  }

  @Override
  public Object nativeToJava(TransferData transferData) {
    // Data of any other type returns null without reading its bytes.
    if (!isSupportedType(transferData))
      return null;
    Object object;
    try {
      byte[] bytes = (byte[]) super.nativeToJava(transferData);
      if (bytes == null)
        return null;
      object = deserializeProps(bytes);
    } catch (Exception e) {
      ILog.SEVERE(getClass(), "Unexpected error converting to properties", e);
      return null;
    }
    return object;
  }
}
