/*
 * Builds a standalone HTML Javadoc page for a Java element with Eclipse JDT's hover helpers, and
 * can append a script that sets the body width and reports the content height. getJavaDoc passes
 * one member to buildJavaDocPage. That method writes a labelled header and the Javadoc body, then
 * wraps them in a page prolog styled by readJavadocStyleSheet, with a base URL so relative links
 * resolve.
 */
package com.zaltenex.java;

import com.galvedor.ILog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.internal.corext.javadoc.JavaDocLocations;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.text.java.hover.JavadocHover;
import org.eclipse.jdt.internal.ui.text.javadoc.JavadocContentAccess2;
import org.eclipse.jdt.internal.ui.viewsupport.JavaElementLinks;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.FontData;

public class GetJavaDoc
{
    /**
     * Returns null when no page was built. Otherwise, when addWidth is set, it inserts a script
     * before the closing html tag, and the width is substituted as written, so 320 sets the style
     * width to '320'.
     */
    public static String getJavaDoc(IMember member, final int width, boolean addWidth)
    {
        String html = buildJavaDocPage(new IJavaElement[] { member });
        if(html != null && addWidth)
        {
            // The script is added only when the closing tag is found after the start of the
            // string; otherwise the page is returned unchanged.
            int idx = html.lastIndexOf("</html>");
            // The script measures the height with document.height, or else the largest of the
            // scroll, offset and client heights, and calls onSize with that height plus 4.
            if(idx > 0)
                html = html.substring(0, idx) + "\n<script type='text/javascript'>\n" +
                """
                function size(){
                var B=document.body,html=document.documentElement,H=document.documentElement,cy;
                B.style.width='%s';
                if(typeof document.height!=='undefined') cy=document.height
                else cy=Math.max(B.scrollHeight,B.offsetHeight,H.clientHeight,H.scrollHeight,H.offsetHeight);
                onSize(0,cy+4);}
                """.formatted(width) + "</script>" + html.substring(idx);
        }
        return(html);
    }

