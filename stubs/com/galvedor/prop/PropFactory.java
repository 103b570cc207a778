// Stand-in for the runtime library type com.galvedor.prop.PropFactory (no registry serves it).
package com.galvedor.prop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.galvedor.IPluginDescriptor;
import com.galvedor.XMLUtilities;
import com.galvedor.event.PropCnrEvent;

/**
 * Creates property managers, and reads and writes property trees in their XML form:
 *
 * <pre>
 * &lt;props version="1"&gt;
 *   &lt;p c="class" n="name" f="flags" [x="extends name"] [v="value"]&gt;  (a container: its children)
 *     &lt;p c="class" n="name" f="flags"&gt;value text&lt;/p&gt;        (a value: {@link GProp#toElementString})
 *     &lt;p c="class" n="name" f="flags" null="true"/&gt;            (a null value)
 *   &lt;/p&gt;
 * &lt;/props&gt;
 * </pre>
 *
 * A property is created through its no-argument constructor (then named), or else its (Atom)
 * constructor; a child read into a container replaces one of the same name the constructor made.
 * After its children are read, a container's {@link PropCnr#getPredefinedProps()} is called. Classes
 * are loaded with the factory's class loader, then those of the registered plug-ins.
 */
public class PropFactory {

	static final String ROOT = "props";

