/*
 * Finds, and optionally opens, the Java class or event method linked to a property for an
 * annotation type. A first pass chooses where to start: the panel's virtual space for VS, the
 * mapped VS component for VS events, or this for UI types. A second pass climbs from there to the
 * first link holder. Both walks stop at a property folder.
 */
package com.zaltenex.java;

import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.prop.EditorMethodReference;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.link.java.IJavaMethodLinkEnabler;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSParticipant;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.widgets.Shell;

public interface IShowJavaSource extends IPropCnr
{
	default boolean showJava(boolean goTo, AnnotationType annotationType, Shell shell)
	{
		return(showJava(goTo, annotationType, shell, null));
	}

	/**
	 * When annotation is non-null, its first slot receives the holder of the link, even if false
	 * is then returned for a method link.
	 */
	default boolean showJava(boolean goTo, AnnotationType annotationType, Shell shell, IGProp<?>[] annotation)
	{
		IGProp<?> owned = this;

		switch(annotationType)
		{
			case VS:

				for(IGProp<?> r = this;r != null; r = (IGProp<?>)r.getParent())
					if(r.isPropFolder())
						break;

					else if(r instanceof UIComp uic)
					{
						UIPanelBase uiPanel = uic.getUIPanel();
						if(uiPanel != null)
						{
							VSParticipant vsPart = uiPanel.getVSParticipant();
							if(vsPart != null)
								owned = (IGProp<?>)vsPart.getVirtualSpace();
						}

						break;
					}
					else if(r instanceof IJavaClassLinkEnabler)
						break;


				break;

			case UI:
				break;

			case OnVSCreate:
			case OnVSDestroy:
			case OnVSAction:
			case OnVSField:
			case OnVSChange:
			case OnVSFocus:
			case OnVSState:

				for(IGProp<?> r = this;r != null; r = (IGProp<?>)r.getParent())
					if(r.isPropFolder())
						break;

					else if(r instanceof UIComp uic)
					{
						owned = (IGProp<?>)uic.getMappedVSComponent();
						// With no mapped component and no virtual space, owned stays null, so the
						// second pass finds nothing and false is returned.
						if(owned == null)
						{
							UIPanelBase uiPanel = uic.getUIPanel();
							if(uiPanel != null)
							{
								VSParticipant vsPart = uiPanel.getVSParticipant();
								if(vsPart != null)
									owned = (IGProp<?>)vsPart.getVirtualSpace();
							}
						}

						break;
					}
					else if(
							r instanceof IJavaClassLinkEnabler ||
							r instanceof IJavaMethodLinkEnabler)
						break;

				break;
				
			case OnUIConnect:
			case OnUICreate:
			case OnUIDestroy:
			case OnUIFocus:
			case OnUIAction:
			case OnUIBack:
			case OnUITextChange:
			case OnUIValueChange:
			case OnUISelection:

				// Parent may be UI Component or UI Panel
				break;

			// Any other annotation type returns false.
			default:
				return(false);
		}


		// Go looking for javaclass or javamethod
		
		switch(annotationType)
		{
			case VS:
			case UI:
				
				for(IGProp<?> jp = owned;jp != null; jp = (IGProp<?>)jp.getParent())
				{
					if(jp.isPropFolder())
						break;
					if(jp instanceof IJavaClassLinkEnabler ce)
					{
						EditorClassReference cr = ce.getClassReference(null, false);
						if(cr != null)
						{
							IType type = cr.getType();
							if(type != null)
							{
								if(annotation != null)
									annotation[0] = jp;
								// Only the first class reference that resolves to a type is used,
								// and a failed jump returns false without trying higher parents.
								if(!goTo || JavaHelper.gotoJava(shell, "Go to class declaration", type))
									return(true);
								return false;
							}
						}
					}
				}
				break;
				
			case OnVSCreate:
			case OnVSDestroy:
			case OnVSAction:
			case OnVSField:
			case OnVSChange:
			case OnVSFocus:
			case OnVSState:
			case OnUIConnect:
			case OnUICreate:
			case OnUIDestroy:
			case OnUIFocus:
			case OnUIAction:
			case OnUIBack:
			case OnUITextChange:
			case OnUIValueChange:
			case OnUISelection:
				
				for(IGProp<?> jp = owned;jp != null; jp = (IGProp<?>)jp.getParent())
				{
					if(jp.isPropFolder())
						break;
					if(jp instanceof IJavaMethodLinkEnabler mr1)
					{
						// The first holder with a reference under the event's atom decides the
						// result, even if that reference is not a method.
						EditorMethodReference mr = mr1.getProp(annotationType.getEventAtom(), EditorMethodReference.class);
						if(mr != null)
						{
							if(annotation != null)
								annotation[0] = jp;
							IJavaElement javaElement =  mr.getJavaElement();
							if(!(javaElement instanceof IMethod) || (goTo && !JavaHelper.gotoJava(shell, "Go to method declaration", javaElement)))
								return(false);
							return(true);
						}
					}
				}
				
				break;
		}

		return(false);
	}
}
