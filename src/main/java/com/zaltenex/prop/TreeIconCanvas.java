/*
 * Paints the tree gutter cell of a property row and tracks that row's error level. A group row
 * shows a plus or minus icon, with a hover variant while the pointer is inside, and a line running
 * down below it when expanded. Any other row shows a connector line, drawn as an elbow when
 * hasNoVisibleChildren is true. A positive errorLevel overlays an error decoration at 2 and a
 * warning decoration otherwise. refreshErrorLevel derives the level from the define button and
 * MultiPropEditor, repaints on change and passes the change on to the group header and the parent
 * editor.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

class TreeIconCanvas extends Canvas {
	final PropertyEditor.Node node;

	private boolean hovered;

	/**
	 * -1 is the starting value and means no level; only values above 0 draw a decoration.
	 */
	private int errorLevel = -1;

	TreeIconCanvas(final PropertyEditor.Node node, final Composite parent) {
		super(parent, SWT.NONE);

		this.node = node;

		final var appUI = ApplicationUI.getInstance();

		setBackground(appUI.propEditorBackground);

		final var cx = appUI.cyProperty();
		// half is the centre of the cell, whose width is one property-row height; icons and lines
		// are positioned relative to it.
		final var half = cx / 2;

		addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				final var gc = e.gc;
				final var clientSize = ((Canvas) e.widget).getSize();
				final var cy = clientSize.y;

				if (TreeIconCanvas.this.node.isGroup) {
					final Image icon;

					if (TreeIconCanvas.this.node.expanded) {
						if (TreeIconCanvas.this.hovered)
							icon = appUI.imageMinusHover;
						else
							icon = appUI.imageMinus;
					} else {
						if (TreeIconCanvas.this.hovered)
							icon = appUI.imagePlusHover;
						else
							icon = appUI.imagePlus;
					}

					gc.drawImage(icon, half - 8, half - 8);

					gc.setForeground(ApplicationUI.getInstance().propTreeLine);

					// Extends the tree line from just below the icon to the bottom edge so it
					// meets the lines of the rows underneath.
					if (TreeIconCanvas.this.node.expanded)
						gc.drawLine(half - 1, half + 6, half - 1, cy - 1);

					if (TreeIconCanvas.this.errorLevel > 0)
						gc.drawImage((TreeIconCanvas.this.errorLevel == 2) ? appUI.imageErrorDecoration
								: appUI.imageWarningDecoration, half + 1, half - 1);
				} else {
					gc.setForeground(ApplicationUI.getInstance().propTreeLine);
					// Draws an elbow that stops at mid-height and turns right when the node has no
					// visible children, and otherwise a full-height line passing straight through.
					if (TreeIconCanvas.this.node.hasNoVisibleChildren()) {
						gc.drawLine(half - 1, 0, half - 1, half);
						gc.drawLine(half, half, cx, half);
					} else {
						gc.drawLine(half - 1, 0, half - 1, cy - 1);
					}

					if (TreeIconCanvas.this.errorLevel > 0)
						gc.drawImage((TreeIconCanvas.this.errorLevel == 2) ? appUI.imageErrorDecoration
								: appUI.imageWarningDecoration, ((Canvas) e.widget).getClientArea().width - (half - 1),
								half - 1);
				}
			}
		});

		addMouseTrackListener(new MouseTrackListener() {

			@Override
			public void mouseHover(final MouseEvent e) {
			}

			@Override
			public void mouseEnter(final MouseEvent e) {
				// redraw followed by update repaints at once, so the hover icon changes as soon as
				// the pointer enters.
				TreeIconCanvas.this.hovered = true;
				TreeIconCanvas.this.redraw();
				TreeIconCanvas.this.update();
			}

			@Override
			public void mouseExit(final MouseEvent e) {
				TreeIconCanvas.this.hovered = false;
				TreeIconCanvas.this.redraw();
				TreeIconCanvas.this.update();
			}
		});
	}

	void refreshErrorLevel() {
		var severity = -1;

		if (this.node.isGroup) {
			// A group takes the maximum over the rows that follow it, up to the next group node.
			// Children at levels 1 and 2 give the group 2.
			var n = this.node.next;

			while ((n != null) && !n.isGroup) {
				if (n.defineButton != null)
					severity = Math.max(severity, n.defineButton.getErrorLevel());
				if (n.multiPropEditor != null)
					severity = Math.max(severity, n.multiPropEditor.getErrorLevel());
				n = n.next;
			}
		} else {
			if (this.node.defineButton != null)
				severity = this.node.defineButton.getErrorLevel();

			if (this.node.multiPropEditor != null)
				severity = Math.max(severity, this.node.multiPropEditor.getErrorLevel());
		}

		// Only a change triggers the repaint, the group header refresh and the parent editor's
		// severity check.
		if (severity != this.errorLevel) {
			this.errorLevel = severity;
			redraw();

			if (this.node.groupHeader != null)
				this.node.groupHeader.rowLabelWidget.refreshErrorLevel();

			this.node.parentEditor.verifySeverity();
		}
	}

	/**
	 * Unlike refreshErrorLevel, this sets the level without repainting and without notifying the
	 * parent editor.
	 */
	void setErrorLevel(final int severity) {
		this.errorLevel = severity;

		if (this.node.groupHeader != null)
			this.node.groupHeader.rowLabelWidget.refreshErrorLevel();
	}

	int getErrorLevel() {
		return this.errorLevel;
	}
}
