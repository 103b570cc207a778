// Stand-in for the runtime library type com.galvedor.prop.image.SVGInfo (no registry serves it).
package com.galvedor.prop.image;

import java.io.File;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Size and markup of an SVG file. The size comes from the root element's width and height
 * attributes (CSS units converted to pixels); a missing or relative one is taken from the viewBox,
 * and without either the HTML default of 300 x 150 applies.
 */
public class SVGInfo {

	private final Element root;
	private final double width;
	private final double height;
	private final boolean viewBox;
	private int scaleWidth = -1;
	private int scaleHeight = -1;
	private boolean addViewBox;
	private boolean removeXY;

	private SVGInfo(Element root) {
		this.root = root;
		String vb = root.getAttribute("viewBox").trim();
		double[] box = null;
		if (!vb.isEmpty()) {
			String[] parts = vb.split("[\\s,]+");
			if (parts.length == 4) {
				try {
					box = new double[] { Double.parseDouble(parts[2]), Double.parseDouble(parts[3]) };
				} catch (NumberFormatException e) {
					box = null;
				}
			}
		}
		viewBox = box != null;
		double w = toPixels(root.getAttribute("width"));
		double h = toPixels(root.getAttribute("height"));
		if (box != null) {
			// One given side keeps the view box's aspect ratio.
			if (w < 0 && h >= 0 && box[1] > 0) {
				w = h * box[0] / box[1];
			} else if (h < 0 && w >= 0 && box[0] > 0) {
				h = w * box[1] / box[0];
			} else if (w < 0 && h < 0) {
				w = box[0];
				h = box[1];
			}
		}
		width = w < 0 ? 300 : w;
		height = h < 0 ? 150 : h;
	}

	/**
	 * Reads an SVG file.
	 *
	 * @param file SVG file
	 * @return the info, or null if the file cannot be read or its root is not an svg element
	 */
	public static SVGInfo fromDefinition(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			factory.setExpandEntityReferences(false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
			Document document = builder.parse(file);
			Element root = document.getDocumentElement();
			if (root == null || !"svg".equals(root.getLocalName() != null ? root.getLocalName() : root.getTagName())) {
				return null;
			}
			return new SVGInfo(root);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A CSS length in pixels, or -1 when absent, relative (%) or not a number.
	 */
	private static double toPixels(String value) {
		String s = value == null ? "" : value.trim().toLowerCase();
		if (s.isEmpty() || s.endsWith("%")) {
			return -1;
		}
		double factor = 1;
		String[][] units = { { "px", "1" }, { "pt", "1.3333333333333333" }, { "pc", "16" }, { "mm", "3.7795275590551185" },
				{ "cm", "37.795275590551185" }, { "in", "96" }, { "em", "16" }, { "ex", "8" } };
		for (String[] unit : units) {
			if (s.endsWith(unit[0])) {
				s = s.substring(0, s.length() - 2).trim();
				factor = Double.parseDouble(unit[1]);
				break;
			}
		}
		try {
			double d = Double.parseDouble(s) * factor;
			return d < 0 ? -1 : d;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** @return width in pixels */
	public double getWidth() {
		return width;
	}

	/** @return height in pixels */
	public double getHeight() {
		return height;
	}

	/** @return true when the root element has a valid viewBox attribute */
	public boolean hasViewBox() {
		return viewBox;
	}

	/**
	 * Sets the size written to the root element by {@link #getSVGForHTML()}; without a viewBox one
	 * of the original size is added so the drawing scales with it.
	 */
	public void setScale(int width, int height) {
		scaleWidth = width;
		scaleHeight = height;
	}

	void setAddViewBox(boolean addViewBox) {
		this.addViewBox = addViewBox;
	}

	void setRemoveXY(boolean removeXY) {
		this.removeXY = removeXY;
	}

	/**
	 * @return the svg element as markup to put inside an HTML page (no XML declaration or DOCTYPE),
	 *         or null if it cannot be written
	 */
	public String getSVGForHTML() {
		try {
			Element svg = (Element)root.cloneNode(true);
			if ((addViewBox || scaleWidth >= 0) && !viewBox) {
				svg.setAttribute("viewBox", "0 0 " + shortest(width) + " " + shortest(height));
			}
			if (scaleWidth >= 0) {
				svg.setAttribute("width", Integer.toString(scaleWidth));
				svg.setAttribute("height", Integer.toString(scaleHeight));
			}
			if (removeXY) {
				svg.removeAttribute("x");
				svg.removeAttribute("y");
			}
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(svg), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static String shortest(double d) {
		return d == Math.rint(d) ? Long.toString((long)d) : Double.toString(d);
	}
}