    /**
     * Returns null for an empty array or for a label that fails to build. With several elements,
     * each one gets its own bullet list. With one element, a member gets a header and its Javadoc,
     * a local variable or type parameter gets only a header, and anything else gets an empty body.
     */
    private static String buildJavaDocPage(IJavaElement[] elements)
    {
        StringBuilder buffer= new StringBuilder();
        int nElements= elements.length;
        if (nElements == 0)
            return(null);
        String baseUrl= null;

        StringReader par;
        if (nElements > 1) {
            int i= 0;
            while (i < elements.length) {
                HTMLPrinter.startBulletList(buffer);
                IJavaElement curr= elements[i];
                if (curr instanceof IMember || curr.getElementType() == IJavaElement.LOCAL_VARIABLE) {
                    try
                    {
                        HTMLPrinter.addBullet(buffer, getElementLabelWithImage(curr, null, false));
                    }
                    catch (Throwable th)
                    {
                        // One failing element discards the whole page rather than returning a
                        // partial list.
                        ILog.INFO(GetJavaDoc.class, "Failed getting JavaDoc for element " + curr);
                        return(null);
                    }
                }
                HTMLPrinter.endBulletList(buffer);
                i++;
            }
        } else {
            IJavaElement curr= elements[0];
            if (curr instanceof IMember) {
                IMember member= (IMember) curr;
                try
                {
                    HTMLPrinter.addSmallHeader(buffer, getElementLabelWithImage(member, null, true));
                    par= null;
                }
                catch (Throwable th)
                {
                    ILog.INFO(GetJavaDoc.class, "Failed getting JavaDoc for element " + curr);
                    return(null);
                }

                try {
                    String content= JavadocContentAccess2.getHTMLContent(member, true);
                    par= content == null ? null : new StringReader(content);
                    // A base URL is resolved whenever there is content or the member comes from
                    // source.
                    if (par != null || !member.isBinary())
                        baseUrl= JavaDocLocations.getBaseURL(member, member.isBinary());
                    else {
                        boolean hasAttachedJavadoc= JavaDocLocations.getJavadocBaseLocation(member) != null;
                        IPackageFragmentRoot root= (IPackageFragmentRoot) member.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
                        boolean hasAttachedSource= root != null && root.getSourceAttachmentPath() != null;
                        boolean hasAttachedSrcbuffer= member.getOpenable().getBuffer() != null;
                        // For a binary member with no Javadoc, this reduces to adding an empty
                        // paragraph when the root has no source attachment path or the openable
                        // has no buffer.
                        if (!(hasAttachedSource || hasAttachedJavadoc) || !hasAttachedJavadoc && !hasAttachedSrcbuffer || !hasAttachedSource || !hasAttachedSrcbuffer)
                            par= new StringReader("");
                    }
                } catch (CoreException e) {
                    // The failure is only logged, and the page is still built with whatever reader
                    // and base URL were already set.
                    JavaPlugin.log(e.getStatus());
                }
                if (par != null)
                    HTMLPrinter.addParagraph(buffer, par);
            } else if (curr.getElementType() == IJavaElement.LOCAL_VARIABLE || curr.getElementType() == IJavaElement.TYPE_PARAMETER) {
                HTMLPrinter.addSmallHeader(buffer, getElementLabelWithImage(curr, null, true));
            }
        }

        // The prolog goes at offset 0 so it wraps the body; the stylesheet may be null.
        HTMLPrinter.insertPageProlog(buffer, 0, null, null, readJavadocStyleSheet());
        if (baseUrl != null) {
            // The base tag needs the head created by the prolog, so it is inserted after the
            // prolog and before the epilog.
            int endHeadIdx= buffer.indexOf("</head>"); //$NON-NLS-1$
            buffer.insert(endHeadIdx, "\n<base href='" + baseUrl + "'>\n"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
        HTMLPrinter.addPageEpilog(buffer);
        String content= buffer.toString();
        return(content);
    }

    private static String getElementLabelWithImage(IJavaElement element, String operationName, boolean getImage)
    {
        StringBuilder elementLabel= new StringBuilder( JavaElementLinks.getElementLabel(element, -1));
        if (element.getElementType() == IJavaElement.FIELD){
        		if(operationName != null)
        			elementLabel.append(operationName);
        }

        String image= null;
        // Image lookup failures are logged as warnings and leave image null.
        try {
        	if(getImage)
        	{
	            URL imageURL= JavaPlugin.getDefault().getImagesOnFSRegistry().getImageURL(element);
	            if(imageURL != null)
	            	image= imageURL.toExternalForm();
        	}
        } catch (Exception e) {
        	ILog.WARNING(GetJavaDoc.class, "Failed loading image for '" + element.getElementName() + "'");
        }
        String html = getImageAndLabel(element, image, elementLabel.toString());
        return(html);
    }

    private static String getImageAndLabel(IJavaElement element, String image, String elemLabel)
    {
    	return(JavadocHover.getImageAndLabel(element, true, elemLabel));
    }

    private static String readJavadocStyleSheet()
	{
	    // A missing stylesheet entry gives null, and the page is then built without styles.
	    URL styleSheetURL = Platform.getBundle(JavaPlugin.getPluginId()).getEntry("/JavadocViewStyleSheet.css");//$NON-NLS-1$

	    if(styleSheetURL == null)
	    	return null;

	    try(BufferedReader reader= new BufferedReader(new InputStreamReader(styleSheetURL.openStream())))
		{
	        StringBuilder buffer= new StringBuilder(1500);
	        String line= reader.readLine();
	        while (line != null)
	        {
	            // Lines are rejoined with '\n' whatever endings the file used.
	            buffer.append(line);
	            buffer.append('\n');
	            line= reader.readLine();
	        }
	        // Only the first font data of the Javadoc font replaces the stylesheet's top-level
	        // font.
	        FontData data= JFaceResources.getFontRegistry().getFontData("org.eclipse.jdt.ui.javadocfont")[0];
	        return HTMLPrinter.convertTopLevelFont(buffer.toString(), data);
	    }
		catch (IOException ex)
		{
			JavaPlugin.log(ex);
	        return null;
	    }
	}
}