	/**
	 * The root element of a saved tree is named after the library class the top container is (e.g.
	 * "UIContextMenu", "FontFaces"), so that a content type can tell files of one extension apart by
	 * it; the reader accepts any root element.
	 */
	private static String rootName(PropCnr cnr) {
		for (Class<?> c = cnr.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().startsWith("com.galvedor.")) {
				return c.getSimpleName();
			}
		}
		return ROOT;
	}
	static final String PROP = "p";
	static final String CLASS = "c";
	static final String NAME = "n";
	static final String FLAGS = "f";
	static final String EXTENDS = "x";
	static final String NULL = "null";
	static final String VALUE = "v";
	static final String ENCODING = "enc";

	private final int version;
	private final ClassLoader classLoader;
	private final CopyOnWriteArrayList<ClassLoader> pluginLoaders = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<IPluginDescriptor<?>> plugins = new CopyOnWriteArrayList<>();

	/**
	 * @param version the version of the XML form written.
	 * @param classLoader loads the classes of the properties read.
	 */
	public PropFactory(int version, ClassLoader classLoader) {
		this.version = version;
		this.classLoader = classLoader != null ? classLoader : PropFactory.class.getClassLoader();
	}

	/**
	 * Prepares the factory to read trees (the classes are found when read; nothing to load ahead).
	 */
	public void loadPropDefinitions() {
	}

	/**
	 * Registers a plug-in: the classes of its properties are loaded with its class loader.
	 *
	 * @param propertiesURL the definitions of the plug-in's properties (must be readable).
	 */
	public void registerPlugIn(String id, URL propertiesURL, ClassLoader loader, IPluginDescriptor<?> plugin) throws IOException {
		URL file = propertiesURL != null ? getFile(propertiesURL.toString()) : null;
		if (file == null) {
			throw new IOException("No properties definitions for the plug-in " + id);
		}
		try (InputStream in = file.openStream()) {
			in.read();
		}
		if (loader != null && !pluginLoaders.contains(loader)) {
			pluginLoaders.add(loader);
		}
		if (plugin != null && !plugins.contains(plugin)) {
			plugins.add(plugin);
		}
	}

	/**
	 * Locates a file the factory loads.
	 *
	 * @param url an absolute URL, or a resource name of the factory's class loader.
	 * @return the URL of the file, null when not found.
	 */
	protected URL getFile(String url) {
		if (url == null) {
			return null;
		}
		try {
			java.net.URI uri = new java.net.URI(url);
			if (uri.isAbsolute()) {
				return uri.toURL();
			}
		}
		catch (java.net.URISyntaxException | java.net.MalformedURLException | IllegalArgumentException e) {
			// not a URL: a resource name
		}
		String name = url.startsWith("/") ? url.substring(1) : url;
		URL found = classLoader.getResource(name);
		for (int i = 0; found == null && i < pluginLoaders.size(); i++) {
			found = pluginLoaders.get(i).getResource(name);
		}
		return found;
	}

	/**
	 * @param pluginPath where plug-ins are installed (the registered ones are returned whatever it is).
	 * @return the plug-ins registered.
	 */
	public java.util.List<IPluginDescriptor<?>> getLoadedPlugins(String pluginPath) {
		return new java.util.ArrayList<>(plugins);
	}

	/**
	 * @param mode the side the manager serves (1: designer).
	 * @param owner the owner of the manager, may be null.
	 */
	public PropMgr createPropertyManager(int mode, IPropMgrOwner owner) {
		PropMgr mgr = new PropMgr(this, mode);
		if (owner != null) {
			mgr.setOwner(owner);
		}
		return mgr;
	}

	// // Reading //////////////////////////////////////////////////////////

	/**
	 * Reads a tree from a file.
	 *
	 * @param resolveReferences true to resolve the references of the tree read.
	 */
	public PropCnr loadPropTree(PropMgr mgr, File file, boolean resolveReferences) throws PropException {
		try (InputStream in = new FileInputStream(file)) {
			return loadPropTree(mgr, file.getPath(), in, resolveReferences);
		}
		catch (IOException e) {
			throw new PropException(null, "Failed reading " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a tree from a stream (not closed).
	 *
	 * @param name the name of the source, for messages.
	 */
	public PropCnr loadPropTree(PropMgr mgr, String name, InputStream in, boolean resolveReferences) throws PropException {
		Document document;
		try {
			document = XMLUtilities.loadXMLDocument(in);
		}
		catch (IOException | SAXException e) {
			throw new PropException(null, "Failed reading " + name + ": " + e.getMessage(), e);
		}
		return loadPropTree(mgr, document, resolveReferences);
	}

	/**
	 * Reads a tree from an XML document.
	 */
	public PropCnr loadPropTree(PropMgr mgr, Document document, boolean resolveReferences) throws PropException {
		Element root = document.getDocumentElement();
		Element top = root != null && PROP.equals(root.getTagName()) ? root : firstChild(root);
		if (top == null) {
			throw new PropException(null, "No property in the document");
		}
		GProp<?> prop = read(top, null);
		if (!(prop instanceof PropCnr cnr)) {
			throw new PropException(prop, "The document holds no property container");
		}
		if (resolveReferences) {
			cnr.resolveReferences(false);
		}
		return cnr;
	}

	private static Element firstChild(Element e) {
		if (e == null) {
			return null;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element c && PROP.equals(c.getTagName())) {
				return c;
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private GProp<?> read(Element e, PropCnr parent) throws PropException {
		String className = e.getAttribute(CLASS);
		Atom atom = Atom.get(e.getAttribute(NAME));
		GProp prop = create(className, atom, e, parent);
		if (prop == null) {
			return null;
		}
		String f = GProp.getAttribute(e, FLAGS);
		if (f != null) {
			prop.flags = (prop.flags & ~GProp.F_SAVED) | (Integer.parseInt(f) & GProp.F_SAVED);
		}
		if (prop instanceof PropCnr cnr) {
			cnr.setExtendsNameIncognito(GProp.getAttribute(e, EXTENDS));
			String v = GProp.getAttribute(e, VALUE);
			if (v != null) {
				prop.setPropValueIncognito(prop.fromElementString(v));
			}
			if (cnr.shouldCreateProps(e)) {
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element c && PROP.equals(c.getTagName())) {
						GProp<?> child = read(c, cnr);
						if (child != null) {
							GProp<?> old = cnr.getProp(child.getPropAtom());
							if (old != null) {
								int index = cnr.indexOfChild(old);
								cnr.detachChild(old);
								old.dispose();
								cnr.attachChild(child, index);
								cnr.onEvent(new PropCnrEvent(cnr, child, true));
							}
							else {
								cnr.attachChild(child, -1);
							}
						}
					}
				}
			}
			cnr.getPredefinedProps();
		}
		else if (!"true".equals(GProp.getAttribute(e, NULL))) {
			try {
				String text = e.getTextContent();
				if ("b64".equals(GProp.getAttribute(e, ENCODING))) {
					text = new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
				}
				prop.setPropValueIncognito(prop.fromElementString(text));
			}
			catch (RuntimeException ex) {
				throw new PropException(prop, "Invalid value of " + atom + " (" + className + "): " + ex.getMessage(), ex);
			}
		}
		else {
			prop.setPropValueIncognito(null);
		}
		return prop;
	}

	private GProp<?> create(String className, Atom atom, Element e, PropCnr parent) throws PropException {
		Class<?> cls = findClass(className);
		if (cls == null || !GProp.class.isAssignableFrom(cls)) {
			if (parent != null) {
				parent.logPropNotFound(atom.getAtomName() + " (" + className + ")");
				return null;
			}
			throw new PropException(null, "Property class not found: " + className);
		}
		try {
			GProp<?> prop;
			Constructor<?> c0 = findConstructor(cls);
			if (c0 != null) {
				prop = (GProp<?>) c0.newInstance();
				prop.atom = atom;
			}
			else {
				Constructor<?> c1 = cls.getDeclaredConstructor(Atom.class);
				c1.setAccessible(true);
				prop = (GProp<?>) c1.newInstance(atom);
			}
			return prop;
		}
		catch (ReflectiveOperationException | RuntimeException ex) {
			Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			throw new PropException(parent, "Cannot create property " + atom + " of " + className + ": " + cause, cause);
		}
	}

	private static Constructor<?> findConstructor(Class<?> cls) {
		try {
			Constructor<?> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c;
		}
		catch (NoSuchMethodException | RuntimeException e) {
			return null;
		}
	}

	private Class<?> findClass(String name) {
		try {
			return Class.forName(name, false, classLoader);
		}
		catch (ClassNotFoundException | LinkageError e) {
			for (ClassLoader l : pluginLoaders) {
				try {
					return Class.forName(name, false, l);
				}
				catch (ClassNotFoundException | LinkageError e2) {
					// next
				}
			}
			return null;
		}
	}

	// // Writing //////////////////////////////////////////////////////////

	/**
	 * @return the XML document of a tree.
	 */
	public Document createDocument(PropCnr cnr) {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			doc = f.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element root = doc.createElement(rootName(cnr));
		root.setAttribute("version", Integer.toString(version));
		doc.appendChild(root);
		root.appendChild(write(doc, cnr));
		return doc;
	}

	/**
	 * @return the XML form of a tree (UTF-8).
	 */
	public byte[] createData(PropCnr cnr) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		try {
			XMLUtilities.saveXMLDocument(createDocument(cnr), out);
		}
		catch (TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
		return out.toByteArray();
	}

	/**
	 * @return true when a text cannot be kept as is in XML content (control characters, a carriage
	 *         return or a surrogate character).
	 */
	private static boolean needsEncoding(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c < 0x20 && c != '\n' && c != '\t') || c == 0xFFFE || c == 0xFFFF || Character.isSurrogate(c)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Element write(Document doc, GProp prop) {
		Element e = doc.createElement(PROP);
		e.setAttribute(CLASS, prop.getClass().getName());
		e.setAttribute(NAME, prop.getPropName() != null ? prop.getPropName() : "");
		int flags = prop.flags & GProp.F_SAVED;
		if (flags != 0) {
			e.setAttribute(FLAGS, Integer.toString(flags));
		}
		if (prop instanceof PropCnr cnr) {
			if (cnr.getExtendsName() != null) {
				e.setAttribute(EXTENDS, cnr.getExtendsName());
			}
			if (cnr.getPropValue() != null) {
				String v = prop.toElementString(cnr.getPropValue());
				if (v != null) {
					e.setAttribute(VALUE, v);
				}
			}
			for (GProp<?> child : cnr.getProps()) {
				e.appendChild(write(doc, child));
			}
		}
		else {
			String text = prop.getPropValue() != null ? prop.toElementString(prop.getPropValue()) : null;
			if (text == null) {
				e.setAttribute(NULL, "true");
			}
			else if (needsEncoding(text)) {
				e.setAttribute(ENCODING, "b64");
				e.setTextContent(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
			}
			else {
				e.setTextContent(text);
			}
		}
		return e;
	}

}
